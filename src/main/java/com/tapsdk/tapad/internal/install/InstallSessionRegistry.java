/*
 * Maps PackageInstaller session ids to InstallSession records so the result broadcast can recover
 * the ad, type, start time and callback. addSession keys entries by session.sessionId, so adding a
 * session with an id already present replaces the earlier one. findSession returns null for
 * unknown ids, and removeSession ignores them. Entries stay until removeSession is called.
 */
package com.tapsdk.tapad.internal.install;

import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 已提交的 PackageInstaller 会话（sessionId -> InstallSession），供安装结果广播查找
 */
public final class InstallSessionRegistry {
    private static final InstallSessionRegistry INSTANCE = new InstallSessionRegistry();

    /**
     * Each method is atomic on its own, but a findSession followed by removeSession is not atomic
     * as a pair.
     */
    private final ConcurrentHashMap<Integer, InstallSession> sessions = new ConcurrentHashMap<>();

    public static InstallSessionRegistry getInstance() {
        return INSTANCE;
    }

    public void addSession(InstallSession session) {
        sessions.put(session.sessionId, session);
    }

    public InstallSession findSession(int sessionId) {
        return sessions.get(sessionId);
    }

    public void removeSession(int sessionId) {
        sessions.remove(sessionId);
    }

    /**
     * Immutable record: every field is final and fixed at construction.
     */
    public static final class InstallSession {
        public final int sessionId;
        public final String packageName;
        public final AdInfo adInfo;
        public final AdType adType;
        public final long startTime;
        public final boolean reportEnabled;
        public final String source;
        public final InstallController.InstallCallback callback;

        public InstallSession(int sessionId, String packageName, AdInfo adInfo, AdType adType, long startTime,
                              boolean reportEnabled, String source, InstallController.InstallCallback callback) {
            this.sessionId = sessionId;
            this.packageName = packageName;
            this.adInfo = adInfo;
            this.adType = adType;
            this.startTime = startTime;
            this.reportEnabled = reportEnabled;
            this.source = source;
            this.callback = callback;
        }
    }
}
