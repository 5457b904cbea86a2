/*
 * Tracks the device's connectivity in static fields and decides whether the network changed
 * between successive calls to updateNetworkInfo. Each call reads the active network from
 * ConnectivityManager and the access point from WifiManager, compares them with the values stored
 * by the previous call, sets networkChanged, then stores the new values. The first call only
 * records a baseline, so isNetworkChanged() stays false until a second call, and the getters only
 * return what the last update stored.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetWorkUtil{
    public static String TAG = "NetWorkUtil";

    //=========================================================================
    // network info
    //=========================================================================
    private static volatile int netType = -1;

    /**
     * Together with netType (-1 when no active network), this holds the state seen by the last
     * update; both are compared first to detect a change.
     */
    private static volatile NetworkInfo.State netState = NetworkInfo.State.UNKNOWN;
    private static volatile String ssid = null;
    private static volatile String bssid = null;
    private static volatile boolean wifiConnected = false;
    private static volatile boolean connected = false;
    
    /**
     * It is package-visible, so other classes in this package can read or reset it directly. Each
     * update after the first overwrites it.
     */
    static volatile boolean networkChanged = false;

    //=========================================================================
    // private static data
    //=========================================================================
    private static boolean firstRun = true;

    //=========================================================================
    // methods
    //=========================================================================

    /**
     * update network information.
     * 
     * Stores the current network state, type, ssid and bssid and records
     * whether the network changed since the previous call.
     */
    public static void updateNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi.getConnectionInfo();

        String apMac = wifiInfo.getBSSID();
        String apSSID = wifiInfo.getSSID();
        
        NetworkInfo.State currentNetState = NetworkInfo.State.UNKNOWN;
        // These defaults stay when there is no available active network. Going from connected
        // Wi-Fi to no network therefore differs in both state and type and counts as a change.
        int currentNetType = -1;

        // wifi is disabled
        if (!wifi.isWifiEnabled()) {
            // Disabled Wi-Fi clears the flag, but an available Wi-Fi active network below sets it
            // again from the network type.
            wifiConnected = false;
        }
 
        if (networkInfo != null && networkInfo.isAvailable()) {
            currentNetState = networkInfo.getState();
            currentNetType = networkInfo.getType();

            wifiConnected = currentNetType == ConnectivityManager.TYPE_WIFI;
            connected = networkInfo.isConnected();
        } else {
            connected = false;
        }
        
        // The first call has nothing to compare with, so it stores the baseline and returns,
        // leaving networkChanged false.
        if (firstRun) {
            netState = currentNetState;
            netType = currentNetType;
            
            bssid = apMac;
            ssid = apSSID;
            
            firstRun = false;
            return;
        }
        
        // Example: a previous CONNECTED Wi-Fi reading followed by a DISCONNECTED Wi-Fi reading
        // differs in state, so it counts as a change even though the type matches.
        if (!(currentNetState.equals(netState)) || currentNetType != netType) {            
            networkChanged = true;
        } else {
            switch (currentNetType) {
                case ConnectivityManager.TYPE_WIFI:
                    // Same state and type on Wi-Fi still counts as a change when the access point
                    // differs, e.g. moving to another BSSID under the same SSID. The BSSID is
                    // compared ignoring case and the SSID exactly.
                    if (!apMac.equalsIgnoreCase(bssid) || !apSSID.equals(ssid)) {
                        networkChanged = true;
                        break;
                    }
                    
                    networkChanged = false;
                    break;
                // A mobile network with unchanged state and type counts as unchanged, since no
                // carrier identity is compared.
                case ConnectivityManager.TYPE_MOBILE:
                    networkChanged = false;
                    break;
                // Any other type, including -1 for no network, is reported as changed on every
                // call even when nothing differs.
                default:
                    networkChanged = true;
                    break;
            }
        }
        // These are stored after the comparison, so the next call compares against this reading.
        netState = currentNetState;
        netType = currentNetType;
        
        bssid = apMac;
        ssid = apSSID;
    }
    
    public static boolean isNetworkChanged(){
    	return networkChanged;
    }
    
    /**
     * Returns false before the first update and whenever no available active network was found.
     */
    public static boolean isConnected(){
    	return connected;
    }
}
