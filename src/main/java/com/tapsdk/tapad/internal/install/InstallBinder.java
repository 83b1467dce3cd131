/*
 * Wraps an AdInfo and an install callback in a Binder so both can be passed as one object; the
 * constructor sets both final fields once.
 */
package com.tapsdk.tapad.internal.install;

import android.os.Binder;

import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * A Binder containing the installation params.
 */
public final class InstallBinder extends Binder {
    public final AdInfo adInfo;
    public final InstallController.InstallCallback callback;

    public InstallBinder(AdInfo adInfo, InstallController.InstallCallback callback) {
        this.adInfo = adInfo;
        this.callback = callback;
    }
}
