/*
 * Install path that needs an Activity. createIntent packs the ad and callback into an
 * InstallBinder inside a Bundle, and the APK path and AdType as strings. onCreate unpacks them and
 * hands them to InstallController's InstallFragment. When the ad names a package, the caller's
 * callback goes to InstallPendingRegistry and the fragment result only closes this activity;
 * otherwise the fragment result is passed straight to the callback before finishing.
 */
package com.tapsdk.tapad.stub.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.internal.install.InstallBinder;
import com.tapsdk.tapad.internal.install.InstallController;
import com.tapsdk.tapad.internal.install.InstallPendingRegistry;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

/**
 * 透明中转页：通过 InstallFragment 拉起系统安装器，安装器返回后关闭.
 */
public class Stub_Install_or_OpenApp_Translucent_Activity extends Activity {
    private static final String EXTRA_BINDER_BUNDLE = "install_binder_bundle";
    private static final String KEY_BINDER = "install_binder";
    private static final String EXTRA_APK_PATH = "apk_path";
    private static final String EXTRA_AD_TYPE = "ad_type";

    /**
     * context 为 null 时只构建 Intent，不指定组件（调用方不会启动它）.
     */
    public static Intent createIntent(Context context, File apkFile, AdInfo adInfo,
                                      InstallController.InstallCallback callback, AdType adType) {
        Intent intent = new Intent();
        if (context != null) {
            intent.setClass(context, Stub_Install_or_OpenApp_Translucent_Activity.class);
        }
        // 广告与回调是对象引用，放进 Binder 在进程内传递
        Bundle bundle = new Bundle();
        bundle.putBinder(KEY_BINDER, new InstallBinder(adInfo, callback));
        intent.putExtra(EXTRA_BINDER_BUNDLE, bundle);
        // A null file becomes a null path extra, which onCreate turns back into a null File.
        intent.putExtra(EXTRA_APK_PATH, apkFile != null ? apkFile.getAbsolutePath() : null);
        // Stored by enum name and restored with valueOf, so both sides must use the same AdType
        // constants.
        intent.putExtra(EXTRA_AD_TYPE, adType.name());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The cast relies on receiving the same in-process InstallBinder object that createIntent
        // put in.
        InstallBinder binder = (InstallBinder) intent.getBundleExtra(EXTRA_BINDER_BUNDLE).getBinder(KEY_BINDER);
        final AdInfo adInfo = binder.adInfo;
        final InstallController.InstallCallback callback = binder.callback;
        String apkPath = intent.getStringExtra(EXTRA_APK_PATH);
        File apkFile = apkPath != null ? new File(apkPath) : null;
        AdType adType = AdType.valueOf(intent.getStringExtra(EXTRA_AD_TYPE));

        // Null when adInfo or its appInfo is missing; that case, like an empty name, takes the
        // else branch.
        String pkgName = adInfo != null && adInfo.appInfo != null ? adInfo.appInfo.packageName : null;
        InstallController.InstallCallback fragmentCallback;
        if (!TextUtils.isEmpty(pkgName)) {
            // 有包名：结果由包安装广播或 LifecycleEnvTracker 的重试检测判定后回调
            InstallPendingRegistry.getInstance().register(pkgName, adInfo, apkPath,
                    callback != null ? callback::onInstallResult : null);
            // The fragment's own success flag is ignored here; it only closes the activity.
            fragmentCallback = successful -> finish();
        } else {
            fragmentCallback = successful -> {
                if (callback != null) {
                    callback.onInstallResult(successful);
                }
                finish();
            };
        }

        // 与 InstallController 的降级路径共用 InstallFragment
        new InstallController(this, apkFile, adInfo, adType, null).showInstallFragment(this, fragmentCallback);
    }
}
