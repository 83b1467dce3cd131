/*
 * Turns Activity lifecycle callbacks into app-level foreground and background events and reports
 * them through ObservabilityManager when it is enabled. It also reports network type changes,
 * screen on/off state and package install broadcasts. register must run once to hook the lifecycle
 * callbacks, a network callback and two broadcast receivers onto the application context. The
 * callbacks share mutable state: the started-activity count, reason strings and timestamps.
 * onActivityCreated and the screen receiver set resumeReason, which onActivityStarted consumes.
 * onActivityStopped posts a delayed onAppBackground that a later start cancels. Pending installs
 * in InstallPendingRegistry end either through a package broadcast calling finalizeInstall or
 * through InstallRetryTask polling, which reports a failure once its delays run out.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.internal.install.InstallHelper;
import com.tapsdk.tapad.internal.install.InstallListenerManager;
import com.tapsdk.tapad.internal.install.InstallPendingRegistry;
import com.tapsdk.tapad.log.TapADLogger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * All callbacks and receivers here are fed from the application context, and the network work is
 * posted to mainHandler, so the plain (non-atomic) fields are written from those callbacks rather
 * than from arbitrary threads.
 */
public final class LifecycleEnvTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Counts activities between onStart and onStop: the change from 0 to 1 marks the app coming to
     * the foreground, and the change from 1 to 0 starts the background debounce.
     */
    public final AtomicInteger startedActivityCount = new AtomicInteger(0);
    /**
     * Holds the isChangingConfigurations value of the most recently stopped activity; it stays set
     * until the next stop, so the recreated activity's start can skip the foreground report.
     */
    public final AtomicBoolean changingConfigurations = new AtomicBoolean(false);
    /**
     * Stays 0 until the first background report, which onActivityStarted reads as a first launch
     * with background_duration 0.
     */
    public long lastBackgroundTime = 0L;
    public long lastForegroundTime = 0L; // 记录前台时间戳，用于计算前台时长
    /**
     * Set by the foreground report and cleared by onAppBackground, so each foreground event is
     * paired with at most one background event.
     */
    public final AtomicBoolean foregroundReported = new AtomicBoolean(false); // 标记本次会话是否已上报前台
    public Runnable pendingBackgroundTask = null; // 待执行的后台上报任务，用于防抖
    public String lastActivityName = "unknown"; // 记录最后前台Activity名称
    public WeakReference<Activity> currentActivityRef = null; // 当前Activity的WeakReference，避免内存泄漏

    // 唤醒原因和后台原因，默认 user_action
    public String resumeReason = "user_action"; // foreground: user_action|notification|screen_on|deep_link
    public String backgroundReason = "user_action"; // background: user_action|screen_off|config_change

    // 网络变化相关字段
    public String networkType = "unknown"; // 网络类型: 0=NONE, 2=WIFI, 3=3G, 4=4G, 5=5G
    public ConnectivityManager connectivityManager = null;
    public NetworkStateCallback networkCallback = null;

    // 屏幕状态变化监听
    public ScreenStateReceiver screenStateReceiver = null;
    /**
     * Written by ScreenStateReceiver and read only in onAppBackground, where it overrides
     * backgroundReason with screen_off.
     */
    public boolean screenOff = false; // 标记屏幕是否关闭

    // 包安装监听相关
    public PackageInstallReceiver packageInstallReceiver = null;

    // 主线程Handler，用于延迟执行
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 安装失败自动检测重试机制
    // 结构: key=installID, value=重试任务
    public final ConcurrentHashMap<Integer, InstallRetryTask> retryTasks = new ConcurrentHashMap<>();
    /**
     * Trace: scheduleInstallCheck posts the first check after 2000 ms; each failed check
     * increments attempts and waits retryDelaysMs[attempts], i.e. 5000 then 8000 ms; the third
     * failed check (about 15 s after scheduling) reports the install failure instead of posting
     * again.
     */
    public static final long[] retryDelaysMs = {2000L, 5000L, 8000L}; // 2s->5s->8s

    public static volatile LifecycleEnvTracker INSTANCE;
    /**
     * Guards register so the receivers and callbacks are attached only once per instance.
     */
    public final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * 需要在SDK初始化时调用一次，监听生命周期
     */
    public void register(Context context) {
        // 防止重复注册
        if (!initialized.compareAndSet(false, true)) {
            return;
        }

        // 优先使用Application Context代替Activity Context，减少引用持有
        Context appContext = context.getApplicationContext();
        // If the application context is not an Application, lifecycle callbacks are not attached,
        // but network, install and screen monitoring still are.
        if (appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(this);
        }

        // 初始化网络状态监听（使用Application Context）
        try {
            connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // 初始化当前网络类型
                networkType = NetworkUtils.getNetworkType(appContext);

                // 注册网络状态回调
                networkCallback = new NetworkStateCallback();
                // Only networks with the internet capability trigger the callback.
                NetworkRequest networkRequest = new NetworkRequest.Builder().addCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
                connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
            }
        } catch (Exception e) {
            TapADLogger.e("LifecycleEnvTracker: Error initializing network monitoring", e);
        }

        // 初始化包安装监听（BroadcastReceiver）
        try {
            packageInstallReceiver = new PackageInstallReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            // Package broadcasts carry a package: URI, and an IntentFilter without a matching data
            // scheme does not match intents that have data, so this line is required for the
            // receiver to fire.
            filter.addDataScheme("package");
            // Android 13+ 需要指定导出标志，这里使用 RECEIVER_NOT_EXPORTED
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(packageInstallReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(packageInstallReceiver, filter);
            }
        } catch (Exception e) {
            TapADLogger.e("LifecycleEnvTracker: Error initializing package install monitoring", e);
        }

        // 初始化屏幕状态监听（使用Application Context）
        try {
            screenStateReceiver = new ScreenStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            // USER_PRESENT is in the filter, but ScreenStateReceiver acts only on SCREEN_OFF and
            // SCREEN_ON, so this action has no effect there.
            filter.addAction(Intent.ACTION_USER_PRESENT);
            appContext.registerReceiver(screenStateReceiver, filter);
        } catch (Exception e) {
            TapADLogger.e("LifecycleEnvTracker: Error initializing screen state monitoring", e);
        }
    }

    // -----------------------------
    // ActivityLifecycleCallbacks 实现
    // -----------------------------

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // 检测resume_reason - 根据Intent判断唤醒原因
        Intent intent = activity.getIntent();
        // Only an activity created while no activity is started brings the app to the foreground.
        if (intent != null && startedActivityCount.get() == 0) {
            // notification: 通过通知唤醒
            if (intent.hasExtra("notification_id") || intent.hasExtra("from_notification")) {
                // Notification extras are checked first, so an intent that also carries data is
                // still reported as notification.
                resumeReason = "notification";
            }
            // deep_link: 通过深度链接唤醒
            else if (intent.getData() != null && intent.getData().getScheme() != null) {
                // Any data URI with a scheme counts, whatever the scheme is.
                resumeReason = "deep_link";
            }
        }
    }

    /**
     * Records the activity, cancels any pending background report, then increments the count; only
     * the change from 0 to 1 that is not caused by a configuration change, and only if no
     * foreground has been reported yet, builds and sends the foreground event.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        // 保存当前Activity的WeakReference，避免内存泄漏
        currentActivityRef = new WeakReference<>(activity);

        // 记录最后前台Activity名称
        lastActivityName = (activity != null) ? activity.getClass().getName() : "unknown";

        // 取消待执行的后台上报任务（防抖处理，避免Activity切换误报）
        if (pendingBackgroundTask != null) {
            // Removing the debounced task here means that moving between activities, which stops
            // one and starts another within 700 ms, produces no background/foreground pair.
            mainHandler.removeCallbacks(pendingBackgroundTask);
            pendingBackgroundTask = null;
        }

        int currentCount = startedActivityCount.incrementAndGet();
        if (currentCount == 1 && !changingConfigurations.get()) {
            // app_foreground事件触发条件：计数变化 且不是配置变化引起的
            // 上报app_foreground，避免重复上报（通过foregroundReported标记）
            if (!foregroundReported.getAndSet(true)) {
                long now = System.currentTimeMillis();
                // Example: background reported at 10,000 and start at 14,500 gives 4,500 ms; with
                // no prior background the value is 0.
                long backgroundDuration = lastBackgroundTime > 0L ? now - lastBackgroundTime : 0L;

                // 记录前台开始时间戳
                lastForegroundTime = now;

                // 获取当前Activity类型
                Activity currentActivity = (currentActivityRef != null) ? currentActivityRef.get() : null;
                String activityType = getActivityType(currentActivity);

                // 构建额外属性
                Map<String, Object> extraProperties = new HashMap<>();
                extraProperties.put("background_duration", backgroundDuration);
                extraProperties.put("resume_reason", resumeReason);
                extraProperties.put("last_activity", lastActivityName);
                // launch_type：首次=first，热启动=hot，温启动=warm，冷启动=cold
                String launchType = "first";
                // Thresholds are exclusive upper bounds: 2,999 ms is hot, 3,000 ms is warm, 29,999
                // ms is warm and 30,000 ms is cold; a duration of 0 is first.
                if (backgroundDuration == 0L) {
                    launchType = "first"; // 首次冷启动
                } else if (backgroundDuration < 3000L) { // 小于3秒
                    launchType = "hot"; // 热启动
                } else if (backgroundDuration < 30000L) { // 3-30秒
                    launchType = "warm"; // 温启动
                } else { // 30秒以上
                    launchType = "cold"; // 冷启动
                }
                extraProperties.put("launch_type", launchType);
                // network_type：当前网络状态
                String networkType = NetworkUtils.getNetworkType(AppContextHolder.context);
                extraProperties.put("network_type", networkType);
                // context_activity_type：Activity类型
                if (activityType != null && !"normal".equals(activityType)) {
                    extraProperties.put("context_activity_type", activityType);
                }

                // 使用ObservabilityManager上报app_foreground事件
                ObservabilityManager observabilityManager = ObservabilityManager.getInstance();
                if (observabilityManager.enabled) {
                    try {
                        EventBuilder builder = new EventBuilder().setTrackId(null).setTrackBackData(null);
                        builder.properties.put("background_duration", backgroundDuration);
                        builder.properties.put("resume_reason", resumeReason);
                        observabilityManager.track("55a6e66f", builder.addProperties(extraProperties).build());
                    } catch (Exception e) {
                        TapADLogger.e("ObservabilityManager: Error tracking app_foreground", e);
                    }
                }

                // 重置唤醒原因为默认值
                resumeReason = "user_action";
            }
        }
    }

    /**
     * Reports a resumed lifecycle event, then uses the resume as a moment to check whether
     * installs the user was sent to finish actually happened.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        // 上报activity_lifecycle事件：resumed
        String activityName = (activity != null) ? activity.getClass().getName() : "unknown";
        String activityType = getActivityType(activity);

        // 使用ObservabilityManager上报
        ObservabilityManager observabilityManager = ObservabilityManager.getInstance();
        if (observabilityManager.enabled) {
            try {
                EventBuilder builder = new EventBuilder().setTrackId(null).setTrackBackData(null);
                builder.properties.put("lifecycle_state", "resumed");
                builder.properties.put("activity_name", activityName);
                builder.properties.put("activity_type", activityType);
                observabilityManager.track("f745a67f", builder.addProperties(null).build());
            } catch (Exception e) {
                TapADLogger.e("ObservabilityManager: Error tracking activity_lifecycle", e);
            }
        }

        // Activity resume 时检查待确认的安装流程，必要时启动安装检测重试
        try {
            InstallPendingRegistry registry = InstallPendingRegistry.getInstance();

            // 清理过期的记录
            long now = System.currentTimeMillis();
            // Entries older than EXPIRE_TIME_MS, measured from registeredAt, are dropped before
            // any check so they never start a retry.
            for (Map.Entry<Integer, InstallPendingRegistry.PendingFile> entry : registry.pendingFiles.entrySet()) {
                if (now - entry.getValue().registeredAt
                        > InstallPendingRegistry.EXPIRE_TIME_MS) {
                    registry.pendingFiles.remove(entry.getKey());
                }
            }

            // 遍历待确认的安装流程
            InstallPendingRegistry.PendingFile[] pendingFiles =
                    registry.pendingFiles.values().toArray(new InstallPendingRegistry.PendingFile[0]);
            if (pendingFiles.length != 0) {
                Context appContext = activity.getApplicationContext();
                for (InstallPendingRegistry.PendingFile pendingFile : pendingFiles) {
                    // 至少等待2s再判定，给系统弹窗一点时间
                    long waitedMs = System.currentTimeMillis() - pendingFile.registeredAt;
                    // An entry registered 1,500 ms ago is skipped on this resume, while one
                    // registered 2,500 ms ago and still not installed gets a retry task;
                    // scheduleInstallCheck ignores installIDs that already have a task, so
                    // repeated resumes do not stack checks.
                    if (waitedMs >= 2000L && !PackageChecker.isPackageInstalled(appContext, pendingFile.pkgName)) {
                        // 未安装：启动安装检测重试
                        scheduleInstallCheck(appContext, pendingFile.installID);
                    }
                }
            }
        } catch (Exception e) {
            TapADLogger.e("LifecycleEnvTracker: Error checking pending install cancellation", e);
        }
    }

    /**
     * Mirrors onActivityResumed for the paused state, with no install checks.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        // 上报activity_lifecycle事件：paused
        String activityName = (activity != null) ? activity.getClass().getName() : "unknown";
        String activityType = getActivityType(activity);

        // 使用ObservabilityManager上报
        ObservabilityManager observabilityManager = ObservabilityManager.getInstance();
        if (observabilityManager.enabled) {
            try {
                EventBuilder builder = new EventBuilder().setTrackId(null).setTrackBackData(null);
                builder.properties.put("lifecycle_state", "paused");
                builder.properties.put("activity_name", activityName);
                builder.properties.put("activity_type", activityType);
                observabilityManager.track("f745a67f", builder.addProperties(null).build());
            } catch (Exception e) {
                TapADLogger.e("ObservabilityManager: Error tracking activity_lifecycle", e);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // 记录配置变化状态（必须在计数变化前完成）
        changingConfigurations.set(activity.isChangingConfigurations());

        // 如果是配置变化，设置background_reason，否则恢复默认值
        if (activity.isChangingConfigurations()) {
            backgroundReason = "config_change";
        } else {
            backgroundReason = "user_action";
        }

        // Example: the only visible activity stops normally, the count goes 1 to 0 and
        // onAppBackground is posted 700 ms later; if it stops for rotation, nothing is posted and
        // foregroundReported stays true across the recreation.
        int currentCount = startedActivityCount.decrementAndGet();
        if (currentCount == 0) {
            // 没有任何Activity可见，使用延迟执行进行防抖（约700ms）
            if (!changingConfigurations.get()) {
                // pendingBackgroundTask用于延迟执行后台上报任务
                // 这样可以避免Activity切换时的误报
                pendingBackgroundTask = this::onAppBackground;
                mainHandler.postDelayed(pendingBackgroundTask, 700);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // 无需处理
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // 无需处理
    }

    /**
     * All three network events go through requestNetworkCheck; the comparison in onNetworkChanged
     * turns repeated callbacks for the same state into a single report.
     */
    public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            requestNetworkCheck();
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            requestNetworkCheck();
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            requestNetworkCheck();
        }
    }

    /**
     * 在主线程执行网络状态检查
     */
    public void requestNetworkCheck() {
        // Posting to the main looper keeps networkType and the listener registry updates on one
        // thread, whatever thread the callback arrived on.
        mainHandler.post(this::onNetworkChanged);
    }

    /**
     * Re-reads the network type and acts only when it differs from the cached value: it notifies
     * Wi-Fi listeners, reports the transition, then caches the new type.
     */
    private void onNetworkChanged() {
        // 重新读取网络类型
        Context appContext = AppContextHolder.context;
        if (appContext == null) {
            return;
        }

        String newNetworkType = NetworkUtils.getNetworkType(appContext);
        if (!newNetworkType.equals(networkType)) {
            String fromType = networkType;
            // 检查WiFi状态变化并通知广告曝光监听器
            Context context = AppContextHolder.context;
            if (context != null) {
                // 检查WiFi状态
                NetworkListenerRegistry registry = NetworkListenerRegistry.getInstance();
                // Listeners are fired only when Wi-Fi is connected at the time of a type change;
                // otherwise they stay registered.
                if (!registry.listeners.isEmpty()) {
                    // 获取当前WiFi状态
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    boolean isWifiConnected = (wifiInfo != null && wifiInfo.isConnected());

                    // 当检测到WiFi连接时，通知所有监听器
                    if (isWifiConnected) {
                        // 通知所有注册的监听器，通知后移除该监听器
                        for (WeakReference<NetworkListenerRegistry.NetworkListener> ref : registry.listeners) {
                            NetworkListenerRegistry.NetworkListener listener = ref.get();
                            if (listener != null) {
                                try {
                                    listener.onWifiConnected();
                                } catch (Throwable e) {
                                }
                            }
                            registry.listeners.remove(ref);
                        }
                    }
                }
            }
            // 确定连接质量
            String networkQuality = "unknown";
            // Example: a change to "4" reports quality good; "2" and "5" both map to excellent,
            // and any unlisted code maps to unknown.
            switch (newNetworkType) {
                case "0": // NONE
                    networkQuality = "none";
                    break;
                case "2": // WIFI
                    networkQuality = "excellent";
                    break;
                case "3": // 3G
                    networkQuality = "fair";
                    break;
                case "4": // 4G
                    networkQuality = "good";
                    break;
                case "5": // 5G
                    networkQuality = "excellent";
                    break;
                default:
                    networkQuality = "unknown";
                    break;
            }

            // 使用ObservabilityManager上报
            ObservabilityManager observabilityManager = ObservabilityManager.getInstance();
            // networkTypeName maps unlisted codes to mobile, while the quality switch above maps
            // them to unknown.
            String fromName = networkTypeName(fromType);
            String toName = networkTypeName(newNetworkType);
            if (observabilityManager.enabled) {
                try {
                    EventBuilder builder = new EventBuilder().setTrackId(null).setTrackBackData(null);
                    builder.properties.put("from_network", fromName);
                    builder.properties.put("to_network", toName);
                    builder.properties.put("network_quality", networkQuality);
                    observabilityManager.track("fc3b8111", builder.addProperties(null).build());
                } catch (Exception e) {
                    TapADLogger.e("ObservabilityManager: Error tracking network_state_change", e);
                }
            }
            // Updated even when observability is disabled, so the next comparison is always
            // against the latest seen type.
            networkType = newNetworkType;
        }
    }

    /**
     * Tracks screen state for the background reason, and marks a screen-on while backgrounded as
     * the wake reason.
     */
    public final class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // 处理屏幕关闭
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                screenOff = true;
            }
            // 处理屏幕打开
            else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                screenOff = false;
                // 如果应用在后台，设置resume_reason为screen_on
                if (startedActivityCount.get() == 0) {
                    resumeReason = "screen_on";
                }
            }
        }
    }

    // 计算当前原因并上报app_background
    private void onAppBackground() {
        // 双重确认：确保计数为0（防止快速切换时的误报）
        if (startedActivityCount.get() == 0) {
            // 仅当确实由前台进入后台且尚未上报时才上报（防止重复上报）
            if (foregroundReported.getAndSet(false)) {
                long now = System.currentTimeMillis();
                // Example: foreground at 50,000 and background at 170,000 gives 120,000 ms.
                long durationMs = lastForegroundTime > 0L ? now - lastForegroundTime : 0L;

                // 记录后台开始时间戳
                lastBackgroundTime = now;

                // 根据屏幕状态确定后台原因
                String backgroundReason = this.backgroundReason;
                // Screen-off takes precedence over both config_change and user_action.
                if (screenOff) {
                    backgroundReason = "screen_off";
                }

                // 构建额外属性
                Map<String, Object> extraProperties = new HashMap<>();
                extraProperties.put("foreground_duration", durationMs);
                extraProperties.put("background_reason", backgroundReason);
                extraProperties.put("last_activity", lastActivityName);
                // memory_level：内存级别
                String memoryLevel = "normal";
                try {
                    ActivityManager activityManager = (ActivityManager) AppContextHolder.context.getSystemService(Context.ACTIVITY_SERVICE);
                    if (activityManager != null) {
                        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                        activityManager.getMemoryInfo(memoryInfo);
                        if (memoryInfo.lowMemory) {
                            memoryLevel = "low";
                        } else {
                            // Example: 1.5 GB free of 6 GB gives 25 percent, which is normal;
                            // below 20 is low and 50 or above is high. Any exception here,
                            // including a null context, leaves the level at normal.
                            long availableMemoryPercent = memoryInfo.availMem * 100 / memoryInfo.totalMem;
                            if (availableMemoryPercent < 20) {
                                memoryLevel = "low";
                            } else if (availableMemoryPercent < 50) {
                                memoryLevel = "normal";
                            } else {
                                memoryLevel = "high";
                            }
                        }
                    }
                } catch (Exception e) {
                    TapADLogger.e("LifecycleEnvTracker: Error getting memory level", e);
                }
                extraProperties.put("memory_level", memoryLevel);
                // context_activity_type：Activity类型
                Activity currentActivity = (currentActivityRef != null) ? currentActivityRef.get() : null;
                String activityType = getActivityType(currentActivity);
                if (activityType != null && !"normal".equals(activityType)) {
                    extraProperties.put("context_activity_type", activityType);
                }

                // 使用ObservabilityManager上报app_background事件
                ObservabilityManager observabilityManager = ObservabilityManager.getInstance();
                if (observabilityManager.enabled) {
                    try {
                        EventBuilder builder = new EventBuilder().setTrackId(null).setTrackBackData(null);
                        builder.properties.put("foreground_duration", durationMs);
                        builder.properties.put("background_reason", backgroundReason);
                        observabilityManager.track("757da107", builder.addProperties(extraProperties).build());
                    } catch (Exception e) {
                        TapADLogger.e("ObservabilityManager: Error tracking app_background", e);
                    }
                }

                // 重置后台原因为默认值
                this.backgroundReason = "user_action";
            }
        }
        // Cleared whether or not a report was sent, so onActivityStarted does not try to remove a
        // task that has already run.
        pendingBackgroundTask = null;
    }

    // 监听系统报包安装
    public final class PackageInstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 检查是否是包安装相关的广播
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) || Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
                String packageName = null;
                if (intent.getData() != null) {
                    // For data package:com.example.game the scheme-specific part is
                    // com.example.game.
                    packageName = intent.getData().getSchemeSpecificPart();
                }
                if (packageName != null) {
                    // 收到 PACKAGE_ADDED 后查 InstallPendingRegistry 判定成功
                    try {
                        InstallPendingRegistry registry = InstallPendingRegistry.getInstance();

                        // 清理过期的记录
                        long now = System.currentTimeMillis();
                        for (Map.Entry<Integer, InstallPendingRegistry.PendingFile> entry : registry.pendingFiles.entrySet()) {
                            if (now - entry.getValue().registeredAt
                                    > InstallPendingRegistry.EXPIRE_TIME_MS) {
                                registry.pendingFiles.remove(entry.getKey());
                            }
                        }

                        // 遍历待确认的安装流程，查找匹配的package name
                        InstallPendingRegistry.PendingFile[] pendingFiles =
                                registry.pendingFiles.values().toArray(new InstallPendingRegistry.PendingFile[0]);
                        // Only the first pending file with a matching package is finalized because
                        // of the break; its retry task is cancelled first so it cannot later
                        // report a failure for an install that succeeded.
                        for (InstallPendingRegistry.PendingFile pendingFile : pendingFiles) {
                            // 包名校验
                            if (packageName.equals(pendingFile.pkgName)) {
                                // 按 installID 清理对应重试任务
                                int installID = pendingFile.installID;
                                InstallRetryTask t = retryTasks.remove(installID);
                                if (t != null) {
                                    mainHandler.removeCallbacks(t);
                                }

                                // 直接执行安装完成逻辑（AdEvent与监听）
                                finalizeInstall(context.getApplicationContext(), pendingFile);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // 忽略异常，不影响主流程
                    }

                    // 使用ObservabilityManager上报app_install_detected事件
                    // detection_method=broadcast_receiver: 通过BroadcastReceiver检测
                    // time_since_download=null: 暂时留空
                    ObservabilityManager observabilityManager = ObservabilityManager.getInstance();
                    if (observabilityManager.enabled) {
                        try {
                            EventBuilder builder = new EventBuilder().setTrackId(null).setTrackBackData(null);
                            builder.properties.put("package_name", packageName);
                            builder.properties.put("detection_method", "broadcast_receiver");
                            builder.properties.put("time_since_download", null);
                            observabilityManager.track("ab76d7c5", builder.addProperties(null).build());
                        } catch (Exception e) {
                            TapADLogger.e("ObservabilityManager: Error tracking app_install_detected", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取Activity类型
     *
     * @param activity Activity实例
     * @return Activity类型：splash、reward、interstitial、feed、banner、browser、normal等
     */
    public static String getActivityType(Activity activity) {
        if (activity == null) {
            return null;
        }
        String className = activity.getClass().getName();

        // 通过类名判断
        if (className.contains("Splash")) {
            return "splash";
        }
        if (className.contains("Reward")) {
            return "reward";
        }
        if (className.contains("Interstitial")) {
            return "interstitial";
        }
        if (className.contains("Feed")) {
            return "feed";
        }
        if (className.contains("Banner")) {
            return "banner";
        }
        if (className.contains("Browser")) {
            return "browser";
        }

        // 默认返回normal
        return "normal";
    }

    /**
     * Codes 1 and anything else not listed fall into mobile; a null type would throw from the
     * switch.
     */
    public static String networkTypeName(String type) {
        switch (type) {
            case "0":
                return "none";
            case "2":
                return "wifi";
            case "3":
                return "3g";
            case "4":
                return "4g";
            case "5":
                return "5g";
            default:
                return "mobile";
        }
    }

    /**
     * 启动指定安装流程的安装检测重试（已存在则忽略）
     */
    public void scheduleInstallCheck(Context context, int installID) {
        if (context != null && installID >= 0) {
            if (retryTasks.containsKey(installID)) {
                return;
            }
            InstallRetryTask task = new InstallRetryTask(context.getApplicationContext(), installID);
            retryTasks.put(installID, task);
            mainHandler.postDelayed(task, retryDelaysMs[0]);
        }
    }

    /**
     * Each task counts its own failed checks and reposts itself until the package is seen, the
     * registry entry disappears, or the delays are used up.
     */
    public final class InstallRetryTask implements Runnable {
        private final Context appContext;
        private final int installId;
        private int attempts = 0;

        public InstallRetryTask(Context context, int installId) {
            this.appContext = context;
            this.installId = installId;
        }

        @Override
        public void run() {
            // 从注册表恢复上下文
            InstallPendingRegistry.PendingFile pendingFile = InstallPendingRegistry.getInstance().get(installId);
            // A missing entry means it was finalized, expired or removed elsewhere, so the task
            // only drops itself from retryTasks.
            if (pendingFile == null) {
                retryTasks.remove(installId);
                return;
            }

            // 检查是否已安装
            boolean isInstalled = PackageChecker.isPackageInstalled(appContext, pendingFile.pkgName);

            // This path stops retrying but neither removes the registry entry nor reports success;
            // removeCallbacks only clears any further post of this task.
            if (isInstalled) {
                InstallRetryTask t = retryTasks.remove(installId);
                if (t != null) {
                    mainHandler.removeCallbacks(t);
                }
                return;
            }

            // attempts goes 1, 2, 3; the third failure reaches retryDelaysMs.length and ends the
            // retries.
            attempts++;
            if (attempts >= retryDelaysMs.length) {
                // 重试次数已用完，上报安装失败
                // 从注册表获取最新数据，并直接从注册表中移除（避免延迟清理导致后续误报）
                final InstallPendingRegistry.PendingFile removedFile = InstallPendingRegistry.getInstance().remove(installId);

                InstallRetryTask t = retryTasks.remove(installId);
                if (t != null) {
                    mainHandler.removeCallbacks(t);
                }

                if (removedFile == null) {
                    // 数据已不存在，可能是已经被处理过了（例如在重试期间收到了 PACKAGE_REPLACED 广播）
                    return;
                }

                // 清理与本次安装相关的监听
                InstallListenerManager.unregister(removedFile.pkgName);

                // 只在重试次数用完后才上报安装失败（用户取消安装）
                try {
                    // 重试失败说明用户在系统确认界面点击了"取消"
                    if (removedFile.adInfo != null) {
                        AdEventReporter.reportInstallFailure(
                                removedFile.adInfo,
                                removedFile.apkFilePath,
                                4,
                                "User cancelled at system confirmation",
                                "user_cancel",
                                "package_installer",
                                removedFile.appRunCalled,
                                removedFile.appInstallHelperCalled,
                                "lifecycle_tracker");
                    }
                    InstallHelper.InstallStatusListener listener = removedFile.listener;
                    if (listener != null) {
                        listener.onInstallStatus(false);
                    }
                } catch (Exception e) {
                    TapADLogger.e("LifecycleEnvTracker: Failed to report user cancelled install", e);
                }
                return;
            }

            // 继续重试：在重试期间继续检测包名
            mainHandler.postDelayed(this, retryDelaysMs[attempts]);
        }
    }

    /**
     * Concludes a successful install: it claims the registry entry by installID, unregisters
     * install listeners, fires the monitor URLs, and reports success to the ad reporter, to
     * observability and to the caller's listener.
     */
    public static void finalizeInstall(Context context, InstallPendingRegistry.PendingFile file) {

        if (context == null || file.pkgName == null || file.pkgName.length() == 0) {
            return;
        }

        // 清空注册表里的installID及pendingfile
        InstallPendingRegistry.PendingFile pendingFile = InstallPendingRegistry.getInstance().remove(file.installID);

        // A null result means another path has already claimed this installID, so nothing is
        // reported twice.
        if (pendingFile == null) {
            return;
        }
        InstallListenerManager.unregister(pendingFile.pkgName);

        try {
            // 监测app包安装
            if (pendingFile.adInfo != null && pendingFile.adInfo.installedMonitorUrls != null && !pendingFile.adInfo.installedMonitorUrls.isEmpty()) {
                // Monitor URLs are fired only when the list is present and non-empty.
                MonitorReporter.report(pendingFile.adInfo.installedMonitorUrls, null, pendingFile.adInfo.getInstalledMonitorHeaderListWrapper());
            }

            // 上报安装完成事件
            long endTime = System.currentTimeMillis();
            // Duration is measured from registration; registered at 100,000 and finalized at
            // 160,000 reports 60,000 ms.
            AdEventReporter.reportInstallSuccess(
                    pendingFile.adInfo, pendingFile.apkFilePath, pendingFile.pkgName, endTime - pendingFile.registeredAt, "package_installer", pendingFile.appRunCalled, pendingFile.appInstallHelperCalled);

            // Observ 采集：安装完成
            try {
                // Observability failures are swallowed so they cannot block the listener callback
                // below.
                String trackBackId = pendingFile.adInfo != null && pendingFile.adInfo.trackBackData != null ? pendingFile.adInfo.trackBackData.trackBackId : null;
                ObservabilityManager.getInstance().trackInstallSuccess(
                        trackBackId, pendingFile.adInfo != null ? pendingFile.adInfo.trackId : null, pendingFile.pkgName);
            } catch (Throwable ignored) {
            }

            // 如果有监听器，调用其回调方法
            InstallHelper.InstallStatusListener listener = pendingFile.listener;
            if (listener != null) {
                try {
                    // A throwing listener is ignored; an exception from the reporters above skips
                    // the listener and is logged.
                    listener.onInstallStatus(true);
                } catch (Exception ignored) {
                }
            }

        } catch (Exception e) {
            TapADLogger.e("LifecycleEnvTracker: Failed to finalize install success by package broadcast", e);
        }
    }
}
