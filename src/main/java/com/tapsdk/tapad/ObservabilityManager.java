/*
 * Singleton event sink. track stamps each event with the wall-clock time and appends it to a
 * bounded deque. The report and trackInstallSuccess helpers each build a map through EventBuilder
 * with the track id and track-back id, add keys specific to the event, and pass it to track.
 * Consumers drain events from the public deque; nothing in this class removes events except
 * eviction when the deque is full.
 */
package com.tapsdk.tapad;

import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * 可观测性埋点：事件保存在有界的内存队列中，由事件服务取走上传
 */
public final class ObservabilityManager {
    /**
     * Capacity of the deque: once 500 events are stored, each new one pushes out the oldest.
     */
    private static final int MAX_EVENTS = 500;
    private static final ObservabilityManager INSTANCE = new ObservabilityManager();

    /**
     * Plain public field read on every track call; false means nothing is stored.
     */
    public boolean enabled = true;
    // 满了丢弃最早的事件
    public final LinkedBlockingDeque<Event> events = new LinkedBlockingDeque<>(MAX_EVENTS);

    public static ObservabilityManager getInstance() {
        return INSTANCE;
    }

    public void track(String event, Map<String, Object> data) {
        if (!enabled) {
            return;
        }
        // time records when the event is tracked, not when the action behind it happened.
        Event e = new Event(event, data, System.currentTimeMillis());
        // offerLast fails only when the deque is full, and each failure drops the head and
        // retries. The loop also covers another thread filling the freed slot in between.
        while (!events.offerLast(e)) {
            events.pollFirst();
        }
    }

    public void reportDeeplinkAttempt(String trackBackId, String trackId, String url) {
        // In these helpers trackBackId is the first parameter, while the builder chain sets
        // trackId first; keep the argument order straight when calling them.
        EventBuilder builder = new EventBuilder().setTrackId(trackId).setTrackBackData(trackBackId);
        builder.properties.put("url", url);
        track("deeplink_attempt", builder.build());
    }

    public void reportDeeplinkSuccess(String trackBackId, String trackId, String url) {
        EventBuilder builder = new EventBuilder().setTrackId(trackId).setTrackBackData(trackBackId);
        builder.properties.put("url", url);
        track("deeplink_success", builder.build());
    }

    public void reportDeeplinkFailure(String trackBackId, String trackId, String url, String error) {
        EventBuilder builder = new EventBuilder().setTrackId(trackId).setTrackBackData(trackBackId);
        builder.properties.put("url", url);
        // error may be null, and the key is still present in that case.
        builder.properties.put("error", error);
        track("deeplink_failure", builder.build());
    }

    public void reportMiniProgramLaunch(String trackBackId, String trackId, String appId, String userName,
                                        String path, String packageName, String mode) {
        EventBuilder builder = new EventBuilder().setTrackId(trackId).setTrackBackData(trackBackId);
        builder.properties.put("app_id", appId);
        builder.properties.put("user_name", userName);
        builder.properties.put("path", path);
        builder.properties.put("package_name", packageName);
        // mode is stored under the key open_mini_program_mode.
        builder.properties.put("open_mini_program_mode", mode);
        track("miniprogram_launch", builder.build());
    }

    public void reportMiniProgramFallback(String trackBackId, String trackId, String reason, String action) {
        EventBuilder builder = new EventBuilder().setTrackId(trackId).setTrackBackData(trackBackId);
        builder.properties.put("fallback_reason", reason);
        builder.properties.put("fallback_action", action);
        track("miniprogram_fallback", builder.build());
    }

    public void trackInstallSuccess(String trackBackId, String trackId, String packageName) {
        EventBuilder builder = new EventBuilder().setTrackId(trackId).setTrackBackData(trackBackId);
        builder.properties.put("package_name", packageName);
        // The event name "install_success" differs from AdEventReporter's "ad_install_success",
        // though both go into the same queue.
        track("install_success", builder.build());
    }

    /**
     * One queued record. data is kept as the reference passed to track, and time is in
     * milliseconds since the epoch.
     */
    public static final class Event {
        public final String name;
        public final Map<String, Object> data;
        public final long time;

        public Event(String name, Map<String, Object> data, long time) {
            this.name = name;
            this.data = data;
            this.time = time;
        }
    }
}
