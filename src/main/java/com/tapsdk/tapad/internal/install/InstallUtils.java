/*
 * A process-wide set that PackageInstallerHelper fills with a package name once its installer
 * session is registered, and empties again if that session fails.
 */
package com.tapsdk.tapad.internal.install;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 安装锁：正在通过 PackageInstaller 安装的包名
 */
public final class InstallUtils {
    public static final Set<String> lockedPackages = Collections.synchronizedSet(new HashSet<>());

    public static void lockPackage(String packageName) {
        lockedPackages.add(packageName);
    }

    public static void clearPackage(String packageName) {
        lockedPackages.remove(packageName);
    }
}
