/*
 * Adapts Sunmi scanners, whose results carry an identifier prefix that onScannerReceive maps to a
 * barcode type and strips off. Claiming and releasing the scanner do nothing. readDeviceId tries
 * three serial sources in turn and hands the result to the base class.
 */
package by.evmetia.tsd.global.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.text.TextUtils;

import by.evmetia.tsd.global.App;
import by.evmetia.tsd.global.BarcodeType;
import by.evmetia.tsd.global.ScannerData;

import java.util.Arrays;

public class SunmiDeviceHelper extends DeviceHelper {

    public SunmiDeviceHelper(Context context) {
        super(context);

        this.BROADCAST_ACTION = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED";
        this.BARCODE_EXTRA = "data";
    }

    @Override
    public void claimScanner() {

    }

    @Override
    public void releaseScanner(){

    }

    @Override
    public ScannerData onScannerReceive(Context context, Intent intent) {
        BaseBundle bundle = intent.getExtras();
        if (bundle == null) return null;
        String buffer = bundle.getString(this.BARCODE_EXTRA);

        BarcodeType type = new BarcodeType();
        String prefix = null;
        // Prefixes are tested in order and the first match wins; "]ZL123", for example, sets EAN13
        // and leaves "123".
        if (buffer.startsWith("]ZA")) {
            prefix = "]ZA";
            type.EAN8 = true;
        }
        else if (buffer.startsWith("]ZL")) {
            prefix = "]ZL";
            type.EAN13 = true;
        }
        else if (buffer.startsWith("]ZX")) {
            prefix = "]ZX";
            type.PDF417 = true;
        }
        else if (buffer.startsWith("]ZK") || buffer.startsWith("]ZD")) {
            prefix = buffer.startsWith("]ZK") ? "]ZK" : "]ZD";
            type.CODE128 = true;
        }
        else if (buffer.startsWith("]ZP00")) {
            prefix = "]ZP00";
            type.DATAMATRIX = true;
        }
        else if (buffer.startsWith("]ZP01")) {
            prefix = "]ZP01";
            type.QRCODE = true;
        }

        // An unknown prefix leaves the text untouched and every type flag unset.
        if (prefix != null) {
            buffer = buffer.substring(prefix.length());
        }

        return new ScannerData(buffer, type);
    }

    @Override
    public void readDeviceId()
    {
        // The build serial is tried first, then ro.sunmi.serial, then vendor.gsm.serial; each
        // later source is tried only when the one before is empty.
        String deviceId = getBuildSerial();

        if (TextUtils.isEmpty(deviceId))
        {
            deviceId = getPropertySerial("ro.sunmi.serial");

            if (TextUtils.isEmpty(deviceId))
            {
                deviceId = getPropertySerial("vendor.gsm.serial");

                // разбор ситуации с 2-мя serial number
                if (!TextUtils.isEmpty(deviceId))
                {
                    // Empty tokens are dropped, so repeated spaces still split into two serials:
                    // "AAA  BBB" gives ["AAA","BBB"].
                    String[] p = Arrays.stream(TextUtils.split(deviceId, " ")).filter(x -> !x.isEmpty()).toArray(String[]::new);

                    if (p.length > 1)
                    {
                        // The model match is exact and case-sensitive: the two L2s models keep the
                        // first serial, and any other model keeps the second.
                        switch (App.deviceModel)
                        {
                            case "L2s":
                            case "L2s_8766WB":
                                deviceId = p[0];
                                break;

                            default:
                                deviceId = p[1];
                        }
                    }
                }
            }
        }

        // DEVICE_ID can end up null or empty when every source is empty.
        DEVICE_ID = deviceId;

        super.readDeviceId();
    }
}
