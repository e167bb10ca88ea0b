/*
 * Maps the device manufacturer to the broadcast action and extra that carry scanned barcodes, then
 * listens for those broadcasts and turns each one into a ScannerData for the registered
 * OnScannerListener. The constructor chooses the action and extra and builds the receiver.
 * registerScannerReceiver subscribes the receiver and calls claimScanner to set up the vendor
 * scanner, and unregisterScannerReceiver undoes both. Subclasses override onScannerReceive to
 * parse their own intents, or override claimScanner, releaseScanner and readDeviceId for their
 * hardware. readDeviceId fills DEVICE_ID from build serials, system properties, a vendor SDK and
 * finally the Android ID.
 */
package by.evmetia.tsd.global.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import by.brivenor.Sensors;
import by.evmetia.tsd.global.App;
import by.evmetia.tsd.global.BarcodeType;
import by.evmetia.tsd.global.Logger;
import by.evmetia.tsd.global.ScannerData;
import by.evmetia.tsd.global.interfaces.OnScannerListener;

import com.calranor.hdms.HDMSManager;
import com.calranor.hdms.device.DeviceControlManager;
import com.calranor.hdms.scanner.ScanManager;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

public class DeviceHelper {

    /**
     * Filled by readDeviceId. The lookup in readDeviceId runs only while this is empty, so a value
     * set before the call skips straight to the rejection and fallback checks.
     */
    public String DEVICE_ID = "";
    public boolean DEMO = true;
    public Context context;

    /**
     * Chosen in the constructor. Both stay null when no branch matches, and a null action makes
     * registerScannerReceiver return without registering anything.
     */
    public String BROADCAST_ACTION;
    public String BARCODE_EXTRA;
    public String BARCODE_SYMBOLOGY;
    /**
     * Receives every non-empty decoded scan. While it is null, scans are logged and then dropped.
     */
    protected OnScannerListener scanListener = null;
    org.apache.log4j.Logger logger = Logger.getLogger(getClass());

