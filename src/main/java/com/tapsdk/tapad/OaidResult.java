/*
 * Immutable pair of a numeric result code and a message.
 */
package com.tapsdk.tapad;

public final class OaidResult {
    public final int code;
    public final String message;

    public OaidResult(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
