/*
 * init stores the application context and the config, then creates LifecycleEnvTracker if it does
 * not exist yet and registers it with the given context.
 */
package com.tapsdk.tapad;

import android.content.Context;

public class TapAdSdk {
    // init 时保存的配置；为 null 表示本进程未初始化
    public static volatile TapAdConfig config;

    public static void init(Context context, TapAdConfig tapAdConfig) {
        // Storing the application context keeps the holder from holding on to the Activity that
        // was passed in.
        AppContextHolder.context = context.getApplicationContext();
        config = tapAdConfig;
        // Calling init again reuses the existing tracker but calls register on it again.
        if (LifecycleEnvTracker.INSTANCE == null) {
            LifecycleEnvTracker.INSTANCE = new LifecycleEnvTracker();
        }
        LifecycleEnvTracker.INSTANCE.register(context);
    }
}
