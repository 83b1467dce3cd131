/*
 * Connects game script calls from the Egret native runtime to TapAd interstitial and reward-video
 * ads. init creates the ad loader and registers two named interfaces; each call then builds an ad
 * request, loads it and shows it when ready. For reward videos the requested reward name is sent
 * back through the onAdReward interface once the SDK verifies a reward. init must run before the
 * game calls either interface, since the handlers use tapAdNative.
 */
package org.egret.android_template;

import android.app.Activity;
import android.app.Application;
import android.widget.Toast;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapInterstitialAd;
import com.tapsdk.tapad.TapRewardVideoAd;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;

public class TapAd {
    private Activity activity;
    private Application application;
    private EgretNativeAndroid nativeAndroid;

    private static final long INIT_TIMEOUT_MS = 5000L;
    /**
     * Created in init; null before that, so loading an ad earlier would throw
     * NullPointerException.
     */
    private TapAdNative tapAdNative;

      /**
       * Ad space IDs: cpId for interstitials, jlId for reward videos.
       */
      private int cpId = 1001988;
      private int jlId =  1001989;

    public TapAd(EgretNativeAndroid nativeAndroid, Activity activity) {
        this.activity = activity;
        this.application = activity.getApplication();
        this.nativeAndroid = nativeAndroid;

    }

    public void init() {

        tapAdNative = TapAdManager.get().createAdNative(activity);
        setExternalInterfaces();

    }

    private void setExternalInterfaces() {
        nativeAndroid.setExternalInterface("showTapAd", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String adKind) {
                // Only the kind "cp" loads an interstitial; any other string does nothing, and a
                // null string makes the switch throw NullPointerException.
                switch (adKind) {
                    case "cp":
                        showCP();
                        break;
                }
            }
        });

        nativeAndroid.setExternalInterface("showJLTapAd", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String rewardName) {
                // The string from the game becomes the reward name of the request and is later
                // passed back in onAdReward.
                loadJL(rewardName);

            }
        });
    }


    /**
     * 加载插屏广告
     */
    private void showCP() {
        // 创建广告参数
        AdRequest adRequest = new AdRequest.Builder()
                .withSpaceId(cpId)  //广告位 spaceId
                .build();
        // 使用预先创建的 TapAdNative 加载插屏广告
        tapAdNative.loadInterstitialAd(adRequest, new TapAdNative.InterstitialAdListener() {
            @Override
            public void onError(int code, String message) {

            }

            @Override
            public void onInterstitialAdLoad(TapInterstitialAd interstitialAd) {
                // The ad is shown as soon as it loads, on the activity given to the constructor.
                interstitialAd.show(activity);
            }
        });
    }
    /**
     * 加载激励广告
     */
    private void loadJL(String rewardName) {
        // 创建广告参数
        AdRequest adRequest = new AdRequest.Builder()
                .withSpaceId(jlId) //广告位ID
                .withRewardName(rewardName) //奖励名称
                .withRewardAmount(1) //奖励数量
                .build();
        // 使用预先创建的 TapAdNative 加载激励视频
        tapAdNative.loadRewardVideoAd(adRequest, new TapAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {

                // A failed load shows a long toast and sends nothing back to the game, so no
                // reward callback follows.
                Toast.makeText(activity, "获取广告失败，因为第一次启动游戏，重启即可正常", Toast.LENGTH_LONG).show();

            }

            // Display waits for the cache callback rather than onRewardVideoAdLoad; the request
            // asks for a reward amount of 1.
            @Override
            public void onRewardVideoCached(TapRewardVideoAd rewardVideoAd) {
                //广告缓存完成后展示
                showJL(rewardVideoAd, rewardName);
            }

            @Override
            public void onRewardVideoAdLoad(TapRewardVideoAd rewardVideoAd) {
                // 广告加载成功后回调
            }
        });

    }

    private TapRewardVideoAd curRewardVideoAd;
    /**
     * 展示激励广告
     */
    private void showJL(TapRewardVideoAd rewardVideoAd, final String requestRewardName) {
        // Holds the ad currently shown; each new call overwrites it.
        this.curRewardVideoAd = rewardVideoAd;
        // 设置广告交互监听
        this.curRewardVideoAd.setRewardAdInteractionListener(new TapRewardVideoAd.RewardAdInteractionListener() {
            @Override
            public void onAdShow(TapRewardVideoAd ad) {

            }

            @Override
            public void onAdClose(TapRewardVideoAd ad) {

            }

            @Override
            public void onAdValidShow(TapRewardVideoAd ad) {

            }

            @Override
            public void onAdClick(TapRewardVideoAd ad) {

            }

            @Override
            public void onVideoError(TapRewardVideoAd ad) {

            }

            @Override
            public void onVideoComplete(TapRewardVideoAd ad) {

            }

            @Override
            public void onSkippedVideo(TapRewardVideoAd ad) {

            }

            @Override
            public void onRewardVerify(TapRewardVideoAd ad, boolean reward, int rewardAmount, String rewardName, int code, String msg) {
                // 通知游戏端发放奖励
                if (reward) {
                    // This sends the name that this ad was requested with, not the rewardName from
                    // this callback, and only when reward is true.
                    nativeAndroid.callExternalInterface("onAdReward", requestRewardName);
                }

            }
        });

        // The listener is set before showing so the reward callback is registered when playback
        // starts.
        this.curRewardVideoAd.showRewardVideoAd(activity);
    }


}
