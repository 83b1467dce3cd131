/*
 * Routes a click on an ad to its landing target by interaction type: a deep link, a landing page
 * or scheme URL, or a WeChat mini program. Each branch of handleInteractionClick tries its richer
 * targets first. It then falls back to startSchemeIntent, which fires a plain view intent for the
 * landing URL. openInnerBrowser, showLandingDialog and openWebLink show pages in a browser
 * activity or a dialog, and the mini-program path launches through the OpenSDK by reflection.
 * Outcomes go to monitor URLs and ObservabilityManager, and listenerRef is static state that
 * carries the ad's click listener over to the browser activity.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.ui.views.web.BrowserActivity;
import com.tapsdk.tapad.internal.ui.views.web.LandingWebDialog;
import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.DynamicHeader;
import com.tapsdk.tapad.model.entities.InteractionInfo;
import com.tapsdk.tapad.model.entities.WxMiniProgramInfo;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

/**
 * Handles UI navigation for interaction info (deep link, web, browser).
 * Also keeps the click listener passed on to the inner browser activity.
 */
public final class LandingNavigator {

    /**
     * Weak, so the browser activity can reach the listener without this static field keeping it
     * alive. handleInteractionClick clears it on every click, and openInnerBrowser sets it only
     * for ads that use their own inner web view.
     */
    public static WeakReference<ClickListener> listenerRef;

