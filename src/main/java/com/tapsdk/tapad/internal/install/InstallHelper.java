/*
 * Holds the install-status callback that InstallListenerManager stores per package name.
 */
package com.tapsdk.tapad.internal.install;

public final class InstallHelper {

    /**
     * 安装结果监听
     */
    public interface InstallStatusListener {
        /**
         * @param installed {@code true} 表示包已安装
         */
        void onInstallStatus(boolean installed);
    }
}
