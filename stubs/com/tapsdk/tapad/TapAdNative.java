// Stand-in for the TapAd ad loader: a load fails when TapAdSdk.init did not run in this
// process, otherwise the ad for the request is handed over at once; not the real SDK.
package com.tapsdk.tapad;

public class TapAdNative {
    private static final int ERROR_NOT_INITIALIZED = -1;
    private static final String MESSAGE_NOT_INITIALIZED = "TapAdSdk not initialized";

    public interface InterstitialAdListener {
        void onError(int code, String message);

        void onInterstitialAdLoad(TapInterstitialAd interstitialAd);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoCached(TapRewardVideoAd rewardVideoAd);

        void onRewardVideoAdLoad(TapRewardVideoAd rewardVideoAd);
    }

    public void loadInterstitialAd(AdRequest request, InterstitialAdListener listener) {
        if (TapAdSdk.config == null) {
            listener.onError(ERROR_NOT_INITIALIZED, MESSAGE_NOT_INITIALIZED);
            return;
        }
        listener.onInterstitialAdLoad(new TapInterstitialAd(request));
    }

    public void loadRewardVideoAd(AdRequest request, RewardVideoAdListener listener) {
        if (TapAdSdk.config == null) {
            listener.onError(ERROR_NOT_INITIALIZED, MESSAGE_NOT_INITIALIZED);
            return;
        }
        TapRewardVideoAd ad = new TapRewardVideoAd(request);
        listener.onRewardVideoAdLoad(ad);
        listener.onRewardVideoCached(ad);
    }
}
