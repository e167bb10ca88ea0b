/*
 * Keeps one lazily created DeviceInfoImpl behind double-checked locking on a volatile field, and
 * leaves getSN to the subclass.
 */
package com.obnovia.deviceconfig;

import android.content.Context;

public abstract class DeviceInfoManager {
    private static volatile DeviceInfoManager mInstance;
    public static boolean flag;
    public Context mContext;

    public DeviceInfoManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * 得到对象
     */
    public static DeviceInfoManager getInstance(Context context) {
        if (mInstance == null) {
            // flag ends true only for the call that created the instance; a call that finds an
            // instance already set leaves flag unchanged.
            flag = false;
            synchronized (DeviceInfoImpl.class) {
                if (mInstance == null) {
                    mInstance = new DeviceInfoImpl(context);
                    flag = true;
                }
            }
        }
        return mInstance;
    }

    public static void closeInstance() {
        // Clears only the reference; the next getInstance builds a new DeviceInfoImpl, which binds
        // again.
        mInstance = null;
    }

    public abstract String getSN();
}
