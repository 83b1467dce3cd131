/*
 * Starts installing a downloaded APK for an ad. It either uses a system PackageInstaller session
 * or falls back to a headless InstallFragment or a translucent stub Activity. tryInstall is the
 * entry point: it debounces calls through the shared static lastLaunchTime, picks an application
 * Context, and drops the session path when remote config turns it off, the platform lacks support,
 * or a MIUI device reports its optimization flag on. startInstall checks the unknown-sources
 * permission and hands session creation to MainThreadExecutor, posting back to fallbackToActivity
 * when creation fails. Failures to create a session or open a container are reported through
 * AdEventReporter.
 */
package com.tapsdk.tapad.internal.install;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapsdk.tapad.AdEventReporter;
import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.AppContextHolder;
import com.tapsdk.tapad.ExperimentRouter;
import com.tapsdk.tapad.MainThreadExecutor;
import com.tapsdk.tapad.MonitorReporter;
import com.tapsdk.tapad.PackageChecker;
import com.tapsdk.tapad.RemoteConfig;
import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 有关安装流程的辅助方法，负责安装应用
 */
public final class InstallController {
    /**
     * 安装完成的回调
     */
    public interface InstallCallback {
        /**
         * @param successful {@code true} 表示安装成功
         */
        void onInstallResult(boolean successful);
    }

    /**
     * Shared by all controllers: holds the elapsedRealtime of the last accepted tryInstall, or -1
     * before the first. Calls within 500 ms of it are dropped without any callback.
     */
    public static volatile long lastLaunchTime = -1;
    public final File apkFile;
    public final AdInfo adInfo;
    public final Context context;
    /**
     * Held weakly so the controller does not keep the Activity from being collected. It is null
     * when the controller is built from a Context, which rules out the fragment fallback.
     */
    public final WeakReference<Activity> activityRef;
    /** 广告载体类型（用于埋点事实统计） */
    public final AdType adType;
    /** 埋点来源标识（用于区分 video_page/notification 等场景） */
    public final String source;

    /**
     * 创建安装控制器.
     *
     * @param activity  来源 Activity（弱引用）
     * @param apkFile   APK 文件
     * @param adInfo    广告信息（可为 null）
     * @param adType    广告类型（埋点事实统计，可为 null → 默认 InterstitialAd）
     * @param source    埋点来源标识（可为 null → 默认 "video_page"）
     */
    public InstallController(@NonNull final Activity activity, @NonNull final File apkFile,
                             @Nullable final AdInfo adInfo, @Nullable AdType adType, String source) {
        // This constructor leaves context null, so code that needs a Context uses AppContextHolder
        // or the Activity's application Context instead.
        this.activityRef = new WeakReference<>(activity);
        this.apkFile = apkFile;
        this.adInfo = adInfo;
        this.context = null;
        this.adType = (adType != null) ? adType : AdType.InterstitialAd;
        this.source = (source != null) ? source : "video_page";
    }

    /**
     * 创建安装控制器.
     *
     * @param context 来源 Context
     * @param apkFile APK 文件
     * @param adInfo  广告信息（可为 null）
     */
    public InstallController(@NonNull Context context, @NonNull final File apkFile,
                             @Nullable final AdInfo adInfo) {
        // With no Activity, fallbackToActivity always takes the Intent route with
        // FLAG_ACTIVITY_NEW_TASK. The source is fixed to notification and the type to
        // InterstitialAd.
        this.activityRef = null;
        this.apkFile = apkFile;
        this.adInfo = adInfo;
        this.context = context;
        this.adType = AdType.InterstitialAd;
        this.source = "notification";
    }