    public DeviceHelper(Context context) {
        this.context = context;
        // Prefixes of the upper-cased manufacturer are tested in order, so the first matching
        // prefix wins. The last branch needs an exact case-insensitive match instead. Subclass
        // constructors run after this and may overwrite the chosen values.
        String manufacturer = App.deviceManufacturer.toUpperCase();
        if (manufacturer.startsWith("M3MOBILE")) {
            BROADCAST_ACTION = "com.android.server.scannerservice.broadcast";
            BARCODE_EXTRA = "m3scannerdata";
        } else if (manufacturer.startsWith("SUPOIN")) {
            BROADCAST_ACTION = "com.android.server.scannerservice.broadcast";
            BARCODE_EXTRA = "scannerdata";
        } else if (manufacturer.startsWith("POINTMOBILE")) {
            BROADCAST_ACTION = "device.scanner.EVENT";
            BARCODE_EXTRA = "EXTRA_EVENT_DECODE_VALUE";
        } else if (manufacturer.startsWith("ZEBRA")) {
            BROADCAST_ACTION = "com.symbol.datawedge.api.RESULT_ACTION";
            BARCODE_EXTRA = "com.symbol.datawedge.data_string";
        } else if (manufacturer.startsWith("NEWLAND")) {
            BROADCAST_ACTION = "nlscan.action.SCANNER_RESULT";
            BARCODE_EXTRA = "SCAN_BARCODE1";
        } else if (manufacturer.startsWith("HONEYWELL")) {
            BROADCAST_ACTION = "com.honeywell.sample.action.BARCODE_DATA";
            BARCODE_EXTRA = "data";
        } else if (manufacturer.startsWith("UBX")) {
            BROADCAST_ACTION = "android.intent.ACTION_DECODE_DATA";
            BARCODE_EXTRA = "barcode_string";
        } else if (manufacturer.startsWith("KAICOM")) {
            BROADCAST_ACTION = "cn.kaicom.pda.action.receivescan";
            BARCODE_EXTRA = "barcode";
            BARCODE_SYMBOLOGY = "symbology";
        } else if (manufacturer.startsWith("INVENTORY")) {
            BROADCAST_ACTION = "inventory.barcode.SCAN";
            BARCODE_EXTRA = "barcode";
        } else if (manufacturer.startsWith("SUNMI")) {
            BROADCAST_ACTION = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED";
            BARCODE_EXTRA = "data";
        } else if (manufacturer.equalsIgnoreCase("CALRANOR") || manufacturer.equalsIgnoreCase("MINDEO")) {
            BROADCAST_ACTION = "com.android.scanner.broadcast";
            BARCODE_EXTRA = "scandata";
        }

        // Built here but subscribed only by registerScannerReceiver. It first asks
        // onScannerReceive for a parsed result. Only when that returns null, as the base class
        // always does, does it read the barcode from BARCODE_EXTRA itself.
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                logger.info("action: " + action);
                ScannerData data = onScannerReceive(context, intent);
                if (data == null) {
                    String barcode = "";
                    BarcodeType barcodeType = new BarcodeType();
                    // The extra is read only when the intent has exactly the configured action and
                    // contains the extra key. Otherwise the barcode stays empty and the scan is
                    // discarded at the empty check below.
                    if (!TextUtils.isEmpty(action) &&
                            BROADCAST_ACTION.equals(action) &&
                            !TextUtils.isEmpty(BARCODE_EXTRA) &&
                            intent.getExtras().containsKey(BARCODE_EXTRA)) {

                        Sensors.vibrate(DeviceHelper.this.context, 200);

                        // This switch compares the exact upper-cased name, not a prefix as the
                        // constructor does, so any longer manufacturer name falls into the default
                        // string read.
                        String manufacturer = App.deviceManufacturer.toUpperCase();
                        switch (manufacturer) {
                            case "POINTMOBILE":
                                byte[] bytes = intent.getByteArrayExtra(BARCODE_EXTRA);
                                int size = intent.getIntExtra("EXTRA_EVENT_DECODE_LENGTH", 0);
                                // This branch receives raw bytes plus a separate length, so only
                                // the first size bytes are decoded, using the platform default
                                // charset. A missing length extra gives size 0, an empty barcode
                                // and a dropped scan.
                                barcode = new String(bytes, 0, size);
                                barcodeType.symbologyValue = intent.getIntExtra("EXTRA_EVENT_SYMBOL_TYPE", 0);
                                break;

                            default:
                                barcode = intent.getStringExtra(BARCODE_EXTRA);
                                logger.info(String.format("barcode '%s'", barcode));
                                break;

                        }
                    }

                    data = new ScannerData(barcode, barcodeType);
                }


                // A null barcode becomes empty, and every carriage return and line feed is removed
                // wherever it occurs. For example, "4810001\r\n" becomes "4810001".
                String barcode = (data.barcode == null ? "" : data.barcode).replaceAll("(\\r|\\n)", "");

                // a leading '#' marks a hex-encoded barcode in code page 866
                if (barcode.startsWith("#")) {
                    String code = null;
                    try {
                        // The text after the marker must be an even-length hex string; for example
                        // "#4142" yields the bytes 0x41 0x42, which are then read in code page
                        // 866. On a decode or charset failure, code stays null and the original
                        // text is kept with its marker.
                        code = new String(Hex.decodeHex(barcode.substring(1).toCharArray()), "866");
                    } catch (DecoderException e) {
                    } catch (UnsupportedEncodingException e) {
                    }
                    if (code != null) {
                        barcode = code;
                    }
                }

                // This check comes after stripping and decoding, so a scan made only of line
                // breaks, or a broadcast that did not match, never reaches the listener.
                if (TextUtils.isEmpty(barcode)) {
                    logger.info("read empty barcode");
                    return;
                }

                // The cleaned text is written back into the same ScannerData, so the listener
                // receives it together with whatever barcode type the parser set.
                data.barcode = barcode;


                logger.info(data.toString());
                if (scanListener != null) {
                    scanListener.onScanner(data);
                }
            }
        };
    }

    /**
     * Returns null for either of the two rejected serial values, passes null or empty input
     * through unchanged, and returns any other value as it is. Callers treat null and empty alike
     * through TextUtils.isEmpty.
     */
    private String getValidSerial(String value) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }

        if (value.equals("unknown") || value.equals("0123456789ABCDEF")) {
            return null;
        }

        return value;
    }

    /**
     * Sends vendor-specific setup that makes the scanner deliver its results as BROADCAST_ACTION
     * intents, so it relies on the action chosen in the constructor. registerScannerReceiver calls
     * it right after registering. Manufacturers that match no branch get no setup.
     */
    public void claimScanner() {
        String manufacturer = App.deviceManufacturer.toUpperCase();
        if (manufacturer.startsWith("HONEYWELL")) {
            logger.info(manufacturer);

            Bundle properties = new Bundle();
            // Turns on intent output using the action the receiver listens for, and asks for
            // EAN-13 and EAN-8 check digits to be sent.
            properties.putBoolean("DPR_DATA_INTENT", true);
            properties.putString("DPR_DATA_INTENT_ACTION", BROADCAST_ACTION);
            properties.putBoolean("DEC_EAN13_CHECK_DIGIT_TRANSMIT", true);
            properties.putBoolean("DEC_EAN8_CHECK_DIGIT_TRANSMIT", true);
            Intent intent = new Intent("com.honeywell.aidc.action.ACTION_CLAIM_SCANNER")
                    .putExtra("com.honeywell.aidc.extra.EXTRA_SCANNER", "dcs.scanner.imager")
                    .putExtra("com.honeywell.aidc.extra.EXTRA_PROFILE", "DEFAULT")
                    .putExtra("com.honeywell.aidc.extra.EXTRA_PROPERTIES", properties);

            context.sendBroadcast(intent);
        } else if (manufacturer.startsWith("ZEBRA")) {
            // The profile is first created and made the default. It is then updated by three
            // separate SET_CONFIG broadcasts: keystroke output off, intent output on with
            // BROADCAST_ACTION, and finally association with this package for all of its
            // activities.
            Intent start = new Intent();
            start.setAction("com.symbol.datawedge.api.ACTION");
            start.putExtra("com.symbol.datawedge.api.CREATE_PROFILE", "evmetia"); // Created Datawedge Profile Name
            start.putExtra("com.symbol.datawedge.api.ACTION_SETDEFAULTPROFILE", "evmetia");
            context.sendBroadcast(start);

            //Configuration for Datawedge profile to work with App
            Bundle output = new Bundle();
            output.putString("PROFILE_NAME", "evmetia");
            output.putString("PROFILE_ENABLED", "true"); //Enabling Profile
            output.putString("CONFIG_MODE", "UPDATE"); //Update / Overwrite profile

            Bundle config_Keystroke_plugin_params = new Bundle();
            config_Keystroke_plugin_params.putString("keystroke_output_enabled", "false"); // change if keystroke not required

            Bundle keystroke_config_plugin = new Bundle();
            keystroke_config_plugin.putString("PLUGIN_NAME", "KEYSTROKE");
            keystroke_config_plugin.putBundle("PARAM_LIST", config_Keystroke_plugin_params);

            output.putBundle("PLUGIN_CONFIG", keystroke_config_plugin);

            Intent i = new Intent();
            i.setAction("com.symbol.datawedge.api.ACTION");
            i.putExtra("com.symbol.datawedge.api.SET_CONFIG", output);
            context.sendBroadcast(i);
            output.remove("PLUGIN_CONFIG");

            Bundle config_intent_plugin_params = new Bundle();
            config_intent_plugin_params.putString("intent_output_enabled", "true");
            config_intent_plugin_params.putString("intent_action", BROADCAST_ACTION);
            config_intent_plugin_params.putString("intent_delivery", "2");

            Bundle intent_config_plugin = new Bundle();
            intent_config_plugin.putString("PLUGIN_NAME", "INTENT");
            intent_config_plugin.putBundle("PARAM_LIST", config_intent_plugin_params);

            output.putBundle("PLUGIN_CONFIG", intent_config_plugin);

            Intent intent = new Intent();
            intent.setAction("com.symbol.datawedge.api.ACTION");
            intent.putExtra("com.symbol.datawedge.api.SET_CONFIG", output);
            context.sendBroadcast(intent);
            // The same output bundle is reused, so the plugin entry is removed here so that the
            // last broadcast carries only the profile fields and the app list.
            output.remove("PLUGIN_CONFIG");


            Bundle app = new Bundle();
            app.putString("PACKAGE_NAME", context.getPackageName());
            app.putStringArray("ACTIVITY_LIST", new String[]{"*"});

            Bundle[] apps = new Bundle[1];
            apps[0] = app;

            output.putParcelableArray("APP_LIST", apps);

            Intent intent3 = new Intent();
            intent3.setAction("com.symbol.datawedge.api.ACTION");
            intent3.putExtra("com.symbol.datawedge.api.SET_CONFIG", output);
            context.sendBroadcast(intent3);
        } else if (manufacturer.startsWith("SUPOIN")) {
        } else if (manufacturer.equalsIgnoreCase("CALRANOR") || manufacturer.equalsIgnoreCase("MINDEO")) {
            // Errors from the vendor SDK are logged and swallowed, so an unavailable service
            // leaves scanning unconfigured without making registration fail.
            try {
                HDMSManager manager = HDMSManager.getInstance();
                if (manager != null) {
                    ScanManager scanManager = (ScanManager) manager.getModuleManager(HDMSManager.MODULE_TYPE.SCANNER);
                    if (scanManager != null) {
                        scanManager.setDecodeMode(0);//关闭循环模式
                        scanManager.barcodeSuffix("");//屏蔽后缀符。
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
    }

    /**
     * Tries Build.SERIAL first. On Android O and later, it falls back to Build.getSerial when the
     * first value is unusable. Any exception, such as a denied permission, leaves the result null.
     */
    protected String getBuildSerial() {
        String serial = null;
        try {
            serial = getValidSerial(Build.SERIAL);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && TextUtils.isEmpty(serial)) {
                serial = getValidSerial(android.os.Build.getSerial());
            }
        } catch (Exception e) {
        }

        return serial;
    }

    /**
     * Reads a system property by calling android.os.SystemProperties.get through reflection. When
     * reflection fails, it prints the stack trace and returns null.
     */
    protected String getPropertySerial(String key) {

        String serial = null;

        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serial = (String) get.invoke(c, key);
            logger.info(String.format("%s: %s", key, serial == null ? "null" : serial));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serial;
    }

    public BroadcastReceiver scanReceiver;

    public IntentFilter scannerIntentFilter;

    /**
     * Hook for subclasses: return a parsed ScannerData to skip the base extra lookup, or null to
     * let the receiver read BARCODE_EXTRA itself. Either way, the result still goes through
     * line-break stripping, hex decoding and the empty check.
     */
    public ScannerData onScannerReceive(Context context, Intent intent) {
        return null;
    }

    /**
     * Looks up an id only while DEVICE_ID is empty. It tries, in turn, the build serial, a list of
     * system property keys, and the vendor SDK for two manufacturers, clearing rejected values
     * along the way. The id found is then upper-cased.
     */
    public void readDeviceId() {
        if (TextUtils.isEmpty(DEVICE_ID)) {
            try {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    DEVICE_ID = android.os.Build.getSerial();
                } else {
                    DEVICE_ID = Build.SERIAL;
                }
            } catch (Exception e) {
            }
            if (!StringUtils.isEmpty(DEVICE_ID)) {
                if (DEVICE_ID.equals("unknown") || DEVICE_ID.equals("0123456789ABCDEF")) {
                    DEVICE_ID = "";
                }
            }

            if (TextUtils.isEmpty(DEVICE_ID)) {

                List<String> keys = new ArrayList<>();
                keys.add("gsm.sn1");
                keys.add("ril.serialnumber");
                keys.add("ro.serialno");
                keys.add("ro.boot.serialno");
                keys.add("sys.serialnumber");
                keys.add("persist.sys.product.serialno");
                keys.add("ro.product.serial");
                keys.add("persist.radio.kb.serialno");
                keys.add("ro.kernel.androidboot.serialno");


                try {
                    Method getMethod = Class.forName("android.os.SystemProperties").getDeclaredMethod("get", String.class);
                    // Keys are tried in list order, and the first value that is neither empty nor
                    // rejected stops the loop. An unset property comes back empty and moves the
                    // loop on to the next key.
                    for (String key : keys) {
                        DEVICE_ID = (String) getMethod.invoke(null, key);
                        if (DEVICE_ID.equals("unknown") || DEVICE_ID.equals("0123456789ABCDEF")) {
                            DEVICE_ID = "";
                        }
                        if (!TextUtils.isEmpty(DEVICE_ID)) {
                            logger.info(String.format("property: %s", key));
                            break;
                        }
                    }
                } catch (Exception e) {
                }
            }

            String manufacturer = App.deviceManufacturer.toUpperCase();
            if (TextUtils.isEmpty(DEVICE_ID)) {

                switch (manufacturer) {
                    case "MINDEO":
                    case "CALRANOR":
                        try {
                            HDMSManager manager = HDMSManager.getInstance();
                            logger.info(String.format("HDMSManager: %s", manager.toString()));
                            DeviceControlManager deviceControl = (DeviceControlManager) manager.getModuleManager(HDMSManager.MODULE_TYPE.DEVICE_CONTROL);
                            logger.info(String.format("DeviceControlManager: %s", deviceControl.toString()));
                            DEVICE_ID = deviceControl.getDeviceSN();
                        } catch (Exception e) {
                            logger.info(String.format(e.toString()));
                        }
                        break;
                }
            }

            DEVICE_ID = DEVICE_ID.toUpperCase();
        }
        // This also runs when DEVICE_ID was already set before the call, because the lookup block
        // above is skipped in that case.
        if (DEVICE_ID.equals("unknown") || DEVICE_ID.equals("0123456789ABCDEF")) {
            DEVICE_ID = "";
        }

        if (StringUtils.isBlank(DEVICE_ID)) {
            try {
                // Last resort: manufacturer, model and Android ID, each upper-cased and joined by
                // hyphens, for example MAKER-X1-1A2B3C4D. Any exception leaves DEVICE_ID
                // unchanged.
                DEVICE_ID = App.deviceManufacturer.toUpperCase() + "-" + App.deviceModel.toUpperCase() + "-" + Settings.Secure.getString(App.instance.getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();
            } catch (Exception e) {
            }
        }
    }

    /**
     * With no broadcast action chosen, this returns before claiming the scanner. For one
     * manufacturer, a second action and the default category are added to the filter. From Android
     * 13 on, the receiver is registered as exported so that broadcasts from the scanner service,
     * which runs outside this app, can reach it.
     */
    public void registerScannerReceiver() {
        logger.info("Register scanner receiver");

        if (BROADCAST_ACTION == null) {
            logger.info("BROADCAST_ACTION is null");
            return;
        }
        scannerIntentFilter = new IntentFilter();
        scannerIntentFilter.addAction(BROADCAST_ACTION);
        if (App.deviceManufacturer.toUpperCase().startsWith("ZEBRA")) {
            scannerIntentFilter.addAction("app.iwiz.ACTION");
            scannerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(scanReceiver, scannerIntentFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(scanReceiver, scannerIntentFilter);
        }

        claimScanner();
    }

    public void releaseScanner() {
        // Uses an exact case-insensitive match rather than the prefix match in claimScanner. No
        // other manufacturer gets a release broadcast from the base class.
        if (App.deviceManufacturer.equalsIgnoreCase("HONEYWELL")) {
            logger.info(App.deviceManufacturer);
            Intent intent = new Intent("com.honeywell.aidc.action.ACTION_RELEASE_SCANNER");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Replaces any earlier listener. Passing null stops delivery.
     */
    public void setScanListener(OnScannerListener listener) {
        this.scanListener = listener;
    }

    /**
     * Unregisters first and then releases. If unregistering throws, for example because the
     * receiver was never registered, the exception is swallowed and releaseScanner is not called.
     */
    public void unregisterScannerReceiver() {
        logger.info("Unregister scanner receiver");
        try {
            context.unregisterReceiver(scanReceiver);
            releaseScanner();
        } catch (Exception e) {
        }
    }
}
