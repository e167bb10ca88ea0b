/*
 * Low-level interface manager that exposes a version number plus readData and writeData, each
 * taking a number, a length and a byte buffer and returning an int. Every body throws
 * RuntimeException.
 */
package com.calranor.hdms.device;

import com.calranor.hdms.base.DeviceBaseManager;

public class DeviceInterfaceManager extends DeviceBaseManager {
    public int getVersion() {throw new RuntimeException("Stub!");}
    public int writeData(int number, int length, byte[] data) {throw new RuntimeException("Stub!");}
    public int readData(int number, int length, byte[] data) {throw new RuntimeException("Stub!");}

    public void release() {throw new RuntimeException("Stub!");}
}
