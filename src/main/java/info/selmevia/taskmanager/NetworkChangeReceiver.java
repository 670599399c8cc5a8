/*
 * Recomputes the current connection description whenever a registered broadcast arrives, and
 * stores it in static fields of CheckOsIntentService: IP address, network name and network type.
 * updateNetworkInfo is public and static, so it can also be called directly with any Context.
 * Mobile networks give the operator name and a generation label taken from the subtype, Wi-Fi
 * gives the SSID without quotes, Ethernet gives the lan string, and any other type gives the
 * unknown string. After updating the fields it calls CheckOsIntentService.checkCapability and
 * ignores its failures.
 */
package info.selmevia.taskmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        updateNetworkInfo(context);
    }

    public static void updateNetworkInfo(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which takes the else branch that clears the IP
        // address.
        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info != null) {
            // Refreshed for any active network, even one that is not connected yet.
            CheckOsIntentService.ipAddress = Util.getIPAddress(true);

            int networkType = info.getType();
            int networkSubType = info.getSubtype();
            if (networkType == ConnectivityManager.TYPE_MOBILE) {
                // On mobile without an available, connected network, the name and type fields keep
                // their previous values.
                if (info.isAvailable() && info.isConnected()) {
                    try {
                        CheckOsIntentService.networkName = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
                    } catch (Exception e) {
                        CheckOsIntentService.networkName = context.getString(R.string.network_type_mobile);
                        e.printStackTrace();
                    }

                    CheckOsIntentService.networkType = context.getString(R.string.network_type_mobile);

                    // Maps the subtype to a generation label; for example NETWORK_TYPE_LTE gives
                    // "4g". Any subtype not listed, including newer ones, gives the unknown
                    // string.
                    switch (networkSubType) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            CheckOsIntentService.networkType = "2g";
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            CheckOsIntentService.networkType = "3g";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            CheckOsIntentService.networkType = "4g";
                            break;
                        default:
                            CheckOsIntentService.networkType = context.getString(R.string.unknown);
                            break;
                    }
                }
            } else if (networkType == ConnectivityManager.TYPE_WIFI) {
                if (info.isAvailable() && info.isConnected()) {
                    try {
                        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                        CheckOsIntentService.networkName = wifiInfo.getSSID();
                        // Android returns a UTF-8 SSID wrapped in double quotes, so "\"HomeNet\""
                        // becomes HomeNet; an unquoted SSID is kept as it is.
                        if (CheckOsIntentService.networkName.startsWith("\"") && CheckOsIntentService.networkName.endsWith("\""))
                            CheckOsIntentService.networkName = CheckOsIntentService.networkName.substring(1, (CheckOsIntentService.networkName.length() - 1));
                    } catch (Exception e) {
                        CheckOsIntentService.networkName = context.getString(R.string.network_type_wifi);
                        e.printStackTrace();
                    }
                }

                // Unlike the mobile branch, the type is set to Wi-Fi even when the network is not
                // connected.
                CheckOsIntentService.networkType = context.getString(R.string.network_type_wifi);
            } else if (networkType == ConnectivityManager.TYPE_ETHERNET) {
                CheckOsIntentService.networkName = context.getString(R.string.lan);
                CheckOsIntentService.networkType = context.getString(R.string.lan);
            } else {
                setUnknownNetwork(context);
            }

            try {
                // Runs after all fields are updated so it sees the new values; any exception it
                // throws is dropped.
                CheckOsIntentService.checkCapability(context);
            } catch (Exception e) {
            }
        } else {
            CheckOsIntentService.ipAddress = "";
            setUnknownNetwork(context);
        }
    }

    /**
     * Used both for unrecognized network types and when there is no active network.
     */
    private static void setUnknownNetwork(Context context) {
        CheckOsIntentService.networkName = context.getString(R.string.unknown);
        CheckOsIntentService.networkType = context.getString(R.string.unknown);
    }
}
