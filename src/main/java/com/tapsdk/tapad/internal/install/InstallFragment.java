/*
 * Headless fragment that launches the system package installer with an ACTION_INSTALL_PACKAGE
 * Intent and turns the outcome into one InstallCallback result. scheduleInstall debounces requests
 * and posts installApk to a Handler. installApk builds a content or file Uri, starts the installer
 * for a result and keeps the callback in a field. Whichever of installApk, onActivityResult or
 * onStop completes first calls the callback and clears the field, so a stored callback fires at
 * most once.
 */
package com.tapsdk.tapad.internal.install;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import androidx.core.content.FileProvider;

import com.tapsdk.tapad.AdEventReporter;
import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.MonitorReporter;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

public final class InstallFragment extends Fragment {
    /**
     * Request code matched in onActivityResult; a result with any other code is reported as
     * failure.
     */
    private static final int REQUEST_CODE_INSTALL = 1;
    /**
     * Holds the elapsedRealtime of the last accepted scheduleInstall for this fragment instance,
     * or -1 before the first.
     */
    public volatile long lastRequestTime = -1;
    public InstallController.InstallCallback callback;
    /** 广告载体类型（用于埋点事实统计），由 InstallController 注入 */
    public AdType adType = AdType.InterstitialAd;

    public InstallFragment() {
        super();
    }

    public void scheduleInstall(final AdInfo adInfo, final InstallController.InstallCallback callback, final File apkFile) {
        // Requests within 1000 ms of the last accepted one are dropped without a callback:
        // accepted at 5,000 ms, ignored at 5,800 ms, accepted at 6,100 ms. The no-argument Handler
        // binds to the calling thread's Looper, so installApk runs later on that thread.
        if (lastRequestTime == -1 || ((SystemClock.elapsedRealtime() - lastRequestTime) > 1000)) {
            lastRequestTime = SystemClock.elapsedRealtime();
            new Handler().post(() -> {
                installApk(adInfo, callback, apkFile);
            });
        }
    }

    private void installApk(final AdInfo adInfo, final InstallController.InstallCallback callback, final File apkFile) {
        String packageName = "";
        if (adInfo != null) {
            if (adInfo.appInfo != null) {
                packageName = adInfo.appInfo.packageName;
            }
        }
        if (adInfo != null) {
            if (adInfo.installStartMonitorUrls != null && adInfo.installStartMonitorUrls.size() > 0) {
                MonitorReporter.report(adInfo.installStartMonitorUrls, null, adInfo.getInstallStartMonitorHeaderListWrapper());
            }
        }

        this.callback = callback;
        boolean installerStarted = false;
        if (apkFile != null && apkFile.exists()) {
            Uri uri = null;
            // The Context is read only on N and later, the only branch that uses it.
            Context ctx = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getContext() : null;
            if (adInfo != null) {
                adInfo.spaceId.longValue();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (ctx != null) {
                    try {
                        uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".com.tds.ad.fileprovider",
                                apkFile);
                    } catch (Throwable ex) {
                        String errorMsg = ex.getMessage();
                        AdEventReporter.report(adInfo, adType,
                                1,
                                errorMsg != null ? errorMsg : "uri_invalid",
                                "uri_invalid",
                                null, null, false, "install_fragment");
                    }
                }
            } else {
                try {
                    uri = Uri.fromFile(apkFile);
                } catch (Throwable ex) {
                    String errorMsg = ex.getMessage();
                    AdEventReporter.report(adInfo, adType,
                            1,
                            errorMsg != null ? errorMsg : "uri_invalid",
                            "uri_invalid",
                            null, null, false, "install_fragment");
                }
            }

            // Without a Uri nothing is launched, and the callback gets false below.
            if (uri != null) {
                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                int flags = Intent.FLAG_ACTIVITY_NEW_TASK;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The read grant lets the installer open the content Uri.
                    flags |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
                }

                intent.setFlags(flags);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                try {
                    // installerStarted is set only after startActivityForResult returns. A launch
                    // that throws leaves it false, and the callback then gets false.
                    startActivityForResult(intent, REQUEST_CODE_INSTALL);
                    installerStarted = true;
                } catch (Throwable ex) {
                    String errorMsg = ex.getMessage();
                    AdEventReporter.report(adInfo, adType,
                            2,
                            errorMsg != null ? errorMsg : "installer_start_exception",
                            "installer_start_exception",
                            null, null, false, "install_fragment");
                }
            }
        }
        // No installer was started, so the install failed and onStop must not report it.
        if (!installerStarted && this.callback != null) {
            this.callback.onInstallResult(false);
            this.callback = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for REQUEST_CODE_INSTALL counts as success, whatever resultCode is.
        if (requestCode == REQUEST_CODE_INSTALL) {
            if (callback != null) {
                callback.onInstallResult(true);
                callback = null;
            }
        } else {
            if (callback != null) {
                callback.onInstallResult(false);
                callback = null;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A callback still pending when the fragment stops is completed with true.
        if (callback != null) {
            callback.onInstallResult(true);
            callback = null;
        }
    }
}
