/*
 * Adapts Newland scanners to the DeviceHelper contract. The constructor sets the broadcast action
 * and extra keys, claimScanner sends one configuration broadcast, and onScannerReceive turns each
 * result intent into ScannerData with a symbology flag. readDeviceId picks a serial source by
 * device model, then defers to the base class.
 */
package by.evmetia.tsd.global.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Build;
import android.text.TextUtils;

import by.evmetia.tsd.global.App;
import by.evmetia.tsd.global.BarcodeType;
import by.evmetia.tsd.global.ScannerData;

public class NewlandDeviceHelper extends DeviceHelper {

    public NewlandDeviceHelper(Context context) {
        super(context);

        // BARCODE_EXTRA and BARCODE_SYMBOLOGY are the bundle keys onScannerReceive reads, so
        // changing them changes what each scan yields.
        this.BROADCAST_ACTION = "nlscan.action.SCANNER_RESULT";
        this.BARCODE_EXTRA = "SCAN_BARCODE1";
        this.BARCODE_SYMBOLOGY = "SCAN_BARCODE_TYPE";
    }

    @Override
    public void claimScanner() {
        // The mode and auto-enter values are passed to the scanner as given, and nothing here
        // reads them back.
        Intent intent = new Intent("ACTION_BAR_SCANCFG");
        intent.putExtra("EXTRA_SCAN_MODE", 3);
        intent.putExtra("EXTRA_SCAN_AUTOENT", 0);
        intent.putExtra("OUTPUT_RECOVERABLE", false);
        this.context.sendBroadcast(intent);
    }

    @Override
    public ScannerData onScannerReceive(Context context, Intent intent) {
        BaseBundle bundle = intent.getExtras();
        if (bundle == null) return null;
        String buffer = bundle.getString(this.BARCODE_EXTRA);

        logger.info(String.format("barcode '%s'", buffer));

        BarcodeType type = new BarcodeType();
        // A missing symbology extra gives -1, which matches no case, so every type flag stays
        // unset; 8, for example, sets only EAN13.
        type.symbologyValue = bundle.getInt(this.BARCODE_SYMBOLOGY, -1);
        switch (type.symbologyValue) {
            case 258: type.QRCODE = true; break;
            case 8: type.EAN13 = true; break;
            case 7: type.EAN8 = true; break;
            case 261: type.DATAMATRIX = true; break;
        }

        return new ScannerData(buffer, type);
    }

    @Override
    public void readDeviceId()
    {
        // Проверка на модель устройства, чтобы добавить новые case при необходимости
        try
        {
            String deviceId = null;
            String serial = null;

            // The model is upper-cased before matching, so "nls-n7" also selects the property; any
            // other model leaves serial null and falls back to Build.SERIAL.
            switch (App.deviceModel.toUpperCase())
            {
                case "NLS-N7":
                    serial = "persist.radio.kb.serialno";
                    break;
            }

            if (TextUtils.isEmpty(serial))
                DEVICE_ID = Build.SERIAL;
            else
            {
                // Нет гарантии, что девайс поддерживает подобный способ получения serial_number
                Class sp = Class.forName("android.os.SystemProperties");
                // SystemProperties is reached by reflection; a null result leaves DEVICE_ID
                // unchanged.
                deviceId = (String) sp.getMethod("get", String.class).invoke(sp, serial);

                if (deviceId != null) DEVICE_ID = deviceId;
            }
        }
        catch (Exception e)
        {
            // Any failure above, whether from reflection or a null model, is only logged, and the
            // base readDeviceId still runs below.
            logger.error(e.getMessage());
        }

        super.readDeviceId();
    }
}
