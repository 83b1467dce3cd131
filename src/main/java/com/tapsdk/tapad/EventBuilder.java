/*
 * Collects an event's properties plus its track id and track-back id. build returns a fresh
 * HashMap copy with track_id and track_back_data added last.
 */
package com.tapsdk.tapad;

import java.util.HashMap;
import java.util.Map;

/**
 * 构建一条埋点事件的数据
 */
public final class EventBuilder {
    /**
     * Public and mutable; callers put properties into it directly.
     */
    public final Map<String, Object> properties = new HashMap<>();
    private String trackId;
    private String trackBackData;

    public EventBuilder setTrackId(String trackId) {
        this.trackId = trackId;
        return this;
    }

    /**
     * @param trackBackData 广告的 trackBackId
     */
    public EventBuilder setTrackBackData(String trackBackData) {
        this.trackBackData = trackBackData;
        return this;
    }

    /**
     * 合并额外属性（可为 null），同名覆盖
     */
    public EventBuilder addProperties(Map<String, Object> extra) {
        if (extra != null) {
            // Later keys win: a key already present is overwritten by extra's value.
            properties.putAll(extra);
        }
        return this;
    }

    public Map<String, Object> build() {
        // Copying keeps maps already built apart from later property changes. The two fixed keys
        // are written after the copy, so a property named "track_id" is always replaced by
        // trackId, even when trackId is null.
        Map<String, Object> event = new HashMap<>(properties);
        event.put("track_id", trackId);
        event.put("track_back_data", trackBackData);
        return event;
    }
}
