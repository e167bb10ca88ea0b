/*
 * Drives scanning through a vendor SDK callback instead of broadcasts: the constructor initialises
 * the SDK and posts each decoded code to the listener on the main thread. The device-id lookup
 * tries the build serial and then the SDK serial before running the base lookup.
 */
package by.evmetia.tsd.global.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import by.evmetia.tsd.global.App;
import by.evmetia.tsd.global.BarcodeType;
import by.evmetia.tsd.global.Logger;
import by.evmetia.tsd.global.ScannerData;

import com.obnovia.deviceconfig.DeviceInfo;
import com.obnovia.scanner.XcBarcodeScanner;

import org.apache.commons.lang3.StringUtils;

public class MovFastDeviceHelper extends DeviceHelper {
    org.apache.log4j.Logger logger = Logger.getLogger(this.getClass());

    public MovFastDeviceHelper(Context context) {
        super(context);

        // Empty values mean the base receiver never accepts a broadcast, because it needs a
        // non-empty action that equals BROADCAST_ACTION.
        BROADCAST_ACTION = "";
        BARCODE_EXTRA = "";

        DeviceInfo.init(App.instance);
        DeviceInfo.getDeviceInfoManager(App.instance);

        XcBarcodeScanner.init(App.instance, (codeType, code) -> {

            logger.info(String.format("codeType: %s, code: %s", codeType, code));

            BarcodeType barcodeType = new BarcodeType();
            if (String.valueOf(codeType).equalsIgnoreCase("ean-13"))
                barcodeType.EAN13 = true;
            else if (String.valueOf(codeType).equalsIgnoreCase("ean-8"))
                barcodeType.EAN8 = true;
            // The listener is checked when each scan arrives, so scans made before setScanListener
            // are dropped. The code is passed on as it is, without the base receiver's line-break
            // stripping, hex decoding or empty check.
            if (scanListener != null) {
                // deliver the scan on the main thread
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    ScannerData scannerData = new ScannerData(code, barcodeType);
                    scanListener.onScanner(scannerData);

                });
            }
        });

    }

    @Override
    public void readDeviceId() {
        // Once this finds a non-empty value, the base readDeviceId skips its own lookup and
        // applies only its rejection and fallback checks.
        DEVICE_ID = getBuildSerial();
        if (StringUtils.isEmpty(DEVICE_ID)) {
            DEVICE_ID = com.obnovia.deviceconfig.DeviceInfo.getSN(App.instance);
            com.obnovia.deviceconfig.DeviceInfo.closeInstance();
        }
        super.readDeviceId();
    }

    @Override
    public void claimScanner() {

    }

    @Override
    public void releaseScanner() {
        XcBarcodeScanner.deInit(App.instance);
    }
}
