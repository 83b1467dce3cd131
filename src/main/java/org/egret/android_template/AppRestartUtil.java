/*
 * Restarts the running app by ending its own process, optionally with a relaunch queued first.
 * restartApp tries an alarm-scheduled relaunch, then a direct launch, then a bare kill, moving on
 * only when a step throws; restartToActivity schedules one given activity with no fallback.
 */
package org.egret.android_template;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * 应用重启工具类
 * 提供当前应用完全重启的功能
 */
public class AppRestartUtil {
    
    /**
     * 重启当前应用
     * 依次尝试 PendingIntent 方式、直接启动方式，最后仅杀死进程
     * @param context 上下文
     */
    public static void restartApp(Context context) {
        // If no launch intent exists, restartWithPendingIntent returns normally, so no fallback
        // runs and the process stays alive.
        try {
            restartWithPendingIntent(context);
        } catch (Exception e) {
            try {
                restartWithLaunchIntent(context);
            } catch (Exception e1) {
                restartByKillProcess(context);
            }
        }
    }

    /**
     * 使用 AlarmManager 延迟启动应用后杀死当前进程
     * 获取不到启动意图时直接返回
     * @param context 上下文
     */
    private static void restartWithPendingIntent(Context context) {
        // 获取启动意图
        Intent intent = context.getPackageManager()
            .getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return;
        }
        // 设置清空任务栈标志
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 0 with FLAG_CANCEL_CURRENT replaces an earlier matching PendingIntent,
        // keeping only the newest alarm.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // 使用 AlarmManager 延迟重启
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // RTC fires at wall-clock now plus 300 ms, e.g. 1000 becomes 1300, leaving time for
            // the kill below; without an AlarmManager the process still dies with nothing queued.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 300L, pendingIntent);
        }
        killCurrentProcess();
    }

    /**
     * 直接启动应用后杀死当前进程
     * @param context 上下文
     */
    private static void restartWithLaunchIntent(Context context) {
        // 获取启动意图
        Intent intent = context.getPackageManager()
            .getLaunchIntentForPackage(context.getPackageName());
        // With no launch intent the process is still killed, so the app simply exits.
        if (intent != null) {
            // 设置清空任务栈标志
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // 启动应用
            context.startActivity(intent);
        }
        killCurrentProcess();
    }

    /**
     * 仅杀死当前进程
     * @param context 上下文
     */
    private static void restartByKillProcess(Context context) {
        killCurrentProcess();
    }

    /**
     * 杀死当前进程
     */
    private static void killCurrentProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
        // System.exit never returns normally, so code after any call to this method is not
        // reached.
        System.exit(0);
    }

    /**
     * 重启到指定 Activity
     * @param context 上下文
     * @param activityClass 要启动的 Activity 类
     */
    public static void restartToActivity(Context context, Class<?> activityClass) {
        // Any exception here reaches the caller; there is no launch-intent or kill-only fallback.
        Intent intent = new Intent(context, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 300L, pendingIntent);
        }
        killCurrentProcess();
    }
}
