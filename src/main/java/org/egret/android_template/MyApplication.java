/*
 * Runs once per process start and, only when the privacy agreement was accepted earlier, registers
 * the OAID device-identifier library and initializes the TapAd SDK. Registration comes first
 * because the SDK controller's IMEI and OAID callbacks read through that library.
 */
package org.egret.android_template;

import android.app.Application;
import android.util.Log;

import com.github.gzuliyujiang.oaid.DeviceIdentifier;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.TapAdLocation;
import com.tapsdk.tapad.TapAdSdk;

public class MyApplication extends Application {
    private static final String TAG = "MyApplication";
    /**
     * Set to this object in onCreate; null until the framework calls onCreate.
     */
    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Log.d(TAG, "Application onCreate");
        
        // 检查是否之前已同意隐私协议
        if (PrivacyActivity.checkIfAlreadyAgreed(this)) {
            // 注册 OAID 设备标识
            DeviceIdentifier.register(this);
            // 初始化 TapAd SDK
            tapAdInit();
        }
    }

    /**
     * Passes a fixed media ID, name, key and client ID, debug off and shake interaction on, plus a
     * controller the SDK queries for privacy decisions.
     */
    private void tapAdInit() {
        // TapAd SDK 初始化
        TapAdSdk.init(
                this, //Context
                new TapAdConfig.Builder()
                        .withMediaId(1003990) //TapAd 的应用ID
                        .withMediaName("战机") //应用名称
                        .withMediaKey("YOUR_MEDIA_KEY") //TapAd 的密钥
                        .withTapClientId("YOUR_TAP_CLIENT_ID")  //TapTap 的 ClientId
                        .enableDebug(false) //是否开启调试模式
                        .shakeEnabled(true) //是否启用摇一摇
                        .withCustomController(new TapAdCustomController() { //用户自定义隐私控制
                            @Override
                            public boolean alist() {
                                // Every boolean answer in this controller is true, granting Wi-Fi
                                // state, phone state, external writes, Android ID and location
                                // use.
                                return true;
                            }

                            @Override
                            public boolean isCanUseWifiState() {
                                return true;
                            }

                            @Override
                            public TapAdLocation getTapAdLocation() {
                                // A fixed coordinate pair is returned on every call instead of a
                                // device reading.
                                return new TapAdLocation(39.9042, 116.4074, 100.0); // 北京坐标
                            }

                            @Override
                            public String getDevImei() {
                                // Both IDs come from DeviceIdentifier with the application
                                // context, which relies on the register call made in onCreate.
                                return DeviceIdentifier.getIMEI(getApplicationContext());
                            }

                            @Override
                            public String getDevOaid() {
                                return DeviceIdentifier.getOAID(getApplicationContext());
                            }

                            @Override
                            public boolean isCanUsePhoneState() {
                                return true;
                            }

                            @Override
                            public boolean isCanUseWriteExternal() {
                                return true;
                            }

                            @Override
                            public boolean isCanUseAndroidId() {
                                return true;
                            }

                            @Override
                            public boolean isCanUseLocation() {
                                return true;
                            }
                        })
                        .build()
        );
    }

}
