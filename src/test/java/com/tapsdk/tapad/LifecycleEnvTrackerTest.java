/*
 * Drives the SDK's lifecycle tracker through Robolectric activities, broadcasts and looper time,
 * then checks the events ObservabilityManager recorded. Each test starts from startApp, which
 * clears the shared singletons and runs Application.onCreate again, so no tracker state, pending
 * install or network listener carries over between tests. Time moves only through idle, which
 * advances the main looper clock. The delays the SDK posts and the timestamps it writes both
 * follow that clock, so the durations asserted are exact. The helpers all and last read recorded
 * events by name, and away performs one full background-and-return cycle.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.tapsdk.tapad.ObservabilityManager.Event;
import com.tapsdk.tapad.internal.install.InstallPendingRegistry;
import com.tapsdk.tapad.internal.ui.views.web.BrowserActivity;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.AppInfo;
import com.tapsdk.tapad.model.entities.TrackBackData;
import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;

import org.egret.android_template.MainActivity;
import org.egret.android_template.PrivacyActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** LifecycleEnvTracker as the app runs it: SDK init at process start with the agreement saved. */
@RunWith(RobolectricTestRunner.class)
// instrumented so that System.currentTimeMillis() in the SDK follows the looper clock
@Config(instrumentedPackages = "com.tapsdk.tapad")
public class LifecycleEnvTrackerTest {
    /**
     * Names of the events the tests look up; PKG is the package the stub install ad targets in
     * stub and packageAdded.
     */
    static final String FG = "55a6e66f", BG = "757da107", PKG = "com.example.game";
    Application app;
    /**
     * Number of times the wifi listener ran.
     */
    int told;
    /**
     * The registry holds listeners only through a WeakReference, so this field is what keeps the
     * lambda reachable while a test runs.
     */
    NetworkListenerRegistry.NetworkListener wifi = () -> told++;

    @Before
    public void startApp() {
        ObservabilityManager.getInstance().events.clear();
        InstallPendingRegistry.getInstance().pendingFiles.clear();
        NetworkListenerRegistry.getInstance().listeners.clear();
        // Cleared along with the SDK config and the context holder so that the onCreate call below
        // starts the SDK from nothing.
        LifecycleEnvTracker.INSTANCE = null;
        TapAdSdk.config = null;
        AppContextHolder.context = null;
        app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the agreement is already stored when onCreate runs the
        // init.
        app.getSharedPreferences("privacy", Context.MODE_PRIVATE).edit().putBoolean("agreed", true).commit();
        app.onCreate();
    }

    /**
     * Advances the main looper clock by ms and runs every task that falls due in that span;
     * idle(0) runs only what is already queued.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Events with the given name, in the order they were recorded.
     */
    static List<Event> all(String name) {
        return ObservabilityManager.getInstance().events.stream()
                .filter(e -> e.name.equals(name)).collect(Collectors.toList());
    }

    /**
     * Value under key in the newest event of that name, or null when there is none, so a missing
     * event and a missing key look the same.
     */
    static Object last(String name, String key) {
        List<Event> l = all(name);
        return l.isEmpty() ? null : l.get(l.size() - 1).data.get(key);
    }

    /**
     * One background round trip: the BG event appears only after 700 ms stopped, and background
     * time counts from that event, so away(m, 2000) gives a return with background_duration 2000.
     */
    static void away(ActivityController<?> m, long ms) {
        m.pause().stop();
        idle(700 + ms);
        m.restart().resume();
    }

    @Test
    public void foregroundBackgroundAndReturn() {
        ActivityController<PrivacyActivity> p = Robolectric.buildActivity(PrivacyActivity.class).setup();
        // agreed: PrivacyActivity opens MainActivity and finishes
        p.pause();
        // MainActivity is built from the very intent PrivacyActivity started.
        ActivityController<MainActivity> m = Robolectric.buildActivity(MainActivity.class,
                shadowOf(p.get()).getNextStartedActivity()).setup();
        // PrivacyActivity stops only after MainActivity is set up, so one activity is always
        // started during the hand-off.
        p.stop().destroy();
        idle(1000);
        // A full second later there is still one FG event and no BG event, so the switch between
        // the two activities counts as a single stay.
        assertEquals(1, all(FG).size());
        assertEquals("first", last(FG, "launch_type"));
        assertTrue(all(BG).isEmpty());

        m.pause().stop();
        idle(700);
        Event fg = all(FG).get(0), bg = all(BG).get(0);
        // foreground_duration equals the gap between the two events' own recorded times.
        assertEquals(bg.time - fg.time, bg.data.get("foreground_duration"));
        assertEquals("user_action", bg.data.get("background_reason"));
        assertEquals("normal", bg.data.get("memory_level"));

        idle(2000);
        m.restart().resume();
        assertEquals("hot", last(FG, "launch_type"));
        // The value is 2000, not 2700: the 700 ms stopped before BG was recorded are not part of
        // background_duration.
        assertEquals(2000L, last(FG, "background_duration"));
        // Only resumed and paused reach this event: PrivacyActivity resumed and paused, then
        // MainActivity resumed, paused and resumed again.
        assertEquals("[resumed, paused, resumed, paused, resumed]", all("f745a67f").stream()
                .map(e -> e.data.get("lifecycle_state")).collect(Collectors.toList()).toString());
    }

