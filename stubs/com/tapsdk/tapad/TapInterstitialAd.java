// Stand-in for the TapAd SDK's interstitial ad: showing it only logs and records it,
// not the real SDK (nothing is drawn).
package com.tapsdk.tapad;

import android.app.Activity;
import android.util.Log;

public class TapInterstitialAd {
    private static final String TAG = "TapInterstitialAd";

    public final AdRequest request;
    public boolean shown;

    public TapInterstitialAd(AdRequest request) {
        this.request = request;
    }

    public void show(Activity activity) {
        shown = true;
        Log.d(TAG, "show interstitial ad, spaceId=" + request.spaceId);
    }
}
