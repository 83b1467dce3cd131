/*
 * Ad carrier kinds. AdEventReporter records the constant's name as ad_type.
 */
package com.tapsdk.tapad;

/**
 * 广告载体类型（埋点用）
 */
public enum AdType {
    InterstitialAd
}