    @Test
    public void debounceAndLaunchTypeByTimeAway() {
        ActivityController<MainActivity> m = Robolectric.buildActivity(MainActivity.class).setup();
        m.pause().stop();
        // 699 ms is one short of the 700 ms delay, so returning then leaves no BG event and no
        // second FG event.
        idle(699);
        m.restart().resume();
        idle(5000);
        assertEquals(1, all(FG).size());
        assertTrue(all(BG).isEmpty());
        // Launch type follows background_duration: under 3000 ms hot, 3000 to 29999 warm, 30000 or
        // more cold; each away call lands on one side of a boundary.
        away(m, 2999);
        assertEquals("hot", last(FG, "launch_type"));
        away(m, 3000);
        assertEquals("warm", last(FG, "launch_type"));
        away(m, 29999);
        assertEquals("warm", last(FG, "launch_type"));
        away(m, 30000);
        assertEquals("cold", last(FG, "launch_type"));
    }

    @Test
    public void screenOffAndOnSetReasons() {
        ActivityController<MainActivity> m = Robolectric.buildActivity(MainActivity.class).setup();
        // Sent before the stop, so the next BG event carries screen_off instead of user_action.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        m.pause().stop();
        idle(700);
        assertEquals("screen_off", last(BG, "background_reason"));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Delivers the queued broadcast without moving the clock.
        idle(0);
        m.restart().resume();
        assertEquals("screen_on", last(FG, "resume_reason"));
        // A cycle with no screen broadcasts goes back to user_action on both sides, so a screen
        // reason applies only to the cycle it was sent in.
        away(m, 0);
        assertEquals("user_action", last(BG, "background_reason"));
        assertEquals("user_action", last(FG, "resume_reason"));
    }