    /**
     * Reads persist.sys.miui_optimization through reflection on the hidden
     * android.os.SystemProperties.getBoolean. Any failure, such as the class or method not being
     * reachable, returns defaultValue unchanged.
     */
    @SuppressLint("PrivateApi")
    public static boolean readMiuiOptimizationFlag(boolean defaultValue) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method getBoolean = systemProperties.getDeclaredMethod("getBoolean", String.class, boolean.class);
            return (boolean) getBoolean.invoke(null, "persist.sys.miui_optimization", defaultValue);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    public void tryInstall(final InstallController.InstallCallback callback) {
        // Example: an accepted call at 10,000 ms stores that time. A call at 10,300 ms (300 is not
        // above 500) does nothing, not even the callback, while one at 10,600 ms passes. The
        // timestamp is stored before any work, so a call that later fails still blocks repeats for
        // 500 ms.
        if (lastLaunchTime == -1 || ((SystemClock.elapsedRealtime() - lastLaunchTime) > 500)) {
            lastLaunchTime = SystemClock.elapsedRealtime();

            // 优先使用 AppContextHolder 获取 Application 级 Context
            Context targetContext = null;
            // Context precedence: the global AppContextHolder first, then the constructor Context,
            // then the live Activity, each reduced to its application Context. It stays null only
            // when none is available, and that sends the request to fallbackToActivity with a null
            // Context.
            if (AppContextHolder.context != null) {
                targetContext = AppContextHolder.context.getApplicationContext();
            } else if (context != null) {
                targetContext = context.getApplicationContext();
            } else if (activityRef != null && activityRef.get() != null) {
                targetContext = activityRef.get().getApplicationContext();
            }

            // 使用 PackageInstaller 模式
            boolean usePackageInstaller = RemoteConfig
                    .get("package_installer_install_switch", Integer.class, 1) == 1
                    && PackageInstallerHelper.isSupported();

            // 规避 MIUI 优化开启导致的兼容性问题
            if (usePackageInstaller) {
                String manufacturer = Build.MANUFACTURER;
                // MIUI is detected by manufacturer name, case-insensitive, or else by a non-empty
                // ro.miui.ui.version.name read reflectively. A failed read leaves the name empty
                // and counts as not MIUI.
                boolean isMiui = "Xiaomi".equalsIgnoreCase(manufacturer) || "Redmi".equalsIgnoreCase(manufacturer);
                if (!isMiui) {
                    String miuiVersionName = "";
                    try {
                        miuiVersionName = (String) Class.forName("android.os.SystemProperties")
                                .getMethod("get", String.class, String.class)
                                .invoke(null, "ro.miui.ui.version.name", "");
                    } catch (Exception ignored) {
                    }
                    isMiui = !TextUtils.isEmpty(miuiVersionName);
                }
                if (isMiui) {
                    String miuiCts = "";
                    try {
                        miuiCts = (String) Class.forName("android.os.SystemProperties")
                                .getMethod("get", String.class, String.class)
                                .invoke(null, "ro.miui.cts", "");
                    } catch (Exception ignored) {
                    }
                    // The default passed in is true unless ro.miui.cts equals "1". So when the
                    // optimization property can't be read, the session path is dropped on ordinary
                    // MIUI builds and kept on those with ro.miui.cts set to 1.
                    if (readMiuiOptimizationFlag(!"1".equals(miuiCts))) {
                        usePackageInstaller = false;
                    }
                }
            }

            // All four conditions are needed for the session path because createSession receives
            // adInfo and apkFile. If any one is missing, the request goes to the fragment or
            // Activity fallback instead.
            if (usePackageInstaller && targetContext != null && adInfo != null && apkFile != null) {
                startInstall(targetContext, callback);
            } else {
                fallbackToActivity(targetContext, callback);
            }
        }
    }

    // ===== PackageInstaller 安装模式 =====

    /**
     * 使用 PackageInstaller 进行安装.
     */
    public void startInstall(Context context, InstallCallback callback) {
        // 检查"允许安装未知来源"权限
        if (!PackageInstallerHelper.isUnknownSourcesAllowed(context)) {
            // 跳转权限设置页
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android O and later the user is sent to this app's unknown-sources settings
                // page, and the method returns without installing or calling the callback. Nothing
                // here resumes the install afterwards. Only when that page can't be opened does it
                // fall back.
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + context.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {
                    TapADLogger.e("InstallController: Failed to open permission settings: " + e.getMessage());
                    fallbackToActivity(context, callback);
                }
            } else {
                // Before O there is no per-app settings page, so the fallback installer is used
                // directly.
                fallbackToActivity(context, callback);
            }
            return;
        }