    /**
     * Synchronized on the class so two clicks cannot interleave their reset and set of
     * listenerRef. isViewClick picks the view's interaction info over the button's. A null info or
     * an unknown interaction type does nothing.
     */
    public synchronized static void handleInteractionClick(final Activity activityContext, boolean isViewClick, final AdInfo adInfo, ClickListener adListener) {
        listenerRef = null;

        InteractionInfo interactionInfo = isViewClick ? adInfo.viewInteractionInfo : adInfo.btnInteractionInfo;
        if (interactionInfo == null) {
            return;
        }

        switch (interactionInfo.interactionType) {
            case 2: { // Deep link
                String deepLinkUrl = interactionInfo.deepLink;
                // The inner browser is tried first with no listener. It only opens for landing
                // type 1 with a URL and the remote flag on, and the deep link below is tried
                // afterwards either way.
                openInnerBrowser(activityContext, adInfo, interactionInfo, null);
                // Open the deep link directly when one is set
                if (deepLinkUrl != null && deepLinkUrl.length() > 0) {
                    try {
                        String trackBackId = (adInfo != null && adInfo.trackBackData != null) ? adInfo.trackBackData.trackBackId : null;
                        String trackId = adInfo != null ? adInfo.trackId : null;
                        // Reporting is wrapped so that a tracking error cannot stop the deep link
                        // from being opened.
                        ObservabilityManager.getInstance().reportDeeplinkAttempt(trackBackId, trackId, deepLinkUrl);
                    } catch (Throwable ignored) {}

                    // When the experiment router takes over the navigation, the deep link counts
                    // as a success and the direct intent is skipped.
                    if (ExperimentRouter.instance != null) {
                        HashMap<String, Object> dlParams = new HashMap<>();
                        dlParams.put("intermediate_page_required", 1);
                        dlParams.put("src", "dp");
                        dlParams.put("link", deepLinkUrl);
                        if (ExperimentRouter.instance.handleNavigationIfEligible(activityContext, dlParams)) {
                            MonitorReporter.report(adInfo.dpSuccessMonitorUrlsList, null, null);
                            break;
                        }
                    }

                    // first says whether startActivity went through. second holds the exception on
                    // failure, and its message becomes the failure reason, or "unknown" when there
                    // is none.
                    Result<Boolean, ? extends Exception> startResult = startSchemeIntent(activityContext, deepLinkUrl);
                    if (startResult.first) {
                        MonitorReporter.report(adInfo.dpSuccessMonitorUrlsList, null, null);
                        try {
                            String tbId = (adInfo.trackBackData != null) ? adInfo.trackBackData.trackBackId : null;
                            String tId = adInfo.trackId;
                            ObservabilityManager.getInstance().reportDeeplinkSuccess(tbId, tId, deepLinkUrl);
                        } catch (Throwable ignored) {}
                    } else {
                        MonitorReporter.report(adInfo.dpFailedMonitorUrlsList, null, null);
                        try {
                            String tbId = (adInfo.trackBackData != null) ? adInfo.trackBackData.trackBackId : null;
                            String tId = adInfo.trackId;
                            ObservabilityManager.getInstance().reportDeeplinkFailure(tbId, tId, deepLinkUrl, startResult.second != null ? startResult.second.getMessage() : "unknown");
                        } catch (Throwable ignored) {}
                    }
                }
            }
            break;

            case 3: { // Landing page or scheme URL
                // Returning here skips the scheme handling. So landing type 1 reaches the dialog
                // below only when the URL is empty or the browser flag is off.
                if (openInnerBrowser(activityContext, adInfo, interactionInfo, adListener)) {
                    return;
                }

                int landingType = interactionInfo.landingType;
                // Landing types 1 and 2 go through the landing dialog, and type 2 asks it to use a
                // web view. Every other type opens the landing URL directly.
                boolean isRtaDeepLink = landingType == 1
                        || landingType == 2;

                if (isRtaDeepLink) {
                    String trackBackId = (adInfo != null && adInfo.trackBackData != null) ? adInfo.trackBackData.trackBackId : null;
                    String trackId = (adInfo != null) ? adInfo.trackId : null;
                    String appId = null, userName = null, path = null, appPackageName = null;
                    WxMiniProgramInfo miniProgramInfo = interactionInfo.wxMiniProgramInfo;
                    if (miniProgramInfo != null) {
                        appId = miniProgramInfo.appId;
                        userName = miniProgramInfo.userName;
                        path = miniProgramInfo.path;
                        appPackageName = miniProgramInfo.packageName;
                    }
                    ObservabilityManager.getInstance().reportMiniProgramLaunch(trackBackId, trackId, appId, userName, path,
                            appPackageName, "SCHEME_URL");

                    boolean launchResult = showLandingDialog(activityContext, interactionInfo, interactionInfo.landingType == 2, adInfo);

                    // The dialog could not be shown, because of a destroyed activity, an empty URL
                    // or an exception. The landing URL is opened with a plain view intent instead.
                    if (!launchResult) {
                        ObservabilityManager.getInstance().reportMiniProgramFallback(trackBackId, trackId, "scheme_launch_failed", "open_h5");
                        startSchemeIntent(activityContext, interactionInfo.landingUrl);
                    }
                } else {
                    startSchemeIntent(activityContext, interactionInfo.landingUrl);
                }
            }
            break;

            case 4: { // WeChat mini program
                // Start point for the launch duration that is tracked after a successful OpenSDK
                // launch.
                long startTime = System.currentTimeMillis();
                boolean useWebView = interactionInfo.landingType == 2;

                boolean miniProgramSuccess = false;

                String trackBackId = (adInfo != null && adInfo.trackBackData != null) ? adInfo.trackBackData.trackBackId : null;
                String trackId = (adInfo != null) ? adInfo.trackId : null;
                String appId = null, userName = null, path = null, appPackageName = null;
                WxMiniProgramInfo miniProgramInfo = interactionInfo.wxMiniProgramInfo;
                if (miniProgramInfo != null) {
                    appId = miniProgramInfo.appId;
                    userName = miniProgramInfo.userName;
                    path = miniProgramInfo.path;
                    appPackageName = miniProgramInfo.packageName;
                }

                // Step 1: try direct launch via OPEN_SDK
                if (!TextUtils.isEmpty(appId)
                        && !TextUtils.isEmpty(userName)) {
                    // The OpenSDK launch needs an app id and a user name, and runs only when the
                    // mini program's package name equals the host app's. A mismatch goes straight
                    // to step 2 without a fallback report.
                    if (TextUtils.equals(activityContext.getApplicationContext().getPackageName(),
                            appPackageName)) {
                        // Report the OPEN_SDK launch attempt
                        ObservabilityManager.getInstance().reportMiniProgramLaunch(trackBackId, trackId, appId, userName, path,
                                appPackageName, "OPEN_SDK");

                        miniProgramSuccess = invokeWeChatMiniProgram(
                                activityContext, adInfo,
                                appId,
                                userName,
                                path,
                                startTime,
                                trackBackId, trackId);
                        if (miniProgramSuccess) {
                            // Returning on success skips the scheme dialog and the direct URL
                            // fallback.
                            return;
                        }
                        // OPEN_SDK launch failed, fall back to the scheme URL
                        ObservabilityManager.getInstance().reportMiniProgramFallback(trackBackId, trackId, "opensdk_launch_failed", "try_scheme_url");
                    }
                } else {
                    // Check if OPEN_SDK dependency is missing (IWXAPI not in classpath)
                    try {
                        // These lookups only decide whether to report that the OpenSDK is missing.
                        // Nothing is launched here, and step 2 runs either way.
                        Class.forName("com.tencent.mm.opensdk.openapi.IWXAPI");
                        Class.forName("com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram$Req");
                        Class.forName("com.tencent.mm.opensdk.openapi.WXAPIFactory");
                    } catch (Throwable t) {
                        ObservabilityManager.getInstance().reportMiniProgramFallback(trackBackId, trackId, "opensdk_not_integrated", "try_scheme_url");
                    }
                }


                // Step 2: fallback to Scheme URL
                int landingType = interactionInfo.landingType;
                // Example: landing type 0 reports unsupported_landing_type, opens the landing URL
                // directly and never shows the dialog.
                if (landingType != 1
                        && landingType != 2) {
                    ObservabilityManager.getInstance().reportMiniProgramFallback(trackBackId, trackId, "unsupported_landing_type", "open_h5");
                    startSchemeIntent(activityContext, interactionInfo.landingUrl);
                    break;
                }

                // Report the SCHEME_URL launch attempt
                ObservabilityManager.getInstance().reportMiniProgramLaunch(trackBackId, trackId, appId, userName, path,
                        appPackageName, "SCHEME_URL");


                // useWebView was taken from landingType == 2 above, so type 1 passes false here
                // and type 2 passes true.
                boolean launchResult = showLandingDialog(activityContext, interactionInfo, useWebView, adInfo);



                // A shown dialog ends the click. Only a failure to show it falls through to the
                // direct URL.
                if (launchResult) {

                    return;
                }

                ObservabilityManager.getInstance().reportMiniProgramFallback(trackBackId, trackId, "scheme_launch_failed", "open_h5");
                startSchemeIntent(activityContext, interactionInfo.landingUrl);
            }
            break;

            default:
                break;
        }
    }

