/*
 * Singleton that holds listeners through weak references in a copy-on-write list. Iteration during
 * notification tolerates concurrent removal, and a listener can be collected once nothing else
 * references it.
 */
package com.tapsdk.tapad;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 等待 WiFi 连接的监听器，通知后由 LifecycleEnvTracker 移除
 */
public final class NetworkListenerRegistry {
    private static final NetworkListenerRegistry INSTANCE = new NetworkListenerRegistry();

    /**
     * Entries whose referent has been collected stay until removed, and get() returns null for
     * them, so readers must check.
     */
    public final CopyOnWriteArrayList<WeakReference<NetworkListener>> listeners = new CopyOnWriteArrayList<>();

    public static NetworkListenerRegistry getInstance() {
        return INSTANCE;
    }

    public interface NetworkListener {
        void onWifiConnected();
    }
}
