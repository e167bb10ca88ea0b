/*
 * Entry point that hands out a DeviceBaseManager for a given MODULE_TYPE and releases one or all
 * of them, reached through getInstance(); every method body here throws RuntimeException, so no
 * call returns normally.
 */
package com.calranor.hdms;

import com.calranor.hdms.base.DeviceBaseManager;

public class HDMSManager {
    public enum MODULE_TYPE{
        SCANNER,
        APPLICATION,
        COMMUNICATION,
        DEVICE_CONTROL,
        RESTRICTION,
        INTERFACE
    }

    public DeviceBaseManager getModuleManager(MODULE_TYPE type) {throw new RuntimeException("Stub!");}
    public void release() {throw new RuntimeException("Stub!");}
    public void release(MODULE_TYPE type) {throw new RuntimeException("Stub!");}
    public static HDMSManager getInstance() {throw new RuntimeException("Stub!");}
}
