// Stand-in for the TapAd SDK's reward video ad: showing it runs the callbacks of a video
// watched to the end and rewarded and logs it, not the real SDK (no video is played).
package com.tapsdk.tapad;

import android.app.Activity;
import android.util.Log;

public class TapRewardVideoAd {
    public final AdRequest request;
    private RewardAdInteractionListener listener;

    public interface RewardAdInteractionListener {
        void onAdShow(TapRewardVideoAd ad);

        void onAdClose(TapRewardVideoAd ad);

        void onAdValidShow(TapRewardVideoAd ad);

        void onAdClick(TapRewardVideoAd ad);

        void onVideoError(TapRewardVideoAd ad);

        void onVideoComplete(TapRewardVideoAd ad);

        void onSkippedVideo(TapRewardVideoAd ad);

        void onRewardVerify(TapRewardVideoAd ad, boolean reward, int rewardAmount, String rewardName, int code, String msg);
    }

    public TapRewardVideoAd(AdRequest request) {
        this.request = request;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        Log.d("TapRewardVideoAd", "show reward video ad, spaceId=" + request.spaceId);
        listener.onAdShow(this);
        listener.onAdValidShow(this);
        listener.onVideoComplete(this);
        listener.onRewardVerify(this, true, request.rewardAmount, request.rewardName, 0, "");
        listener.onAdClose(this);
    }
}
