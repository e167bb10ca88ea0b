/*
 * Adapts Urovo scanners, whose result intents carry the barcode text under barcode_string. The
 * text is passed on without type detection, and claiming and releasing do nothing. readDeviceId
 * uses the build serial and falls back to a system property when it is empty.
 */
package by.evmetia.tsd.global.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.text.TextUtils;

import by.evmetia.tsd.global.ScannerData;

public class UrovoDeviceHelper extends DeviceHelper {

    public UrovoDeviceHelper(Context context) {
        super(context);

        this.BROADCAST_ACTION = "android.intent.ACTION_DECODE_DATA";
        this.BARCODE_EXTRA = "barcode_string";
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

        // No symbology is read here, so only the barcode text goes into ScannerData.
        return new ScannerData(buffer);
    }

    @Override
    public void readDeviceId()
    {
        String deviceId = getBuildSerial();

        if (TextUtils.isEmpty(deviceId))
        {
            deviceId = getPropertySerial("persist.sys.product.serialno");
        }

        DEVICE_ID = deviceId;

        super.readDeviceId();
    }
}
