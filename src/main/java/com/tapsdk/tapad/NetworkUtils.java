/*
 * Maps the active network to a numeric string code, using the legacy NetworkInfo type and subtype.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public final class NetworkUtils {

    /**
     * 网络类型: 0=NONE, 1=其他移动网络, 2=WIFI, 3=3G, 4=4G, 5=5G
     */
    public static String getNetworkType(Context context) {
        // context must not be null; the active network is read once per call.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            // No active network, or one that is not connected, gives "0".
            return "0";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "2";
        }
        // Connected networks that are neither WiFi nor mobile, such as TYPE_ETHERNET, give "1".
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "1";
        }
        // For mobile networks the subtype decides. The listed 3G subtypes give "3", LTE and IWLAN
        // give "4", and NR gives "5". Everything else, including 2G and unknown subtypes, falls
        // back to "1"; for example, NETWORK_TYPE_HSPAP gives "3" and NETWORK_TYPE_EDGE gives "1".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5";
            default:
                return "1";
        }
    }
}
