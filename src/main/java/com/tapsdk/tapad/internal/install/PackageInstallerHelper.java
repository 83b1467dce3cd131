/*
 * Installs an APK through a PackageInstaller session and reports only whether the commit was
 * handed off. createSession registers InstallResultReceiver on first use, copies the file into a
 * new session, records the session in InstallSessionRegistry and locks the package in
 * InstallUtils. It then commits with a PendingIntent whose broadcast carries the session id back
 * to that receiver. Any exception abandons the session and undoes the registry entry and the lock.
 */
package com.tapsdk.tapad.internal.install;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;

import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 通过 PackageInstaller 会话安装 APK，结果由 InstallResultReceiver 接收
 */
public final class PackageInstallerHelper {
    /**
     * The receiver's filter and the commit intent both use this action, and they must match for
     * results to arrive.
     */
    public static final String ACTION_INSTALL_RESULT = "com.tapsdk.tapad.action.INSTALL_RESULT";

    /**
     * success only means the commit was handed to the system; the install outcome arrives later by
     * broadcast.
     */
    public static final class SessionResult {
        public final boolean success;
        public final int errorCode;
        public final String errorMessage;

        public SessionResult(boolean success, int errorCode, String errorMessage) {
            this.success = success;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }
    }

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Android 8.0 起需要用户授予"安装未知应用"权限，之前不需要
     */
    public static boolean isUnknownSourcesAllowed(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.getPackageManager().canRequestPackageInstalls();
        }
        return true;
    }

    /**
     * 创建会话、写入 APK 并提交；失败时放弃会话并返回错误.
     */
    public static SessionResult createSession(Context context, File apkFile, AdInfo adInfo, AdType adType,
                                              InstallController.InstallCallback callback, String source) {
        // 结果广播接收器只注册一次
        if (!InstallResultReceiver.registered) {
            IntentFilter filter = new IntentFilter(ACTION_INSTALL_RESULT);
            Context appContext = context.getApplicationContext();
            // From TIRAMISU an export flag is required. The result comes through this app's own
            // PendingIntent, so a non-exported receiver still gets it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(InstallResultReceiver.getInstance(), filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(InstallResultReceiver.getInstance(), filter);
            }
            InstallResultReceiver.registered = true;
        }

        // Read before the try so the catch block can clear the lock for this name.
        String packageName = adInfo.appInfo.packageName;
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        // -1 means no session exists yet, so the catch block knows whether there is one to
        // abandon.
        int sessionId = -1;
        try {
            sessionId = packageInstaller.createSession(
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            PackageInstaller.Session session = packageInstaller.openSession(sessionId);
            // Both streams close at the end of this block, before commit, which refuses a session
            // whose streams are still open.
            try (InputStream in = new FileInputStream(apkFile);
                 OutputStream out = session.openWrite("base.apk", 0, apkFile.length())) {
                // Copies in 64 KiB chunks: a 150 KiB file takes reads of 64, 64 and 22 KiB, then
                // read returns -1.
                byte[] buffer = new byte[64 * 1024];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                session.fsync(out);
            }

            // reportEnabled：安装采样比例大于 0 时上报
            InstallSessionRegistry.getInstance().addSession(new InstallSessionRegistry.InstallSession(sessionId,
                    packageName, adInfo, adType, System.currentTimeMillis(), adInfo.sampleRatioInstall > 0,
                    source, callback));
            InstallUtils.lockPackage(packageName);

            // 显式广播；系统要往里填安装状态，31 起须声明 FLAG_MUTABLE
            Intent intent = new Intent(ACTION_INSTALL_RESULT);
            intent.setPackage(context.getPackageName());
            intent.putExtra("session_id", sessionId);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            // The session id doubles as the request code, so concurrent sessions get separate
            // PendingIntents. With one shared code, FLAG_UPDATE_CURRENT would overwrite the extras
            // of an earlier session still waiting.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent, flags);
            session.commit(pendingIntent.getIntentSender());
            // Closing after commit only releases this handle; the committed session continues in
            // the system.
            session.close();
            return new SessionResult(true, 0, null);
        } catch (Exception e) {
            TapADLogger.e("PackageInstallerHelper: Failed to install by session", e);
            // Abandon errors are ignored so that the registry entry and the package lock are still
            // cleared.
            if (sessionId != -1) {
                try {
                    packageInstaller.abandonSession(sessionId);
                } catch (Exception ignored) {
                }
                InstallSessionRegistry.getInstance().removeSession(sessionId);
            }
            InstallUtils.clearPackage(packageName);
            // 101：会话创建、写入或提交失败
            return new SessionResult(false, 101, e.toString());
        }
    }
}
