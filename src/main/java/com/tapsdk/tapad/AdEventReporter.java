/*
 * Turns install-flow outcomes into observability events. Each public report method gets a builder
 * from newBuilder, which seeds the track id, track-back id and space_id from the ad. The method
 * then adds its own properties and hands the builder to track under one of three event names.
 * Success and failure each have two overloads with different property sets, so readers of
 * "ad_install_success" and "ad_install_failure" can see either shape. track checks
 * ObservabilityManager's enabled flag and logs and drops any exception, so reporting never throws
 * back into the install flow.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * 安装流程的埋点：每次调用组装一条事件交给 ObservabilityManager
 */
public final class AdEventReporter {

    /**
     * 安装开始（InstallController）
     */
    public static void report(AdInfo adInfo, AdType adType, String apkFilePath, long apkSize,
                              String source, boolean installed) {
        // adType must not be null: name() is called on it here, outside track's try block, so a
        // null throws NullPointerException to the caller.
        EventBuilder builder = newBuilder(adInfo);
        builder.properties.put("ad_type", adType.name());
        builder.properties.put("apk_file_path", apkFilePath);
        // Primitive arguments such as apkSize and installed are autoboxed, so the event holds Long
        // and Boolean values, not strings.
        builder.properties.put("apk_size", apkSize);
        builder.properties.put("source", source);
        builder.properties.put("installed", installed);
        track("ad_install_start", builder);
    }

    /**
     * 安装成功（InstallResultReceiver）
     */
    public static void report(AdInfo adInfo, AdType adType, String packageName, long durationMs,
                              String installMethod, String source, boolean reportEnabled) {
        EventBuilder builder = newBuilder(adInfo);
        builder.properties.put("ad_type", adType.name());
        builder.properties.put("package_name", packageName);
        builder.properties.put("duration_ms", durationMs);
        builder.properties.put("install_method", installMethod);
        builder.properties.put("source", source);
        builder.properties.put("report_enabled", reportEnabled);
        // Same event name as reportInstallSuccess, but this shape carries ad_type, source and
        // report_enabled instead of apk_file_path and the two *_called flags.
        track("ad_install_success", builder);
    }

    /**
     * 安装失败（InstallController / InstallFragment / InstallResultReceiver）
     */
    public static void report(AdInfo adInfo, AdType adType, int errorCode, String errorMessage,
                              String reason, String installMethod, String source,
                              boolean reportEnabled, String ref) {
        EventBuilder builder = newBuilder(adInfo);
        builder.properties.put("ad_type", adType.name());
        builder.properties.put("error_code", errorCode);
        builder.properties.put("error_message", errorMessage);
        builder.properties.put("reason", reason);
        builder.properties.put("install_method", installMethod);
        builder.properties.put("source", source);
        builder.properties.put("report_enabled", reportEnabled);
        builder.properties.put("ref", ref);
        // Same event name as reportInstallFailure; only this overload records ad_type, source and
        // report_enabled.
        track("ad_install_failure", builder);
    }

    /**
     * 安装成功（LifecycleEnvTracker，由包安装广播判定）
     */
    public static void reportInstallSuccess(AdInfo adInfo, String apkFilePath, String packageName,
                                            long durationMs, String installMethod,
                                            boolean appRunCalled, boolean appInstallHelperCalled) {
        // No ad_type key on this path, since the method takes no AdType.
        EventBuilder builder = newBuilder(adInfo);
        builder.properties.put("apk_file_path", apkFilePath);
        builder.properties.put("package_name", packageName);
        builder.properties.put("duration_ms", durationMs);
        builder.properties.put("install_method", installMethod);
        builder.properties.put("app_run_called", appRunCalled);
        builder.properties.put("app_install_helper_called", appInstallHelperCalled);
        track("ad_install_success", builder);
    }

    /**
     * 安装失败（LifecycleEnvTracker，重试检测用尽）
     */
    public static void reportInstallFailure(AdInfo adInfo, String apkFilePath, int errorCode,
                                            String errorMessage, String reason, String installMethod,
                                            boolean appRunCalled, boolean appInstallHelperCalled,
                                            String ref) {
        EventBuilder builder = newBuilder(adInfo);
        builder.properties.put("apk_file_path", apkFilePath);
        builder.properties.put("error_code", errorCode);
        builder.properties.put("error_message", errorMessage);
        builder.properties.put("reason", reason);
        builder.properties.put("install_method", installMethod);
        builder.properties.put("app_run_called", appRunCalled);
        builder.properties.put("app_install_helper_called", appInstallHelperCalled);
        builder.properties.put("ref", ref);
        track("ad_install_failure", builder);
    }

    // adInfo 可为 null（无广告的安装）
    private static EventBuilder newBuilder(AdInfo adInfo) {
        // With a null adInfo every id is null. space_id is still written as a null value rather
        // than left out, which HashMap allows.
        String trackId = adInfo != null ? adInfo.trackId : null;
        // trackBackData is checked on its own because an ad can exist without it; then only the
        // track-back id is null.
        String trackBackId = adInfo != null && adInfo.trackBackData != null ? adInfo.trackBackData.trackBackId : null;
        EventBuilder builder = new EventBuilder().setTrackId(trackId).setTrackBackData(trackBackId);
        builder.properties.put("space_id", adInfo != null ? adInfo.spaceId : null);
        return builder;
    }

    private static void track(String event, EventBuilder builder) {
        ObservabilityManager observabilityManager = ObservabilityManager.getInstance();
        // Checking enabled here as well as inside ObservabilityManager.track means that when
        // tracking is off, builder.build() is never called and no map copy is made.
        if (observabilityManager.enabled) {
            try {
                observabilityManager.track(event, builder.build());
            } catch (Exception e) {
                TapADLogger.e("AdEventReporter: Error tracking " + event, e);
            }
        }
    }
}