        // 在后台线程创建会话
        MainThreadExecutor.execute(() -> {
            // The start event is sent before the session is created, so it is reported even when
            // creation fails.
            try {
                // 上报安装开始
                reportInstallStart();

                PackageInstallerHelper.SessionResult result =
                        PackageInstallerHelper.createSession(context, apkFile, adInfo, adType, callback, source);
                // A failed session is reported with its own error code and message under the
                // reason pkg_session_create_fail. The fallback is then posted through
                // MainThreadExecutor.post rather than run in place.
                if (!result.success) {
                    AdEventReporter.report(adInfo, adType, result.errorCode,
                            result.errorMessage, "pkg_session_create_fail", null, null, false,
                            "install_controller");
                    // 降级到 TranslucentActivity
                    MainThreadExecutor.post(() -> fallbackToActivity(context, callback));
                }
            } catch (Throwable e) {
                // Throwable, not only Exception, is caught, so errors during session setup also
                // end in the fallback, reported with ref package_installer.
                TapADLogger.e("InstallController: PackageInstaller exception: " + e.getMessage());
                reportOpenContainerFailure("package_installer", e);
                MainThreadExecutor.post(() -> fallbackToActivity(context, callback));
            }
        });
    }

    // ===== 降级方案 =====

    /**
     * 降级方案：使用 TranslucentActivity 安装.
     */
    public void fallbackToActivity(
            @Nullable Context context, final InstallController.InstallCallback callback ) {
        // The headless fragment is used only for a live, not destroyed Activity together with a
        // null adInfo; every other case goes to the stub Activity. A fragment failure is logged
        // and reported with ref fragment, and the Activity route is not tried after it.
        if (activityRef != null && activityRef.get() != null && !activityRef.get().isDestroyed() && adInfo == null) {
            try {
                this.showInstallFragment(activityRef.get(), callback);
            } catch (Throwable e) {
                TapADLogger.e("Get Experiment Tap Activity :" + e.getMessage());
                reportOpenContainerFailure("fragment", e);
            }
        } else {
            // 按实验配置尝试中间页导航
            try {
                // Experiment navigation runs first with intermediate_page_required=1 and
                // src=install, and only when both a router instance and a Context exist. The stub
                // Activity is launched after it either way.
                if (ExperimentRouter.instance != null && context != null) {
                    HashMap<String, Object> attrs = new HashMap<>();
                    attrs.put("intermediate_page_required", 1);
                    attrs.put("src", "install");
                    ExperimentRouter.instance.handleNavigationIfEligible(context, attrs);
                }
                // A live Activity starts the stub from its own task without FLAG_ACTIVITY_NEW_TASK
                // and returns. Otherwise the Intent needs that flag, because a non-Activity
                // Context starts it.
                if (activityRef != null && activityRef.get() != null && !activityRef.get().isDestroyed()) {
                    Intent openIntent = Stub_Install_or_OpenApp_Translucent_Activity.createIntent(activityRef.get(), apkFile, adInfo, callback, adType);
                    activityRef.get().startActivity(openIntent);
                    return;
                }
                Intent openIntent = Stub_Install_or_OpenApp_Translucent_Activity.createIntent(context, apkFile, adInfo, callback, adType);
                openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // With no Context and no live Activity, nothing is started and the callback is not
                // called here.
                if (context != null) {
                    context.startActivity(openIntent);
                }
            } catch (Throwable e) {
                TapADLogger.e("Get Experiment Tap Activity :" + e.getMessage());
                reportOpenContainerFailure("activity", e);
            }
        }
    }

    /** 发送"安装开始"埋点 */
    public void reportInstallStart() {
        // Without adInfo nothing is reported, neither the monitor URLs nor the event.
        if (adInfo == null) {
            return;
        }
        // 上报服务器-安装开始
        if (adInfo.installStartMonitorUrls != null && !adInfo.installStartMonitorUrls.isEmpty()) {
            MonitorReporter.report(adInfo.installStartMonitorUrls, null, adInfo.getInstallStartMonitorHeaderListWrapper());
        }
        boolean installed = false;
        if (adInfo != null && adInfo.appInfo != null && adInfo.appInfo.packageName != null) {
            Context ctx = null;
            if (AppContextHolder.context != null) {
                ctx = AppContextHolder.context.getApplicationContext();
            } else if (context != null) {
                ctx = context.getApplicationContext();
            } else if (activityRef != null && activityRef.get() != null) {
                ctx = activityRef.get().getApplicationContext();
            }
            if (ctx != null) {
                // The event also says whether the ad's package is already installed. This stays
                // false when no Context or package name is available.
                installed = PackageChecker.isPackageInstalled(ctx, adInfo.appInfo.packageName);
            }
        }
        // With no file the path is "unknown" and the size is 0.
        String apkPath = (apkFile != null) ? apkFile.getAbsolutePath() : "unknown";
        long apkSize = (apkFile != null) ? apkFile.length() : 0;
        AdEventReporter.report(adInfo, adType, apkPath, apkSize,
                source, installed);
    }



    /**
     * Reuses the fragment found under the tag InstallFragment, so repeated installs on one
     * Activity share it and its 1000 ms debounce. On N and later commitNowAllowingStateLoss
     * attaches it synchronously, while earlier versions commit asynchronously. The
     * AllowingStateLoss variants keep the commit from throwing once the Activity state has been
     * saved.
     */
    public void showInstallFragment(Activity activity, final InstallController.InstallCallback callback) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        final String fragmentTag = "InstallFragment";

        InstallFragment fragment = (InstallFragment) fragmentManager.findFragmentByTag(fragmentTag);
        if (fragment == null) {
            fragment = new InstallFragment();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fragmentManager.beginTransaction().add(fragment, fragmentTag).commitNowAllowingStateLoss();
            } else {
                fragmentManager.beginTransaction().add(fragment, fragmentTag).commitAllowingStateLoss();
            }
        }
        // adType is set on every call, also on a reused fragment, so the fragment's reports carry
        // this controller's type.
        fragment.adType = (this.adType != null) ? this.adType : AdType.InterstitialAd;
        fragment.scheduleInstall(adInfo, callback, apkFile);
    }

    /**
     * 上报容器启动失败事件.
     */
    public void reportOpenContainerFailure(String ref, Throwable e) {
        // The report's message is a JSON object holding the exception message and the ref naming
        // the failed container, e.g. {"exception":"boom","ref":"activity"}. If building it throws,
        // the message is open_container_fail. The error code is always 0.
        String extraInfo = null;
        if (adInfo != null) {
            long spaceId = adInfo.spaceId;
            int sampleRatioInstall = adInfo.sampleRatioInstall;
        }
        try {
            JSONObject extraData = new JSONObject();
            extraData.put("exception", e.getMessage());
            extraData.put("ref", ref);
            extraInfo = extraData.toString();
        } catch (Throwable ignore) {}
        AdEventReporter.report(adInfo, adType, 0,
                extraInfo != null ? extraInfo : "open_container_fail",
                "open_container_fail", null, null, false, "install_controller");
    }
}
