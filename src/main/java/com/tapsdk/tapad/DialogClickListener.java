/*
 * Handles the landing dialog's confirm action. It closes the dialog and opens the interaction's
 * landingUrl through LandingNavigator. Only when that succeeds and an ad is present does it send
 * the ad's open-deeplink monitor URLs through MonitorReporter.
 */
package com.tapsdk.tapad;

import android.app.Activity;

import com.tapsdk.tapad.internal.ui.views.web.LandingWebDialog;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;

/**
 * 落地页弹窗点击“打开”：打开 landingUrl，成功后上报打开 deep link 的监测
 */
public final class DialogClickListener implements ClickListener {
    private final InteractionInfo interactionInfo;
    private final Activity activity;
    private final LandingWebDialog dialog;
    private final AdInfo adInfo;

    public DialogClickListener(InteractionInfo interactionInfo, Activity activity, LandingWebDialog dialog, AdInfo adInfo) {
        this.interactionInfo = interactionInfo;
        this.activity = activity;
        this.dialog = dialog;
        this.adInfo = adInfo;
    }

    @Override
    public void onClick() {
        // The dialog is dismissed before navigation, so it closes even when opening the URL fails.
        dialog.dismiss();
        // Only result.first is read; false skips monitoring entirely.
        Result<Boolean, ? extends Exception> result = LandingNavigator.startSchemeIntent(activity, interactionInfo.landingUrl);
        // adInfo 可能为 null（见 LandingNavigator.showLandingDialog）
        if (result.first && adInfo != null) {
            // Monitor URLs get no extra query parameters (null params); request headers come from
            // the ad.
            MonitorReporter.report(adInfo.openDeeplinkMonitorUrls, null, adInfo.getOpenDeepLinkMonitorHeaderListWrapper());
        }
    }
}
