/*
 * Two dispatch points: post queues work on the main looper, and execute runs it on one shared
 * background thread.
 */
package com.tapsdk.tapad;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainThreadExecutor {
    /**
     * Bound to the main looper when the class loads, so post can be called from any thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    // 后台任务按提交顺序在同一线程上执行
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();

    public static void post(Runnable runnable) {
        MAIN_HANDLER.post(runnable);
    }

    public static void execute(Runnable runnable) {
        // A long task here delays every later task, because all of them share the one thread.
        BACKGROUND.execute(runnable);
    }
}
