/*
 * Closes the web dialog, then opens the link through LandingNavigator. The navigation result is
 * ignored, so a failure gets no reaction and nothing is reported to monitors.
 */
package com.tapsdk.tapad;

import android.app.Activity;

import com.tapsdk.tapad.internal.ui.views.web.LandingWebDialog;

/**
 * 网页弹窗点击“打开”：用外部应用打开链接
 */
public final class WebLinkListener implements ClickListener {
    private final Activity activity;
    private final String link;
    private final LandingWebDialog dialog;

    public WebLinkListener(Activity activity, String link, LandingWebDialog dialog) {
        this.activity = activity;
        this.link = link;
        this.dialog = dialog;
    }

    @Override
    public void onClick() {
        // Dismissing first closes the dialog whether or not the link opens.
        dialog.dismiss();
        LandingNavigator.startSchemeIntent(activity, link);
    }
}
