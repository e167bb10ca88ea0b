/*
 * Reads the current Wi-Fi IPv4 address and formats it as dotted decimal, returning null when the
 * Wi-Fi service or its connection info is missing.
 */
package by.brivenor;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.util.Locale;

public abstract class Network {
    public static String getWifiIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);


        if (wifiManager == null) {
            return null;
        }

        if (wifiManager.getConnectionInfo() == null) {
            return null;
        }


        // the address is stored in little-endian order
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        return String.format(Locale.ROOT, "%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
    }
}
