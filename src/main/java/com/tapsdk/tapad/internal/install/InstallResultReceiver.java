/*
 * Receives PackageInstaller status broadcasts, matches each to a session by the session_id extra,
 * and reports the result through monitor URLs, AdEventReporter, observability and the session's
 * callback. Sessions come from InstallSessionRegistry, or from pendingInstalls for sessions the
 * user aborted. A pending abort is rechecked on mainHandler with PackageChecker until the package
 * appears or the retry delays run out. A later final status for that session goes through
 * removePending, which cancels the queued retry so it can't report again.
 */
package com.tapsdk.tapad.internal.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.AdEventReporter;
import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.ErrorLogger;
import com.tapsdk.tapad.MonitorReporter;
import com.tapsdk.tapad.ObservabilityManager;
import com.tapsdk.tapad.PackageChecker;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 系统级安装结果广播接收器.
 * <p>
 * 接收 {@code PackageInstaller.EXTRA_STATUS} 回调，将安装结果上报到埋点平台。
 * <p>
 * <b>关键行为：</b>
 * <ul>
 *   <li>{@code STATUS_PENDING_USER_ACTION}: 启动系统确认页面。</li>
 *   <li>{@code STATUS_FAILURE_ABORTED}: 若包尚未安装，则进入观察期并启动延迟重试检查（2s, 5s, 8s），
 *       使用 {@link PackageChecker#isPackageInstalled} 确认最终结果。</li>
 * </ul>
 * <p>
 * 线程模型：{@code onReceive()} 在主线程回调，重试在主线程 Handler 中执行。
 */
public class InstallResultReceiver extends BroadcastReceiver {

    public static volatile boolean registered = false;

    // 延迟重试间隔（毫秒）
    public static final long[] RETRY_DELAYS_MS = {2000, 5000, 8000};

    // 主线程 Handler
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 单例
    public static volatile InstallResultReceiver instance;

    // 等待确认的安装会话（sessionId -> PendingInstall）
    public final ConcurrentHashMap<Integer, PendingInstall> pendingInstalls = new ConcurrentHashMap<>();

    // 延迟重试任务（sessionId -> Runnable）
    public final ConcurrentHashMap<Integer, RetryCheckTask> retryTasks = new ConcurrentHashMap<>();

    // ==================== 单例管理 ====================

    public static InstallResultReceiver getInstance() {
        // Double-checked locking on the volatile field creates at most one instance even when
        // threads race; the outer check skips the lock once it exists.
        if (instance == null) {
            synchronized (InstallResultReceiver.class) {
                if (instance == null) {
                    instance = new InstallResultReceiver();
                }
            }
        }
        return instance;
    }

    // ==================== BroadcastReceiver 实现 ====================

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        // A missing status reads as -999, which matches no case; a missing session_id reads as -1.
        final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        final int sessionId = intent.getIntExtra("session_id", -1);
        final String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

        // 通过 SessionId 查找会话信息
        InstallSessionRegistry.InstallSession session =
                InstallSessionRegistry.getInstance().findSession(sessionId);
        // Aborted sessions are removed from the registry and kept only in pendingInstalls. This
        // second lookup lets a later broadcast for the same id still finish them.
        if (session == null) {
            // 回退：检查是否有等待确认的安装会话
            PendingInstall pending = pendingInstalls.get(sessionId);
            if (pending != null) {
                session = pending.session;
            }
        }

        // For an unknown session the confirmation screen is still shown so the install can go on,
        // but no event is reported.
        if (session == null) {
            // 未知会话：仅在需要用户确认时启动确认 Activity
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirmIntent != null) {
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(confirmIntent);
                    } catch (Exception e) {
                        ErrorLogger.log(e, new StringBuilder("InstallResultReceiver: Failed to start confirmation activity: "));
                    }
                }
            }
            return;
        }

        // Each final status clears pending state and retry, reports, then drops the session from
        // the registry. STATUS_PENDING_USER_ACTION keeps the session registered.
        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                // 安装成功
                removePending(sessionId);
                reportInstallSuccess(session);
                InstallSessionRegistry.getInstance().removeSession(sessionId);
                break;

            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                // 需要用户确认 → 启动确认 Activity
                Intent confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirmIntent != null) {
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(confirmIntent);
                    } catch (Exception e) {
                        ErrorLogger.log(e, new StringBuilder("InstallResultReceiver: Failed to start confirmation activity: "));
                    }
                }
                break;

            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                removePending(sessionId);
                // Each failure status maps to a fixed code and reason, here 104 and pkg_conflict,
                // with a fixed English message.
                reportInstallFailure(session, "Version conflict", 104, "pkg_conflict");
                InstallSessionRegistry.getInstance().removeSession(sessionId);
                break;

            case PackageInstaller.STATUS_FAILURE_INVALID:
                removePending(sessionId);
                reportInstallFailure(session, "Invalid APK", 106, "pkg_invalid");
                InstallSessionRegistry.getInstance().removeSession(sessionId);
                break;

            case PackageInstaller.STATUS_FAILURE_STORAGE:
                removePending(sessionId);
                reportInstallFailure(session, "Insufficient storage", 107, "pkg_storage");
                InstallSessionRegistry.getInstance().removeSession(sessionId);
                break;

            case PackageInstaller.STATUS_FAILURE_ABORTED:
                removePending(sessionId);
                // 用户取消安装：不立即上报失败，先检查包是否已安装，未安装则进入观察期并启动重试
                // 上下文为空时直接上报失败
                Context appCtx = (context != null) ? context.getApplicationContext() : null;
                // Without a Context the package can't be checked, so the cancel is reported at
                // once as 108 / user_cancel. The system message is used when it is non-empty.
                if (appCtx == null) {
                    reportInstallFailure(session,
                            message != null && !message.isEmpty() ? message : "User cancelled",
                            108, "user_cancel");
                } else {
                    // 检查包是否已安装（可能在 ABORTED 回调时已完成）
                    if (PackageChecker.isPackageInstalled(appCtx, session.packageName)) {
                        // The package may already be installed when the abort arrives, and then
                        // the abort counts as success.
                        reportInstallSuccess(session);
                    } else {
                        // 包未安装 → 移除会话并进入观察期，启动重试
                        InstallSessionRegistry.getInstance().removeSession(sessionId);
                        // Timeline: the first check runs 2000 ms after the abort, and each failed
                        // check posts the next one with the next delay. Checks therefore happen at
                        // 2 s, 7 s and 15 s, and a third miss reports failure.
                        pendingInstalls.put(sessionId, new PendingInstall(session,
                                message != null && !message.isEmpty() ? message : "User cancelled"));
                        RetryCheckTask task = new RetryCheckTask(appCtx, sessionId);
                        retryTasks.put(sessionId, task);
                        mainHandler.postDelayed(task, RETRY_DELAYS_MS[0]);
                        // This break skips the removeSession below, which already ran before the
                        // pending entry was stored.
                        break;
                    }
                }
                InstallSessionRegistry.getInstance().removeSession(sessionId);
                break;

            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                removePending(sessionId);
                reportInstallFailure(session, "Installation blocked", 103, "pkg_blocked");
                InstallSessionRegistry.getInstance().removeSession(sessionId);
                break;

            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                removePending(sessionId);
                reportInstallFailure(session, "Device incompatible", 105, "pkg_incompatible");
                InstallSessionRegistry.getInstance().removeSession(sessionId);
                break;

            case PackageInstaller.STATUS_FAILURE:
                removePending(sessionId);
                // message may be null here; reportInstallFailure then uses pkg_failure as the
                // error text.
                reportInstallFailure(session, message, 109, "pkg_failure");
                InstallSessionRegistry.getInstance().removeSession(sessionId);
                break;

            default:
                break;
        }
    }

    // ==================== 内部回调 ====================

    /**
     * 上报安装成功（埋点 + 回调）.
     */
    public static void reportInstallSuccess(InstallSessionRegistry.InstallSession session) {
        // Duration is wall-clock milliseconds since session.startTime, e.g. start 1,000,000 and
        // now 1,012,500 give 12,500. Monitor URLs and the event need adInfo, but observability and
        // the callback run without it. Exceptions from observability and from the callback are
        // swallowed so they can't break the broadcast.
        final String packageName = session.packageName;
        final AdInfo adInfo = session.adInfo;
        final AdType adType = session.adType;
        final long durationMs = System.currentTimeMillis() - session.startTime;
        final boolean reportEnabled = session.reportEnabled;

        // 清理安装锁
        InstallUtils.clearPackage(packageName);
        // 上报服务器-安装成功
        if (adInfo != null && adInfo.installedMonitorUrls != null
                && adInfo.installedMonitorUrls.size() > 0) {
            MonitorReporter.report(adInfo.installedMonitorUrls, null, adInfo.getInstalledMonitorHeaderListWrapper());
        }
        if (adInfo != null) {
            AdEventReporter.report(adInfo, adType, packageName, durationMs,
                    "package_installer", session.source, reportEnabled);
        }
        // URI 埋点上报 - 安装成功（Observability 可观测性）
        try {
            String trackBackId = null;
            if (adInfo != null && adInfo.trackBackData != null) {
                trackBackId = adInfo.trackBackData.trackBackId;
            }
            String trackId = adInfo != null ? adInfo.trackId : null;
            ObservabilityManager.getInstance().trackInstallSuccess(trackBackId, trackId, packageName);
        } catch (Throwable ignored) {}

        if (session.callback != null) {
            try {
                session.callback.onInstallResult(true);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 上报安装失败（埋点 + 回调）.
     */
    public static void reportInstallFailure(InstallSessionRegistry.InstallSession session, String errorMessage, int errorCode, String reason) {
        // Clears the package through InstallUtils before reporting, as success does. Without
        // adInfo, only the callback runs, with false.
        final String packageName = session.packageName;
        final AdInfo adInfo = session.adInfo;
        final AdType adType = session.adType;
        final boolean reportEnabled = session.reportEnabled;

        InstallUtils.clearPackage(packageName);

        if (adInfo != null) {
            // 使用传入的 errorMessage，如果为 null 则使用原因描述
            String finalError = errorMessage;
            if (finalError == null) {
                finalError = reason;
            }
            AdEventReporter.report(adInfo, adType, errorCode,
                    finalError, reason, "package_installer", session.source, reportEnabled, "install_receiver");
        }
        if (session.callback != null) {
            try {
                session.callback.onInstallResult(false);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Drops the pending entry and cancels any retry still queued on mainHandler. It does nothing
     * when the id has neither, so every final status can call it.
     */
    public final void removePending(int sessionId) {
        pendingInstalls.remove(sessionId);
        RetryCheckTask task = retryTasks.remove(sessionId);
        if (task != null) {
            mainHandler.removeCallbacks(task);
        }
    }

    // ==================== 等待确认状态数据类 ====================

    /**
     * 用户取消后的安装会话缓存，等待延迟重试检查.
     */
    public static final class PendingInstall {
        public final InstallSessionRegistry.InstallSession session;

        public final String message;
        public final int code;
        public final String reason;

        public PendingInstall(InstallSessionRegistry.InstallSession session, String message) {
            this.session = session;
            this.message = message;
            // The code and reason are fixed to 108 and user_cancel, the same values as the
            // immediate cancel report. A failure after all retries is therefore reported the same
            // way.
            this.code = 108;
            this.reason = "user_cancel";
        }
    }

    // ==================== 延迟重试检查任务 ====================

    /**
     * 延迟检查任务：在预设时间后检查包是否已安装.
     */
    public final class RetryCheckTask implements Runnable {
        /**
         * An inner class, so it can reach pendingInstalls, retryTasks and mainHandler. The context
         * is the application Context captured at the abort.
         */
        public final Context context;
        public final int sessionId;
        /**
         * Counts failed checks and indexes RETRY_DELAYS_MS for the next delay.
         */
        public int retryCount = 0;

        public RetryCheckTask(Context context, int sessionId) {
            this.context = context;
            this.sessionId = sessionId;
        }

        @Override
        public final void run() {
            final PendingInstall pending = pendingInstalls.get(sessionId);
            // A missing entry means a final status already ran removePending, so the chain stops
            // even if this run was already under way.
            if (pending == null) {
                // 已被其他回调处理，不再重试
                retryTasks.remove(sessionId);
                return;
            }

            final String packageName = pending.session.packageName;
            boolean installed = PackageChecker.isPackageInstalled(context, packageName);

            if (installed) {
                // 包已安装 → 上报成功
                removePending(sessionId);
                reportInstallSuccess(pending.session);
            } else {
                // 包未安装，继续重试
                retryCount++;
                // With three delays, the third failed check makes retryCount 3 and ends in
                // failure; before that, the same task is posted again.
                if (retryCount >= RETRY_DELAYS_MS.length) {
                    // 所有重试均失败 → 上报失败，使用原始错误码和原因
                    removePending(sessionId);
                    reportInstallFailure(pending.session, pending.message, pending.code, pending.reason);
                } else {
                    // 下一轮重试
                    mainHandler.postDelayed(this, RETRY_DELAYS_MS[retryCount]);
                }
            }
        }
    }
}
