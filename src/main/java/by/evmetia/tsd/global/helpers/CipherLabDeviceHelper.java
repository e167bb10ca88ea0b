/*
 * Converts one vendor's scanner broadcast into ScannerData, taking the barcode string and an
 * integer code type from fixed extra keys. The integer is mapped to one BarcodeType flag.
 * readDeviceId picks the serial source by API level and then defers to the base class.
 */
package by.evmetia.tsd.global.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import by.evmetia.tsd.global.App;
import by.evmetia.tsd.global.BarcodeType;
import by.evmetia.tsd.global.ScannerData;

import java.lang.reflect.Method;

public class CipherLabDeviceHelper extends DeviceHelper {

    String model = App.deviceModel.toUpperCase();

    public CipherLabDeviceHelper(Context context) {
        super(context);
        BROADCAST_ACTION = "com.cipherlab.barcodebaseapi.PASS_DATA_2_APP";
        BARCODE_EXTRA = "Decoder_Data";
        BARCODE_SYMBOLOGY = "Decoder_CodeType";
    }

    @Override
    public ScannerData onScannerReceive(Context context, Intent intent) {
        if (intent.getExtras() == null) {
            return null;
        }

        String barcode = intent.getStringExtra(BARCODE_EXTRA);
        BarcodeType symbology = new BarcodeType();
        // A missing code type extra reads as 0, which matches no case. symbologyName is never
        // filled here.
        int symbologyValue = intent.getIntExtra(BARCODE_SYMBOLOGY, 0);
        logger.info(String.format("symbologyValue '%d'", symbologyValue));
        // Only these five integer codes set a flag; any other value leaves all flags false.
        switch (symbologyValue) {
            case 107: {
                symbology.PDF417 = true;
                break;
            }
            case 111: {
                symbology.QRCODE = true;
                break;
            }
            case 109: {
                symbology.DATAMATRIX = true;
                break;
            }
            case 80: {
                symbology.EAN13 = true;
                break;
            }
            case 77: {
                symbology.EAN8 = true;
                break;
            }
        }

        logger.info(String.format("barcode '%s'", barcode));
        return new ScannerData(barcode, symbology);
    }

    @Override
    public void readDeviceId() {
        try {
            String value;
            // From API 30 the id comes from the ro.boot.serialno2 property through reflection.
            // Before that it comes from Build.getSerial on API 26 and later, or from the
            // Build.SERIAL field on earlier versions.
            if (Build.VERSION.SDK_INT >= 30) {
                @SuppressLint("PrivateApi")
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                value = (String) (get.invoke(c, "ro.boot.serialno2"));
                if (value != null) {
                    logger.info(String.format("ro.boot.serialno2 '%s'", value));
                    DEVICE_ID = value;
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    value = Build.getSerial();
                } else {
                    @SuppressLint("HardwareIds") String serial = Build.SERIAL;
                    value = serial;
                }
                DEVICE_ID = value;
            }

        } catch (Exception e) {
            // Any failure, such as a denied serial read, is logged, and DEVICE_ID keeps its
            // earlier value before the base class runs.
            logger.error(e.toString());
        }

        super.readDeviceId();
    }
}
