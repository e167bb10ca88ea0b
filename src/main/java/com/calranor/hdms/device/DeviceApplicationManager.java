/*
 * Application policy manager that groups per-package controls into add, remove and get methods
 * over string lists (uninstall protection, blocked running apps, persistent apps, install white
 * and black lists), plus single-package actions such as killing a process, clearing data,
 * installing and uninstalling. Every method shown throws RuntimeException, so none returns a value
 * or reaches a callback.
 */
package com.calranor.hdms.device;

import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver2;

import com.calranor.hdms.base.DeviceBaseManager;

import java.util.List;

/**
 * Declares no constructor, so its implicit public one calls the empty DeviceBaseManager() and
 * construction itself does not throw; only the method calls do.
 */
public class DeviceApplicationManager extends DeviceBaseManager {

    public boolean clearSingleApp(String packageName) {throw new RuntimeException("Stub!");}
    public boolean addSingleApp(String packageName) {throw new RuntimeException("Stub!");}
    /**
     * Each add or remove method takes a List<String> and returns a boolean, and is paired with a
     * getter that returns a List<String>.
     */
    public boolean addDisallowedUninstallPackages(List<String> packageNameList) {throw new RuntimeException("Stub!");}
    public boolean removeDisallowedUninstallPackages(List<String> packagesName) {throw new RuntimeException("Stub!");}
    public List<String> getDisallowedUninstallPackageList() {throw new RuntimeException("Stub!");}
    public void killApplicationProcess(String packageName) {throw new RuntimeException("Stub!");}
    public void clearPackageData(String packageName, int userId) {throw new RuntimeException("Stub!");}
    public boolean addDisallowedRunningApp(List<String> packageNameList) {throw new RuntimeException("Stub!");}

    public boolean removeDisallowedRunningApp(List<String> packageNameList) {throw new RuntimeException("Stub!");}
    public List<String> getDisallowedRunningApp() {throw new RuntimeException("Stub!");}

    public List<String> getSelfRunningApp() {throw new RuntimeException("Stub!");}
    /**
     * The self-running entries take both a package name and a class name, while getSelfRunningApp
     * returns only a List<String>.
     */
    public boolean deleteSelfRunningApp(String packageName, String className) {throw new RuntimeException("Stub!");}
    public boolean setSelfRunningApp(String packageName, String className) {throw new RuntimeException("Stub!");}

    public boolean addPersistentApp(List<String> packageNameList) {throw new RuntimeException("Stub!");}
    public boolean removePersistentApp(List<String> packageNameList) {throw new RuntimeException("Stub!");}
    public List<String> getPersistentApp() {throw new RuntimeException("Stub!");}
    public boolean addInstallPackageWhiteList(List<String> packageNameList) {throw new RuntimeException("Stub!");}
    public boolean removeInstallPackageWhiteList(List<String> packageNameList) {throw new RuntimeException("Stub!");}
    public List<String> getInstallPackageWhiteList() {throw new RuntimeException("Stub!");}
    public boolean addInstallPackageBlackList(List<String> packageNameList) {throw new RuntimeException("Stub!");}
    public boolean removeInstallPackageBlackList(List<String> packageNameList) {throw new RuntimeException("Stub!");}
    public List<String> getInstallPackageBlackList() {throw new RuntimeException("Stub!");}
    public boolean enableInstallSource(List<String> sourceList) {throw new RuntimeException("Stub!");}
    public boolean disableInstallSource(List<String> sourceList) {throw new RuntimeException("Stub!");}
    /**
     * Unlike its neighbours this getter has no public modifier, so only classes in
     * com.calranor.hdms.device can call it.
     */
    List<String> getInstallPackageSourceWhiteList() {throw new RuntimeException("Stub!");}
    public void installPackage(String path) {throw new RuntimeException("Stub!");}
    /**
     * There are two installPackage overloads: a path-only form and one taking flags plus an
     * IPackageInstallObserver2 callback. uninstallPackage likewise has a plain form and one taking
     * keepData and an IPackageDeleteObserver.
     */
    public void installPackage(String packageFile, int flags, IPackageInstallObserver2 callback) {throw new RuntimeException("Stub!");}
    public void uninstallPackage(String packagename) {throw new RuntimeException("Stub!");}
    public void uninstallPackage(String packagename, boolean keepData, IPackageDeleteObserver callback) {throw new RuntimeException("Stub!");}
    /**
     * DeviceBaseManager declares no release(), so this is not an override and can only be called
     * through a DeviceApplicationManager reference.
     */
    public void release() {throw new RuntimeException("Stub!");}
}
