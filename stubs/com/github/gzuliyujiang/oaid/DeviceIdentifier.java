// Stand-in for the OAID library's DeviceIdentifier: IMEI through the plain TelephonyManager,
// OAID always "" (the vendors' OAID services are device services, not present here).
package com.github.gzuliyujiang.oaid;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public class DeviceIdentifier {
    private static Application application;

    public static void register(Application app) {
        application = app;
    }

    public static String getIMEI(Context context) {
        String imei = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imei = tm.getImei();
            } else {
                imei = tm.getDeviceId();
            }
        } catch (Exception e) {
            // 无权限（或 Android 10 起不再提供）
        }
        return imei == null ? "" : imei;
    }

    public static String getOAID(Context context) {
        return "";
    }
}