    @Test
    public void memoryLevelFromFreeShare() {
        ActivityController<MainActivity> m = Robolectric.buildActivity(MainActivity.class).setup();
        String[] want = {"low", "normal", "normal", "high", "low"};
        // Free share is availMem / totalMem: 19%, 20%, 49%, 50%, 90%. Below 20% is low, 20 to 49%
        // normal, 50% and up high, except that the lowMemory flag set on the last case makes even
        // 90% low.
        long[] avail = {19, 20, 49, 50, 90};
        for (int i = 0; i < 5; i++) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            mi.totalMem = 1000;
            mi.availMem = avail[i] * 10;
            mi.lowMemory = i == 4;
            // Set before away, so the reading made for the next BG event sees this case.
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
            away(m, 0);
            assertEquals(want[i], last(BG, "memory_level"));
        }
    }

    /**
     * Makes the given network active and calls onAvailable on every callback the SDK registered.
     * The Network argument is null, so the names checked afterwards come from the NetworkInfo set
     * here.
     */
    void network(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(ni);
        shadowOf(cm).setNetworkInfo(type, ni);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onAvailable(null);
        }
        idle(0);
    }

    @Test
    public void networkChangeAndWifiListeners() {
        NetworkListenerRegistry.getInstance().listeners.add(new WeakReference<>(wifi));
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        // The first change starts from mobile, the name networkTypeName gives for code 1 and for
        // unknown codes.
        assertEquals("mobile", last("fc3b8111", "from_network"));
        assertEquals("4g", last("fc3b8111", "to_network"));
        // A change to mobile data does not call the wifi listeners.
        assertEquals(0, told);
        network(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals("4g", last("fc3b8111", "from_network"));
        assertEquals("wifi", last("fc3b8111", "to_network"));
        assertEquals(1, told);
        // A listener is removed once it is told, so a later wifi change would not call it again.
        assertTrue(NetworkListenerRegistry.getInstance().listeners.isEmpty());
        network(ConnectivityManager.TYPE_WIFI, 0);
        // Switching to the network already in place records no new event.
        assertEquals(2, all("fc3b8111").size());
    }

    /**
     * Launches the stub install activity for an ad on PKG, with one installed monitor URL or none
     * when url is null. The activity's result callback writes into got[0], which stays null until
     * the install is decided.
     */
    ActivityController<?> stub(String url, Boolean[] got) {
        AdInfo ad = new AdInfo();
        ad.spaceId = 1001988L;
        ad.trackBackData = new TrackBackData();
        ad.trackBackData.trackBackId = "tb";
        ad.appInfo = new AppInfo();
        ad.appInfo.packageName = PKG;
        ad.installedMonitorUrls = url == null ? null : new ArrayList<>(Collections.singletonList(url));
        return Robolectric.buildActivity(Stub_Install_or_OpenApp_Translucent_Activity.class,
                Stub_Install_or_OpenApp_Translucent_Activity.createIntent(app, null, ad, ok -> got[0] = ok,
                        AdType.InterstitialAd)).setup();
    }

    /**
     * The package is put into the package manager before the PACKAGE_ADDED broadcast, and idle(0)
     * delivers that broadcast on the main looper.
     */
    void packageAdded(String name) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = name;
        shadowOf(app.getPackageManager()).installPackage(pi);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + name)));
        idle(0);
    }

    @Test
    public void installConfirmedByPackageAdded() throws Exception {
        try (MonitorServer server = new MonitorServer()) {
            Boolean[] got = {null};
            stub(server.url("/installed"), got);
            // The broadcast alone settles the install: the result is true, both success events
            // appear, the installed monitor URL is requested and the pending entry is removed.
            packageAdded(PKG);
            assertEquals(true, got[0]);
            assertEquals("tb", last("install_success", "track_back_data"));
            assertEquals("package_installer", last("ad_install_success", "install_method"));
            assertEquals("/installed", server.take().uri);
            assertTrue(InstallPendingRegistry.getInstance().pendingFiles.isEmpty());
        }
    }

    @Test
    public void installFailsAfterThreeChecks() {
        Boolean[] got = {null};
        ActivityController<?> s = stub(null, got);
        // registeredAt is on the uptime clock, so idle(at + x - SystemClock.uptimeMillis()) moves
        // to x ms after registration wherever the clock stands.
        long at = InstallPendingRegistry.getInstance().pendingFiles.values().iterator().next().registeredAt;
        idle(at + 1999 - SystemClock.uptimeMillis());
        // Resumes at 1999 ms and then at 2000 ms after registration.
        s.pause().resume();
        idle(1);
        s.pause().resume();
        // Still no result 15000 ms after the resume at the 2000 ms mark; one millisecond later the
        // result is false with user_cancel.
        idle(at + 2000 + 14999 - SystemClock.uptimeMillis());
        assertNull(got[0]);
        idle(1);
        assertEquals(false, got[0]);
        assertEquals("user_cancel", last("ad_install_failure", "reason"));
        assertTrue(InstallPendingRegistry.getInstance().pendingFiles.isEmpty());
    }

    @Test
    public void broadcastFinalizesOnlyItsPackageDuringRetries() {
        Boolean[] got = {null};
        ActivityController<?> s = stub(null, got);
        idle(2000);
        s.pause().resume();
        idle(2000);
        // A PACKAGE_ADDED for another package leaves the pending install open.
        packageAdded("com.example.other");
        assertNull(got[0]);
        packageAdded(PKG);
        assertEquals(true, got[0]);
        // Once the result is true, the rest of the wait passes without a failure event and the
        // result stays true.
        idle(20000);
        assertEquals(true, got[0]);
        assertTrue(all("ad_install_failure").isEmpty());
    }

    static class RewardSplashActivity extends Activity {
    }

    static class RewardActivity extends Activity {
    }

    @Test
    public void activityTypeAndNetworkNames() {
        // The two nested classes differ only in name, so the type is read from the class name; a
        // name holding both Splash and Reward counts as splash.
        assertEquals("splash", LifecycleEnvTracker.getActivityType(new RewardSplashActivity()));
        assertEquals("reward", LifecycleEnvTracker.getActivityType(new RewardActivity()));
        assertEquals("browser", LifecycleEnvTracker.getActivityType(new BrowserActivity()));
        assertEquals("normal", LifecycleEnvTracker.getActivityType(new MainActivity()));
        assertNull(LifecycleEnvTracker.getActivityType(null));
        // Codes 0 to 5 map to fixed names; anything else, such as unknown, falls back to mobile.
        String[] names = {"none", "mobile", "wifi", "3g", "4g", "5g", "mobile"};
        String[] codes = {"0", "1", "2", "3", "4", "5", "unknown"};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(names[i], LifecycleEnvTracker.networkTypeName(codes[i]));
        }
    }
}
