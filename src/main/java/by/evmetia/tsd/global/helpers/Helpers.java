/*
 * Process-wide holder that picks the DeviceHelper subclass matching the upper-cased manufacturer
 * (and, for one manufacturer, the model) and logs the broadcast settings that result. The
 * getInstance that takes a context must run before the no-argument one is used; until then the
 * no-argument version returns null.
 */
package by.evmetia.tsd.global.helpers;

import android.content.Context;

import by.evmetia.tsd.global.App;
import by.evmetia.tsd.global.Logger;

public class Helpers {
    private final Context context;
    public DeviceHelper deviceHelper;
    private org.apache.log4j.Logger logger = Logger.getLogger(this.getClass());

    private static Helpers sInstance;

    public static synchronized Helpers getInstance() {
        return sInstance;
    }

    /**
     * The context from the first call is kept. Later calls ignore their argument and return the
     * same instance.
     */
    public static synchronized Helpers getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Helpers(context);
        }

        return sInstance;
    }

    private Helpers(Context context) {
        this.context = context;

        String manufacturer = App.deviceManufacturer.toUpperCase();
        String model = App.deviceModel.toUpperCase();

        // Exact upper-case names are compared here, so the base class handles every other name,
        // including those its constructor recognises by prefix. One manufacturer gets its subclass
        // only for two models and the base class for all others.
        switch (manufacturer) {
            case "ATOL":
            case "KOZEN":
                deviceHelper = new AtolDeviceHelper(context);
                break;
            case "SEUIC":
            case "AUTOID":
                deviceHelper = new AutoIDDeviceHelper(context);
                break;
            case "NEWLAND":
            case "DROI":
                deviceHelper = new NewlandDeviceHelper(context);
                break;
            case "UROVO":
                deviceHelper = new UrovoDeviceHelper(context);
                break;
            case "ALPS":
                deviceHelper = new AlpsDeviceHelper(context);
                break;
            case "CIPHERLAB":
                deviceHelper = new CipherLabDeviceHelper(context);
                break;
            case "KAICOM":
                deviceHelper = new KaicomDeviceHelper(context);
                break;
            case "SUNMI":
                deviceHelper = new SunmiDeviceHelper(context);
                break;
            case "MOVFAST":
                switch (model) {
                    case "S40":
                    case "S55":
                        deviceHelper = new MovFastDeviceHelper(context);
                        break;
                    default:
                        deviceHelper = new DeviceHelper(context);
                        break;
                }
                break;

            default:
                deviceHelper = new DeviceHelper(context);
                break;
        }

        // Logged after the subclass constructor has run, so the values shown are the ones the
        // subclass left in place.
        logger.info(String.format("BROADCAST_ACTION: %s", deviceHelper.BROADCAST_ACTION));
        logger.info(String.format("BARCODE_EXTRA: %s", deviceHelper.BARCODE_EXTRA));
        logger.info(String.format("BARCODE_SYMBOLOGY: %s", deviceHelper.BARCODE_SYMBOLOGY));
    }
}