    /**
     * Open a web link using the SDK dialog or external browser.
     */
    public static boolean openWebLink(final Activity activityContext, final String link, final AdInfo adData) {
        // The open mode is 0 when there is no ad data, which selects the SDK web dialog. Any other
        // mode hands the link to an external handler through startSchemeIntent.
        int openMode = adData != null ? adData.getDefaultOpenWebMode() : 0;
        // A destroyed activity cannot host the dialog. An empty link has nothing to open, so both
        // return false without trying.
        if (activityContext == null || activityContext.isDestroyed() || link == null || link.length() == 0) {
            return false;
        }

        try {
            if (openMode == 0) {
                LandingWebDialog webDialog = LandingWebDialog.newWebDialog(link, adData);
                webDialog.clickListener = new WebLinkListener(activityContext, link, webDialog);
                webDialog.show(activityContext.getFragmentManager(), LandingWebDialog.TAG);
            } else {
                return startSchemeIntent(activityContext, link).first;
            }
            // True means the dialog was shown. In the other mode the result of startSchemeIntent
            // is returned. Any exception while building or showing the dialog gives false.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens the landing URL in the inner browser activity when it is enabled.
     */
    public static boolean openInnerBrowser(final Activity activityContext, final AdInfo adInfo,
                                           InteractionInfo interactionInfo, ClickListener adListener) {
        int type = interactionInfo.landingType;
        String url = interactionInfo.landingUrl;

        // Enabled when either remote flag equals 1. With both keys unset, the first defaults to 1,
        // so the browser stays on unless remote config turns the first off and leaves the second
        // off.
        int enableBrowserMod = ((RemoteConfig.get(
                "event_flag_is_new_inner_browser", Integer.class, 1) == 1)
                || (RemoteConfig.get(
                "event_flag_is_new_inner_browser_v2", Integer.class, 0) == 1)) ? 1 : 0;

        // Only landing type 1 with a non-empty URL uses the inner browser. False tells the caller
        // to take another path.
        if (type != 1
                || TextUtils.isEmpty(url)
                || enableBrowserMod == 0) {
            return false;
        }

        // The browser activity gets the ad data, the landing URL and the calling process id as
        // extras.
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", adInfo);
        bundle.putString("landing_url", url);
        bundle.putInt("call_process_id", android.os.Process.myPid());

        Intent intent = new Intent(activityContext, BrowserActivity.class);
        intent.putExtras(bundle);

        // For other ads listenerRef is left as it was, which after handleInteractionClick's reset
        // is null.
        if (adInfo.getInnerWebViewIsSelf() == 1) {
            listenerRef = new WeakReference<>(adListener);
        }
        activityContext.startActivity(intent);
        return true;
    }

    /**
     * Returns the success flag paired with the exception behind a failure. Example: an empty link
     * gives false with an IllegalArgumentException and never touches the activity. A link no app
     * can handle makes startActivity throw, which comes back as false with that exception.
     */
    public static Result<Boolean, ? extends Exception> startSchemeIntent(Activity activity, String link) {
        if (link == null || link.length() == 0) {
            return new Result<>(Boolean.FALSE, new IllegalArgumentException("link is empty"));
        }
        try {
            Uri uri = Uri.parse(link);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            Context baseContext = activity.getBaseContext();
            // NEW_TASK is needed because the intent is started from the base context and not from
            // the activity itself.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            baseContext.startActivity(intent);
            return new Result<>(Boolean.TRUE, null);
        } catch (Exception e) {
            return new Result<>(Boolean.FALSE, e);
        }
    }

    /**
     * True once the dialog's show call returns. A destroyed activity, an empty landing URL or any
     * exception gives false, which callers use to fall back to opening the URL.
     */
    public static boolean showLandingDialog(Activity activity, InteractionInfo interactionInfo, boolean useWebView,AdInfo adInfo) {
        if (activity == null || activity.isDestroyed()) return false;

        String landingUrl = interactionInfo.landingUrl;
        if (TextUtils.isEmpty(landingUrl)) return false;

        try {
            // The dialog also gets the ad's landing headers, or null when there is no ad data.
            LandingWebDialog deepLinkDialog = LandingWebDialog.newDeepLinkDialog(landingUrl,useWebView
                    ,(adInfo!=null)?adInfo.getLandingHeaderListWrapper():null,adInfo);
            // Handles clicks on the dialog
            deepLinkDialog.clickListener = new DialogClickListener(interactionInfo, activity, deepLinkDialog, adInfo);
            deepLinkDialog.show(activity.getFragmentManager(), LandingWebDialog.TAG);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Launches the mini program through the WeChat OpenSDK by reflection and reports the success.
     */
    private static boolean invokeWeChatMiniProgram(Activity activity, AdInfo adInfo, String appId, String userName,
                                                   String path, long startTime, String trackBackId, String trackId) {
        // Reflection keeps the OpenSDK optional. If any of its classes is absent, Class.forName
        // throws and the method returns false.
        try {
            Class<?> apiClass = Class.forName("com.tencent.mm.opensdk.openapi.IWXAPI");
            Class<?> baseReqClass = Class.forName("com.tencent.mm.opensdk.modelbase.BaseReq");
            Class<?> launchReqClass = Class.forName("com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram$Req");
            Class<?> factoryClass = Class.forName("com.tencent.mm.opensdk.openapi.WXAPIFactory");
            Method createApi = factoryClass.getDeclaredMethod("createWXAPI", Context.class, String.class);
            // The API object is created for the mini program's app id, and a null result ends the
            // attempt.
            Object api = createApi.invoke(null, activity, appId);
            if (api == null) {
                return false;
            }

            boolean weChatInstalled;
            try {
                try {
                    // WeChat counts as installed only when its package is found and
                    // SignatureVerifier accepts its signatures. Any error during the check counts
                    // as not installed.
                    PackageInfo packageInfo = activity.getPackageManager().getPackageInfo("com.tencent.mm", PackageManager.GET_SIGNATURES);
                    if (packageInfo != null) {
                        weChatInstalled = SignatureVerifier.verify(packageInfo.signatures);
                    } else {
                        weChatInstalled = false;
                    }
                } catch (Exception e) {
                    weChatInstalled = false;
                }
            } catch (Throwable t) {
                TapADLogger.e("WXUtil isWXInstalledThroughOpenSDK error:" + t.getMessage());
                weChatInstalled = false;
            }
            if (!weChatInstalled) {
                return false;
            }

            // The request is filled field by field with the user name and path. sendReq's return
            // value is not read, so reaching its end without an exception is what counts as
            // success.
            Object request = launchReqClass.newInstance();
            launchReqClass.getDeclaredField("userName").set(request, userName);
            launchReqClass.getDeclaredField("path").set(request, path);
            Field typeField = launchReqClass.getDeclaredField("miniprogramType");
            typeField.setInt(request, 0);
            apiClass.getDeclaredMethod("sendReq", baseReqClass).invoke(api, request);
        } catch (Exception e) {
            // Each reflection or launch error is logged and returned as false, so the caller falls
            // back to the scheme URL.
            ErrorLogger.log(e, new StringBuilder("Launch miniProgram error:"));
            return false;
        }

        // Monitor URLs are hit only when the list is non-empty, with open_mode "1" and the ad's
        // deep-link monitor headers.
        HashMap<String, Object> params = new HashMap<>();
        params.put("open_mode", String.valueOf(1));
        List<String> monitorUrls = adInfo.openDeeplinkMonitorUrls;
        if (monitorUrls != null && monitorUrls.size() > 0) {
            List<DynamicHeader> headers = adInfo.getOpenDeepLinkMonitorHeaderListWrapper();
            MonitorReporter.report(monitorUrls, params, headers);
        }

        // Time from the click to the request being sent. Example: a start at 1000 ms and a send at
        // 1250 ms gives 250.
        long launchDuration = System.currentTimeMillis() - startTime;
        ObservabilityManager manager = ObservabilityManager.getInstance();
        // Tracking runs only while observability is enabled. Its errors are logged and do not
        // change the true result.
        if (manager.enabled) {
            try {
                EventBuilder builder = new EventBuilder().setTrackId(trackId).setTrackBackData(trackBackId);
                builder.properties.put("launch_duration", launchDuration);
                builder.properties.put("open_mini_program_mode", "OPEN_SDK");
                manager.track("ab4dbc55", builder.addProperties(null).build());
            } catch (Exception e) {
                TapADLogger.e("ObservabilityManager: Error tracking miniprogram_launch_success", e);
            }
        }
        return true;
    }

}
