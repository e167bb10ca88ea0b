/*
 * Network policy manager covering VPN profiles, APN entries, address white and black lists, Wi-Fi
 * SSID white and black lists and a default WLAN configuration. VPN and APN data go in as Bundles
 * and come back as names, Bundles or string maps; every method body throws RuntimeException.
 */
package com.calranor.hdms.device;

import android.os.Bundle;

import com.calranor.hdms.base.DeviceBaseManager;

import java.util.List;
import java.util.Map;

public class DeviceCommunicationManager extends DeviceBaseManager {



    public boolean setVpn(Bundle bundle) {throw new RuntimeException("Stub!");}
    /**
     * Although the parameter is named bundle, it is a String, whereas setVpn takes an actual
     * Bundle.
     */
    public boolean connectToVpn(String bundle) {throw new RuntimeException("Stub!");}
    public boolean disconnectVpn() {throw new RuntimeException("Stub!");}
    public List<String> getVpnList() {throw new RuntimeException("Stub!");}
    /**
     * deleteVpn is the only VPN call that returns an int rather than a boolean or a value.
     */
    public int deleteVpn(String name) {throw new RuntimeException("Stub!");}
    public Bundle getVpnProfile(String name) {throw new RuntimeException("Stub!");}


    /**
     * The APN calls return void, except getApnInfo, which yields a String-to-String map, and
     * queryApn, which takes a Bundle and returns a List<String>.
     */
    public void addApn(Bundle bundle) {throw new RuntimeException("Stub!");}
    public void deleteApn(String name) {throw new RuntimeException("Stub!");}
    public void setPreferApn(String name) {throw new RuntimeException("Stub!");}
    public Map<String,String> getApnInfo(String name) {throw new RuntimeException("Stub!");}
    public List<String> queryApn(Bundle bundle) {throw new RuntimeException("Stub!");}

    public boolean addNetworkAccessWhitelist(List<String> networkAddressList) {throw new RuntimeException("Stub!");}
    public boolean removeNetworkAccessWhitelist(List<String> networkAddressList) {throw new RuntimeException("Stub!");}
    public List<String> getNetworkAccessWhitelist() {throw new RuntimeException("Stub!");}
    public boolean addNetworkAccessBlackList(List<String> networkAddressList) {throw new RuntimeException("Stub!");}
    public boolean removeNetworkAccessBlackList(List<String> networkAddressList) {throw new RuntimeException("Stub!");}
    public List<String> getNetworkAccessBlackList() {throw new RuntimeException("Stub!");}
    public boolean addSSIDToWhiteList(List<String> SSIDList) {throw new RuntimeException("Stub!");}
    public boolean removeSSIDFromWhiteList(List<String> SSIDList) {throw new RuntimeException("Stub!");}
    public List<String> getSSIDWhiteList() {throw new RuntimeException("Stub!");}
    public boolean addSSIDToBlackList(List<String> SSIDList) {throw new RuntimeException("Stub!");}
    public boolean removeSSIDFromBlackList(List<String> SSIDList) {throw new RuntimeException("Stub!");}
    public List<String> getSSIDBlackList() {throw new RuntimeException("Stub!");}
    public boolean addDefaultWLANConfig(Bundle config) {throw new RuntimeException("Stub!");}

    /**
     * This is not an override, because DeviceBaseManager has no release(); callers need a
     * DeviceCommunicationManager reference.
     */
    public void release() {throw new RuntimeException("Stub!");}
}
