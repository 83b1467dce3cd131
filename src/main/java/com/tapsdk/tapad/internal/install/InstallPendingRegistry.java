/*
 * Tracks installs handed to the system installer. register takes a new id from an atomic counter,
 * timestamps the entry and stores it in a concurrent map, and get and remove look entries up by
 * that id. PendingFile holds the ad, the APK path, the listener and two mutable flags that callers
 * set while waiting for confirmation. The expiry constant is only declared here; nothing in this
 * class removes expired entries.
 */
package com.tapsdk.tapad.internal.install;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 交给系统安装器、等待包安装广播确认的安装（installID -> PendingFile）
 */
public final class InstallPendingRegistry {
    // 超过 30 分钟未确认的记录视为过期
    public static final long EXPIRE_TIME_MS = 30 * 60 * 1000L;
    private static final InstallPendingRegistry INSTANCE = new InstallPendingRegistry();

    public final ConcurrentHashMap<Integer, PendingFile> pendingFiles = new ConcurrentHashMap<>();
    /**
     * incrementAndGet makes the first id 1. Ids are unique within one process lifetime and start
     * again after the process restarts.
     */
    private final AtomicInteger nextInstallID = new AtomicInteger(0);

    public static InstallPendingRegistry getInstance() {
        return INSTANCE;
    }

    public PendingFile register(String pkgName, AdInfo adInfo, String apkFilePath,
                                InstallHelper.InstallStatusListener listener) {
        // registeredAt is the wall-clock time of registration; an entry is past EXPIRE_TIME_MS
        // (1,800,000 ms) once now minus registeredAt exceeds it.
        PendingFile file = new PendingFile(nextInstallID.incrementAndGet(), pkgName, adInfo, apkFilePath,
                System.currentTimeMillis(), listener);
        // Several entries may share a pkgName, since each one gets its own id.
        pendingFiles.put(file.installID, file);
        return file;
    }

    public PendingFile get(int installID) {
        return pendingFiles.get(installID);
    }

    public PendingFile remove(int installID) {
        return pendingFiles.remove(installID);
    }

    public static final class PendingFile {
        public final int installID;
        public final String pkgName;
        public final AdInfo adInfo;
        public final String apkFilePath;
        public final long registeredAt;
        /**
         * Plain mutable fields, neither volatile nor synchronized. They start false and are set by
         * callers while the install is pending.
         */
        public boolean appRunCalled;
        public boolean appInstallHelperCalled;
        public final InstallHelper.InstallStatusListener listener;

        public PendingFile(int installID, String pkgName, AdInfo adInfo, String apkFilePath, long registeredAt,
                           InstallHelper.InstallStatusListener listener) {
            this.installID = installID;
            this.pkgName = pkgName;
            this.adInfo = adInfo;
            this.apkFilePath = apkFilePath;
            this.registeredAt = registeredAt;
            this.listener = listener;
        }
    }
}
