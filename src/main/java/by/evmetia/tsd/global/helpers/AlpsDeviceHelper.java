/*
 * Adapts scanner broadcasts and device id reading to one family of terminals, where the model
 * string selects the intent action and extra key. The constructor sets BROADCAST_ACTION and
 * BARCODE_EXTRA from the upper-cased model. onScannerReceive reads the barcode from that extra in
 * the format the model uses and returns it with a default BarcodeType. readDeviceId fills
 * DEVICE_ID from the system serial and then hands over to the base class.
 */
package by.evmetia.tsd.global.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import by.evmetia.tsd.global.App;
import by.evmetia.tsd.global.BarcodeType;
import by.evmetia.tsd.global.ScannerData;

import java.lang.reflect.Method;

public class AlpsDeviceHelper extends DeviceHelper {

    public AlpsDeviceHelper(Context context) {
        super(context);
        String model = App.deviceModel.toUpperCase();
        // Models not listed keep whatever values the base class gave these fields.
        switch (model) {
            case "KT40H": {
                BROADCAST_ACTION = "com.se4500.onDecodeComplete";
                BARCODE_EXTRA = "se4500";
                break;
            }
            case "PDA": {
                BROADCAST_ACTION = "com.action.SCAN_RESULT";
                BARCODE_EXTRA = "scanContext";
                break;
            }
            case "MOBY_ONE":
            case "MOBY_ONE_BASE": {
                BROADCAST_ACTION = "scan.rcv.message";
                BARCODE_EXTRA = "barocode";
                break;
            }
            case "MSM8909":
            case "3501S": {
                BROADCAST_ACTION = "com.zkc.scancode";
                BARCODE_EXTRA = "code";
                break;
            }
        }
    }

    @Override
    public ScannerData onScannerReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }
        String barcode;
        String model = App.deviceModel.toUpperCase();
        switch (model) {
            // This model sends the barcode as bytes, which are decoded with the platform default
            // charset.
            case "PDA":
                byte[] barcodeBytes = extras.getByteArray(BARCODE_EXTRA);
                barcode = new String(barcodeBytes);
                break;
            case "MOBY_ONE":
            case "MOBY_ONE_BASE":
                // These models send a byte buffer plus a separate length extra, and only the first
                // length bytes form the barcode. A missing length reads as 0 and gives an empty
                // string.
                byte[] arr = extras.getByteArray(BARCODE_EXTRA);
                int length = extras.getInt("length", 0);
                barcode = new String(arr, 0, length);
                break;
            default:
                barcode = extras.getString(BARCODE_EXTRA);
        }
        logger.info(String.format("barcode '%s'", barcode));

        // No symbology is read for these devices, so every flag keeps its default.
        BarcodeType symbology = new BarcodeType();

        return new ScannerData(barcode, symbology);
    }

    @Override
    public void readDeviceId() {
        try {
            String value;
            // From API 30 the serial comes from the ro.serialno system property, read through
            // reflection because SystemProperties is hidden. A null result leaves DEVICE_ID
            // unchanged.
            if (Build.VERSION.SDK_INT >= 30) {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                value = (String) (get.invoke(c, "ro.serialno"));
                if (value != null) {
                    DEVICE_ID = value;
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    value = Build.getSerial();
                } else {
                    // Before API 26 the Build.SERIAL field is used; from API 26 Build.getSerial,
                    // which throws without phone-state permission, and that exception is logged
                    // below.
                    @SuppressLint("HardwareIds") String serial = Build.SERIAL;
                    value = serial;
                }
                DEVICE_ID = value;
            }

        } catch (Exception e) {
            logger.error(e.toString());
        }
        // Runs even when reading failed, after any DEVICE_ID update made here.
        super.readDeviceId();
    }
}
