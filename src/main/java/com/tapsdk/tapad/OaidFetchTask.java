/*
 * Waits on a background OAID fetch and hands its outcome to a callback posted through
 * MainThreadExecutor. The future yields a Result whose first value is the OaidResult and whose
 * second is a string. A timeout, or any other failure while waiting, cancels the future and posts
 * an error result with an empty string.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.log.TapADLogger;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class OaidFetchTask implements Runnable {
    public final OaidClient owner;
    public final Future future;
    public final long timeoutMs;
    public final OaidClient.OaidCallback callback;

    public OaidFetchTask(OaidClient client, Future future, OaidClient.OaidCallback callback) {
        this.owner = client;
        this.future = future;
        this.timeoutMs = 9000L; // 9秒超时
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            // The wait is the 9000 ms timeout plus 1000 ms, so 10000 ms in all.
            Result result = (Result) this.future.get(this.timeoutMs + 1000L, TimeUnit.MILLISECONDS);
            MainThreadExecutor.post(() -> {
                callback.onResult((OaidResult) result.first, (String) result.second);
            });
        } catch (TimeoutException e) {
            TapADLogger.e("ExpOAIDClient 获取 OAID 任务超时");
            // cancel(true) interrupts the fetch if it is still running. Code 2003 marks a timeout,
            // while the other failures below use 2004.
            this.future.cancel(true);
            OaidResult timeoutResult = OaidClient.errorResult(2003, "OAID client fetch timeout");
            MainThreadExecutor.post(() -> {
                callback.onResult(timeoutResult, "");
            });
        } catch (Exception e) {
            ErrorLogger.log(e, new StringBuilder("ExpOAIDClient 获取 OAID 任务执行失败: "));
            this.future.cancel(true);
            OaidResult failedResult = OaidClient.errorResult(2004, "OAID client fetch interrupted");
            MainThreadExecutor.post(() -> {
                callback.onResult(failedResult, "");
            });
        }
    }
}
