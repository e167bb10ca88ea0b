/*
 * Declares the scanner manager API on top of DeviceBaseManager. It covers opening and closing the
 * scanner, starting and stopping decoding, and adding or removing IDecodeCallback listeners. It
 * also covers named string and int parameters, sound and vibration feedback, barcode prefix and
 * suffix, scan and decode modes, reset, and locking the scan key. Every method body in this code
 * throws a RuntimeException with the message "Stub!" instead of doing any work. So any call made
 * against this class as shown fails at runtime, and no return value or callback is ever produced
 * here.
 */
package com.calranor.hdms.scanner;

import com.calranor.hdms.base.DeviceBaseManager;
import com.calranor.scanner.IDecodeCallback;

public class ScanManager extends DeviceBaseManager {

    //intent params
    public static final String BROADCAST_BARCODE_ACTION = "com.android.scanner.broadcast";
    /**
     * Extra key for the scanned data on a broadcast sent with BROADCAST_BARCODE_ACTION; the next
     * two constants name the extras for barcode type and length.
     */
    public static final String BROADCAST_BARCODE_EXTRA_DATA = "scandata";
    public static final String BROADCAST_BARCODE_EXTRA_TYPE = "barcode_type";
    public static final String BROADCAST_BARCODE_EXTRA_LENGTH = "length";

    public boolean open() {
        throw new RuntimeException("Stub!");
    }

    public boolean close() {
        throw new RuntimeException("Stub!");
    }

    public void release() {
        throw new RuntimeException("Stub!");
    }

    public boolean startDecode() {
        throw new RuntimeException("Stub!");
    }

    public boolean stopDecode() {
        throw new RuntimeException("Stub!");
    }

    public void addDecodeCallback(IDecodeCallback callback) {
        throw new RuntimeException("Stub!");
    }

    public void removeDecodeCallback(IDecodeCallback callback) {
        throw new RuntimeException("Stub!");
    }

    public String getParameterString(String string) {
        throw new RuntimeException("Stub!");
    }

    public int setParameterString(String name, String value) {
        throw new RuntimeException("Stub!");
    }

    public int getParameterInt(String name, int value) {
        throw new RuntimeException("Stub!");
    }

    public int setParameterInt(String name, int value) {
        throw new RuntimeException("Stub!");
    }

    public boolean decodeSound(int status) {
        throw new RuntimeException("Stub!");
    }

    public boolean decodeVibration(boolean status) {
        throw new RuntimeException("Stub!");
    }

    public boolean barcodePrefix(String prefix) {
        throw new RuntimeException("Stub!");
    }

    public boolean barcodeSuffix(String suffix) {
        throw new RuntimeException("Stub!");
    }

    public boolean reset() {
        throw new RuntimeException("Stub!");
    }

    public boolean broadcastSetting(String name, String type) {
        throw new RuntimeException("Stub!");
    }

    public int setScanMode(int mode) {
        throw new RuntimeException("Stub!");
    }

    public int getScanMode() {
        throw new RuntimeException("Stub!");
    }

    public int setDecodeMode(int mode) {
        throw new RuntimeException("Stub!");
    }

    public int getDecodeMode() {
        throw new RuntimeException("Stub!");
    }

    public boolean disableScanKey(boolean lock) {
        throw new RuntimeException("Stub!");
    }

    public boolean getScanKeyStatus() {
        throw new RuntimeException("Stub!");
    }
}
