// Stand-in for the TapAd ad service's entry point: hands out TapAdNative loaders,
// not the real SDK (no network requests, no ad server).
package com.tapsdk.tapad;

import android.app.Activity;

public class TapAdManager {
    private static final TapAdManager instance = new TapAdManager();

    public static TapAdManager get() {
        return instance;
    }

    public TapAdNative createAdNative(Activity activity) {
        return new TapAdNative();
    }
}
