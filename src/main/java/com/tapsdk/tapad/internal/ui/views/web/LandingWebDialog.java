/*
 * Confirmation dialog for a link, built only from fragment arguments so it can be recreated. It
 * either preloads the URL in a WebView with the given headers or shows a text message naming the
 * URL. The positive button calls the public clickListener, which the caller assigns after
 * creation; the negative button only dismisses.
 */
package com.tapsdk.tapad.internal.ui.views.web;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tapsdk.tapad.ClickListener;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.DynamicHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 询问用户是否打开链接的弹窗
 */
public class LandingWebDialog extends DialogFragment {
    public static final String TAG = "LandingWebDialog";

    private static final String ARG_URL = "url";
    private static final String ARG_USE_WEB_VIEW = "use_web_view";
    private static final String ARG_HEADERS = "headers";

    // 点击“打开”时回调
    public ClickListener clickListener;

    /**
     * @param useWebView true 时弹窗内用 WebView 展示链接（带上 headers）
     */
    public static LandingWebDialog newDeepLinkDialog(String url, boolean useWebView, List<DynamicHeader> headers, AdInfo adInfo) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putBoolean(ARG_USE_WEB_VIEW, useWebView);
        // Copied into an ArrayList because a Bundle stores only ArrayLists of parcelables. A null
        // list stays null, and the WebView then loads with no extra headers.
        args.putParcelableArrayList(ARG_HEADERS, headers != null ? new ArrayList<>(headers) : null);
        LandingWebDialog dialog = new LandingWebDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Always uses the WebView form, with the ad's landing headers, or with no headers when adInfo
     * is null.
     */
    public static LandingWebDialog newWebDialog(String link, AdInfo adInfo) {
        return newDeepLinkDialog(link, true, adInfo != null ? adInfo.getLandingHeaderListWrapper() : null, adInfo);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String url = args.getString(ARG_URL);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (args.getBoolean(ARG_USE_WEB_VIEW)) {
            Map<String, String> headers = new HashMap<>();
            List<DynamicHeader> headerList = args.getParcelableArrayList(ARG_HEADERS);
            if (headerList != null) {
                for (DynamicHeader header : headerList) {
                    // If two headers share a name, the later value wins.
                    headers.put(header.name, header.value);
                }
            }
            WebView webView = new WebView(getActivity());
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(url, headers);
            builder.setView(webView);
        } else {
            builder.setMessage("即将打开链接：" + url);
        }
        // The lambda reads clickListener when the button is pressed, not when the dialog is built,
        // so the listener must be set before the user taps.
        builder.setPositiveButton("打开", (dialog, which) -> clickListener.onClick());
        builder.setNegativeButton("取消", (dialog, which) -> dismiss());
        return builder.create();
    }
}
