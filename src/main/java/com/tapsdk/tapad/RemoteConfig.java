/*
 * Static, thread-safe key-value store read through a typed getter.
 */
package com.tapsdk.tapad;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 远端下发的配置，由配置服务写入 values
 */
public final class RemoteConfig {
    public static final Map<String, Object> values = new ConcurrentHashMap<>();

    /**
     * 取 key 对应的值；没有该值或类型不符时返回 defaultValue
     */
    public static <T> T get(String key, Class<T> type, T defaultValue) {
        Object value = values.get(key);
        // isInstance is false both for null and for a mismatched type, so a missing key and a
        // wrong type both yield defaultValue. For example, a stored Integer 5 requested as
        // Long.class returns the default.
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }
}
