/*
 * Callback contract for OAID lookups. errorResult just wraps a code and a message in an
 * OaidResult.
 */
package com.tapsdk.tapad;

public final class OaidClient {

    /**
     * 获取结果回调，失败时 oaid 为空字符串
     */
    public interface OaidCallback {
        void onResult(OaidResult result, String oaid);
    }

    public static OaidResult errorResult(int code, String message) {
        return new OaidResult(code, message);
    }
}
