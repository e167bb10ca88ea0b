/*
 * Static facade over the DeviceInfoManager singleton: init creates it and starts its service bind,
 * getSN reads the serial number through it, and closeInstance drops it.
 */
package com.obnovia.deviceconfig;

import android.content.Context;

public abstract class DeviceInfo {

    /*
     * 初始化
     * */
    public static void init(Context context) {
        DeviceInfoManager.getInstance(context);
    }

    public static void closeInstance() {
        DeviceInfoManager.closeInstance();
    }

    public static DeviceInfoManager getDeviceInfoManager(Context context) {
        return DeviceInfoManager.getInstance(context);
    }

    /*
     * get device sn
     * */
    public static String getSN(Context context) {
        return getDeviceInfoManager(context).getSN();
    }
}
