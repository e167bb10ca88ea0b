/*
 * Abstract base for the module managers, with a MODULE_TYPE constructor and getFeatureType(); only
 * the empty no-argument constructor runs without throwing.
 */
package com.calranor.hdms.base;

import com.calranor.hdms.HDMSManager;

public abstract class DeviceBaseManager {

    protected DeviceBaseManager(HDMSManager.MODULE_TYPE type) {throw new RuntimeException("Stub!");}
    protected DeviceBaseManager() {}
    public HDMSManager.MODULE_TYPE getFeatureType() {throw new RuntimeException("Stub!");}
}
