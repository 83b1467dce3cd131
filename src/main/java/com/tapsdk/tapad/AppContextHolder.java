/*
 * Process-wide holder for a Context. It is volatile, so a value set on one thread is seen on
 * others.
 */
package com.tapsdk.tapad;

import android.content.Context;

public class AppContextHolder {
    // 由 TapAdSdk.init 设置为 Application Context
    public static volatile Context context;
}
