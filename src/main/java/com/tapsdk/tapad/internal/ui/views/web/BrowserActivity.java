/*
 * Shows an ad landing page in a full-screen WebView. The AdInfo parcelled under "data" supplies
 * the landing headers, which become a map where a repeated name keeps its last value, and the
 * "landing_url" extra is loaded with them. The plain WebViewClient keeps followed links inside
 * this WebView instead of handing them to another app.
 */
package com.tapsdk.tapad.internal.ui.views.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.DynamicHeader;

import java.util.HashMap;
import java.util.Map;

/**
 * 内置浏览器：打开广告落地页
 */
public class BrowserActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        Intent intent = getIntent();
        AdInfo adInfo = intent.getParcelableExtra("data");
        Map<String, String> headers = new HashMap<>();
        for (DynamicHeader header : adInfo.getLandingHeaderListWrapper()) {
            headers.put(header.name, header.value);
        }
        webView.loadUrl(intent.getStringExtra("landing_url"), headers);
    }
}
