/*
 * Global slot for an optional navigation interceptor. It is volatile, so an instance installed on
 * one thread is visible to callers on other threads.
 */
package com.tapsdk.tapad;

import android.content.Context;

import java.util.HashMap;

/**
 * 实验中间页导航。实现由实验服务提供，instance 为 null 时不做实验。
 */
public abstract class ExperimentRouter {
    public static volatile ExperimentRouter instance;

    /**
     * @return true 表示导航已由实验接管
     */
    public abstract boolean handleNavigationIfEligible(Context context, HashMap<String, Object> params);
}
