/*
 * Static concurrent map from package name to a single listener; registering the same package again
 * replaces the earlier listener.
 */
package com.tapsdk.tapad.internal.install;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 按包名保存的安装监听
 */
public final class InstallListenerManager {
    public static final ConcurrentHashMap<String, InstallHelper.InstallStatusListener> listeners = new ConcurrentHashMap<>();

    public static void unregister(String packageName) {
        // Removing an unregistered name does nothing, while a null name makes ConcurrentHashMap
        // throw NullPointerException.
        listeners.remove(packageName);
    }
}
