/*
 * Immutable SDK settings made with a fluent Builder. Each builder method sets one field and
 * returns the builder, and build copies every field into a new TapAdConfig through the private
 * constructor. Unset fields keep Java defaults: mediaId 0, strings and customController null, both
 * flags false. build does no validation, so a config without mediaKey or mediaId is accepted as it
 * is. TapAdSdk.init stores the result in a static field for the whole process.
 */
package com.tapsdk.tapad;

public class TapAdConfig {
    public final long mediaId;
    public final String mediaName;
    public final String mediaKey;
    public final String tapClientId;
    public final boolean debug;
    public final boolean shakeEnabled;
    public final TapAdCustomController customController;

    /**
     * Private, so instances come only from Builder.build. Fields are copied once, so changing the
     * builder later does not affect a config already built.
     */
    private TapAdConfig(Builder builder) {
        this.mediaId = builder.mediaId;
        this.mediaName = builder.mediaName;
        this.mediaKey = builder.mediaKey;
        this.tapClientId = builder.tapClientId;
        this.debug = builder.debug;
        this.shakeEnabled = builder.shakeEnabled;
        this.customController = builder.customController;
    }

    /**
     * A builder can be reused: each build() call snapshots the current values into a new config.
     */
    public static class Builder {
        private long mediaId;
        private String mediaName;
        private String mediaKey;
        private String tapClientId;
        private boolean debug;
        private boolean shakeEnabled;
        private TapAdCustomController customController;

        public Builder withMediaId(long mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder withMediaName(String mediaName) {
            this.mediaName = mediaName;
            return this;
        }

        public Builder withMediaKey(String mediaKey) {
            this.mediaKey = mediaKey;
            return this;
        }

        public Builder withTapClientId(String tapClientId) {
            this.tapClientId = tapClientId;
            return this;
        }

        public Builder enableDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder shakeEnabled(boolean shakeEnabled) {
            this.shakeEnabled = shakeEnabled;
            return this;
        }

        public Builder withCustomController(TapAdCustomController customController) {
            this.customController = customController;
            return this;
        }

        public TapAdConfig build() {
            return new TapAdConfig(this);
        }
    }
}
