/*
 * Reads barcodes from a scanner service broadcast and maps the reported code type name to
 * BarcodeType flags. One manufacturer uses a different barcode extra key. readDeviceId tries a
 * system property before deferring to the base class. claimScanner and releaseScanner only
 * delegate to the base class.
 */
package by.evmetia.tsd.global.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.text.TextUtils;

import by.evmetia.tsd.global.App;
import by.evmetia.tsd.global.BarcodeType;
import by.evmetia.tsd.global.ScannerData;

import java.lang.reflect.Method;

public class AutoIDDeviceHelper extends DeviceHelper {

    public AutoIDDeviceHelper(Context context) {
        super(context);
        BROADCAST_ACTION = "com.android.server.scannerservice.broadcast";
        BARCODE_EXTRA = "scannerdata1";
        BARCODE_SYMBOLOGY = "codetype";
        // The default keys set above are overridden only for the listed manufacturer.
        String manufacturer = App.deviceManufacturer.toUpperCase();
        switch (manufacturer) {
            case "SEUIC": {
                BARCODE_EXTRA = "scannerdata";
                break;
            }
        }
    }

    @Override
    public void claimScanner() {
        super.claimScanner();
    }

    @Override
    public ScannerData onScannerReceive(Context context, Intent intent) {
        BaseBundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }
        String barcode = extras.getString(BARCODE_EXTRA);
        // A missing barcode drops the whole scan, whereas a missing code type only leaves the
        // flags unset.
        if (barcode == null) {
            logger.error("barcode extra return null");
            return null;
        }
        logger.info(String.format("barcode '%s'", barcode));
        BarcodeType symbology = new BarcodeType();
        String codeType = extras.getString(BARCODE_SYMBOLOGY);
        // An empty or absent code type leaves symbologyName as BarcodeType creates it and all
        // flags false.
        if(!TextUtils.isEmpty(codeType)) {
            symbology.symbologyName = codeType;
            if (symbology.symbologyName != null) {
                // Names are matched case-sensitively, so 'ean-13' sets no flag, and no case
                // handles CODE128.
                switch (symbology.symbologyName) {
                    case "EAN-13": {
                        symbology.EAN13 = true;
                        break;
                    }
                    case "EAN-8": {
                        symbology.EAN8 = true;
                        break;
                    }
                    case "PDF417": {
                        symbology.PDF417 = true;
                        break;
                    }
                    case "DataMatrix": {
                        symbology.DATAMATRIX = true;
                        break;
                    }
                    case "QR": {
                        symbology.QRCODE = true;
                    }
                }
            }
        }
        return new ScannerData(barcode, symbology);
    }

    @Override
    public void readDeviceId() {
        try {
            // SystemProperties is hidden, so its get(String) is called through reflection. Any
            // non-null result replaces DEVICE_ID, and any exception is only logged before the base
            // class runs.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            String result = (String) (get.invoke(c, "gsm.seuic.deviceid"));
            logger.info(String.format("result: %s", result));
            if (result != null) {
                DEVICE_ID = result;
            }
        } catch (Exception e) {
            logger.error(e.toString());
        }
        super.readDeviceId();
    }

    @Override
    public void releaseScanner() {
        super.releaseScanner();
    }
}
