/*
 * Device control manager for power actions (wipe, restart, power off), clock and time zone
 * settings, screen-lock modes, the default launcher and icon hiding, a torch toggle, serial-number
 * and root checks, and screen capture as a Bitmap. Every method body throws RuntimeException.
 */
package com.calranor.hdms.device;

import android.graphics.Bitmap;

import com.calranor.hdms.base.DeviceBaseManager;

import java.util.List;

public class DeviceControlManager extends DeviceBaseManager {
    public void wipeData() {throw new RuntimeException("Stub!");}
    public void restart() {throw new RuntimeException("Stub!");}
    public void powerOff() {throw new RuntimeException("Stub!");}
    public void setSystemTime(long time) {throw new RuntimeException("Stub!");}
    public void setTimeZone(String timeZone) {throw new RuntimeException("Stub!");}
    public void setNtpServerAdd(String ntpServerAdd) {throw new RuntimeException("Stub!");}
    /**
     * Each screen-lock setter takes one argument and reports a boolean; PIN, password and pattern
     * are all passed as Strings.
     */
    public boolean setScreenLockNone(boolean enable) {throw new RuntimeException("Stub!");}
    public boolean setScreenLockPIN(String pin) {throw new RuntimeException("Stub!");}
    public boolean setScreenLockPassword(String password) {throw new RuntimeException("Stub!");}
    public boolean setScreenLockPattern(String pattern) {throw new RuntimeException("Stub!");}

    public void setGpsMode(int gpsMode) {throw new RuntimeException("Stub!");}
    public String getDeviceSN() {throw new RuntimeException("Stub!");}

    /**
     * Hidden icons are managed as a set, delete and get triple over package-name lists.
     */
    public boolean setHideAppIcon(List<String> packageNameList ) {throw new RuntimeException("Stub!");}
    public boolean deleteHideAppIcon(List<String> packageNameList ) {throw new RuntimeException("Stub!");}
    public List<String> getHideAppIcon() {throw new RuntimeException("Stub!");}
    public boolean writeToPogo(String data) {throw new RuntimeException("Stub!");}
    public String  readFromPogo() {throw new RuntimeException("Stub!");}
    public void setTorchEnable(boolean enable) {throw new RuntimeException("Stub!");}

    /**
     * setDefaultLauncher takes a package name plus a class name, while clearDefaultLauncher takes
     * no arguments.
     */
    public void setDefaultLauncher(String packageName,String className) {throw new RuntimeException("Stub!");}
    public void clearDefaultLauncher( ) {throw new RuntimeException("Stub!");}

    public boolean isRooted() {throw new RuntimeException("Stub!");}

    public Bitmap captureScreen() {throw new RuntimeException("Stub!");}


    /**
     * This is declared here directly rather than inherited, since DeviceBaseManager has no
     * release().
     */
    public void release() {throw new RuntimeException("Stub!");}
}
