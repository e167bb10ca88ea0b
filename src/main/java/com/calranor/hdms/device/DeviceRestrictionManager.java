/*
 * Restriction manager that switches device features on or off: USB, ADB, developer mode, package
 * installation, the back, home and task buttons, screenshots, the Wi-Fi access point and Wi-Fi,
 * the status bar, GPS, Bluetooth, mobile data and NFC. Each feature has a void setter taking a
 * boolean and a boolean query, and every body throws RuntimeException.
 */
package com.calranor.hdms.device;

import com.calranor.hdms.base.DeviceBaseManager;

public class DeviceRestrictionManager extends DeviceBaseManager {

    /**
     * The setters return void, so unlike the list methods in DeviceApplicationManager they report
     * no success flag; to read a state back, use the matching is- query.
     */
    public void setUsbEnabled(boolean enable) {throw new RuntimeException("Stub!");}
    public boolean isUsbEnabled() {throw new RuntimeException("Stub!");}
    public void setAdbEnabled(boolean enable) {throw new RuntimeException("Stub!");}
    public boolean isAdbEnabled() {throw new RuntimeException("Stub!");}
    public void setDevelopModeEnabled(boolean enable) {throw new RuntimeException("Stub!");}
    public boolean isDevelopModeEnabled() {throw new RuntimeException("Stub!");}
    public void setInstallPackageEnable(boolean enable) {throw new RuntimeException("Stub!");}
    public boolean isInstallSourceEnabled() {throw new RuntimeException("Stub!");}
    public void setBackButtonEnabled(boolean enable) {throw new RuntimeException("Stub!");}
    public boolean isBackButtonEnabled() {throw new RuntimeException("Stub!");}
    public void setHomeButtonEnabled(boolean enable) {throw new RuntimeException("Stub!");}
    public boolean isHomeButtonEnabled() {throw new RuntimeException("Stub!");}
    public void setTaskButtonEnabled(boolean enable) {throw new RuntimeException("Stub!");}
    public boolean isTaskButtonEnabled() {throw new RuntimeException("Stub!");}
    public void setScreenshotEnable(boolean enable) {throw new RuntimeException("Stub!");}
    public boolean isScreenshotEnabled() {throw new RuntimeException("Stub!");}
    public void setWifiApEnabled(boolean enable) {throw new RuntimeException("Stub!");}
    public boolean isWifiApEnabled() {throw new RuntimeException("Stub!");}
    public void setWifiEnabled(boolean enable) {throw new RuntimeException("Stub!");}
    public boolean isWifiEnabled() {throw new RuntimeException("Stub!");}
    public void setStatusBarEnabled(boolean enable) {throw new RuntimeException("Stub!");}
    public boolean isStatusBarEnabled() {throw new RuntimeException("Stub!");}
    /**
     * From GPS onward, each pair lists the query before the setter; setDataConnectivityEnabled
     * names its flag status rather than enable.
     */
    public boolean isGPSEnabled() {throw new RuntimeException("Stub!");}
    public void setGPSEnabled(boolean enable) {throw new RuntimeException("Stub!");}
    public boolean isBluetoothEnabled() {throw new RuntimeException("Stub!");}
    public void setBluetoothEnabled(boolean enable) {throw new RuntimeException("Stub!");}
    public boolean isDataConnectivityEnabled() {throw new RuntimeException("Stub!");}
    public void setDataConnectivityEnabled(boolean status) {throw new RuntimeException("Stub!");}
    public boolean isNfcEnabled() {throw new RuntimeException("Stub!");}
    public void setNfcEnabled(boolean enable) {throw new RuntimeException("Stub!");}

    /**
     * DeviceBaseManager declares no release(), so this method can only be called through a
     * DeviceRestrictionManager reference.
     */
    public void release() {throw new RuntimeException("Stub!");}
}
