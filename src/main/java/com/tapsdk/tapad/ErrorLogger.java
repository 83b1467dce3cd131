/*
 * Logs a throwable with its message appended to a caller-supplied prefix.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.log.TapADLogger;

public final class ErrorLogger {
    /**
     * 以 prefix 开头记录异常信息
     */
    public static void log(Throwable t, StringBuilder prefix) {
        // append changes the caller's StringBuilder in place, so reusing one prefix across calls
        // piles up earlier messages.
        TapADLogger.e(prefix.append(t.getMessage()).toString(), t);
    }
}
