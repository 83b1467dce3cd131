/*
 * Robolectric tests for the launch flow: the privacy dialog on first start, SDK setup only in a
 * later process after agreement, the game activity's JS interfaces, the ad callbacks, and the
 * restart helpers. setUp nulls every static that the startup path fills, so each test begins like
 * a process that never initialized. The launch, started, agreedStart and game helpers chain
 * together: agreedStart saves an agreement through the dialog and then reruns
 * Application.onCreate, as a fresh process would. The ad tests read the stubs' log lines and their
 * record of calls into the game, and the restart tests turn System.exit into a catchable
 * exception.
 */
package org.egret.android_template;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.github.gzuliyujiang.oaid.DeviceIdentifier;
import com.tapsdk.tapad.AppContextHolder;
import com.tapsdk.tapad.LifecycleEnvTracker;
import com.tapsdk.tapad.TapAdSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    Application app;
    /**
     * Reflective handle to DeviceIdentifier's private static application field; tests read it to
     * see whether register ran.
     */
    Field registered;

    @Before
    public void setUp() throws Exception {
        // Statics outlive a single test in the same Robolectric environment, so the four fields
        // below are cleared for isolation.
        app = RuntimeEnvironment.getApplication();
        LifecycleEnvTracker.INSTANCE = null;
        TapAdSdk.config = null;
        AppContextHolder.context = null;
        registered = DeviceIdentifier.class.getDeclaredField("application");
        registered.setAccessible(true);
        // The field is static, so the receiver argument is ignored and null is passed.
        registered.set(null, null);
    }

    // 启动器 Activity 按下对话框的一个按钮，返回该 Activity
    PrivacyActivity launch(int button) {
        // The manifest's launcher intent gives the activity the same action and category as a real
        // launch.
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        PrivacyActivity a = Robolectric.buildActivity(PrivacyActivity.class, i).setup().get();
        // Null when no dialog was shown, which is fine when button is 0 because d is then never
        // used.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // 0 matches neither BUTTON_POSITIVE (-1) nor BUTTON_NEGATIVE (-2), so it means "press
        // nothing" and is used when no dialog is expected.
        if (button != 0) {
            assertTrue(d.isShowing());
            d.getButton(button).performClick();
            // Runs the work the click posted, such as finish and startActivity, before the caller
            // asserts.
            ShadowLooper.idleMainLooper();
        }
        return a;
    }

    String started(PrivacyActivity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        // Null when nothing was started; otherwise the class name, for comparison with getName().
        return next == null ? null : next.getComponent().getClassName();
    }

    // 已同意后的新进程启动
    void agreedStart() {
        launch(AlertDialog.BUTTON_POSITIVE);
        // Clears the dialog just shown, so a later getLatestAlertDialog returns null unless a new
        // dialog appears.
        ShadowAlertDialog.reset();
        // Reruns application startup, which now finds the stored agreement, as a new process
        // would.
        app.onCreate();
    }

    MainActivity game() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void firstLaunchAgreeSavesAndOpensMain() {
        PrivacyActivity a = launch(AlertDialog.BUTTON_POSITIVE);
        assertTrue(PrivacyActivity.checkIfAlreadyAgreed(app));
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), started(a));
        // Agreeing must not initialize the SDK within the same process; see the toast test further
        // down.
        assertNull(TapAdSdk.config);
    }

    @Test
    public void firstLaunchRefuseClosesAndOpensNothing() {
        PrivacyActivity a = launch(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(PrivacyActivity.checkIfAlreadyAgreed(app));
        assertTrue(a.isFinishing());
        assertNull(started(a));
    }

    @Test
    public void laterStartWithAgreementInitsSdkAndSkipsDialog() throws Exception {
        agreedStart();
        // The same instance here means DeviceIdentifier.register received the application.
        assertSame(app, registered.get(null));
        assertSame(app, AppContextHolder.context);
        assertEquals(1003990, TapAdSdk.config.mediaId);
        assertEquals("战机", TapAdSdk.config.mediaName);
        assertTrue(LifecycleEnvTracker.INSTANCE.initialized.get());
        // With the agreement stored no dialog is expected, so no button is pressed; the next line
        // relies on the reset done in agreedStart.
        PrivacyActivity a = launch(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), started(a));
        game();
        // 生命周期回调注册在 Application 上
        assertEquals(MainActivity.class.getName(), LifecycleEnvTracker.INSTANCE.lastActivityName);
    }

    @Test
    public void startWithoutAgreementInitsNothing() throws Exception {
        // No agreement was saved in this test, so startup is expected to leave every static null.
        app.onCreate();
        assertNull(registered.get(null));
        assertNull(TapAdSdk.config);
        assertNull(AppContextHolder.context);
        assertNull(LifecycleEnvTracker.INSTANCE);
    }

    @Test
    public void mainActivityStartsGame() {
        MainActivity main = game();
        // The Egret root view must be the first child of the content view.
        assertSame(main.nativeAndroid.getRootFrameLayout(),
                ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(2, main.nativeAndroid.externalInterfaces.size());
        assertNotNull(main.nativeAndroid.externalInterfaces.get("showTapAd"));
        assertNotNull(main.nativeAndroid.externalInterfaces.get("showJLTapAd"));
    }

    @Test
    public void showTapAdCpShowsInterstitialOnlyForCp() {
        agreedStart();
        MainActivity main = game();
        // Drops the lines logged during setup, so only this test's ad logs are counted.
        ShadowLog.clear();
        main.nativeAndroid.externalInterfaces.get("showTapAd").callback("jl");
        // Any value other than "cp" (here "jl") must not show an interstitial.
        assertTrue(ShadowLog.getLogsForTag("TapInterstitialAd").isEmpty());
        main.nativeAndroid.externalInterfaces.get("showTapAd").callback("cp");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TapInterstitialAd");
        assertEquals(1, logs.size());
        // The text comes from the TapInterstitialAd stub's show, which logs the request's spaceId.
        assertEquals("show interstitial ad, spaceId=1001988", logs.get(0).msg);
    }

    @Test
    public void showJLTapAdRewardsEachName() {
        agreedStart();
        MainActivity main = game();
        ShadowLog.clear();
        // Each call loads and shows a reward video, whose stubbed onRewardVerify hands back the
        // reward name, so the game should get one onAdReward per call, in call order.
        main.nativeAndroid.externalInterfaces.get("showJLTapAd").callback("gold");
        main.nativeAndroid.externalInterfaces.get("showJLTapAd").callback("life");
        List<String[]> calls = main.nativeAndroid.calledInterfaces;
        assertEquals(2, calls.size());
        assertArrayEquals(new String[]{"onAdReward", "gold"}, calls.get(0));
        assertArrayEquals(new String[]{"onAdReward", "life"}, calls.get(1));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TapRewardVideoAd");
        assertEquals(2, logs.size());
        assertEquals("show reward video ad, spaceId=1001989", logs.get(0).msg);
        // No toast means the load error path was never taken.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showJLTapAdWithoutInitToastsAndRewardsNothing() {
        MainActivity main = game();
        // setUp left TapAdSdk.config null and agreedStart was not called, so the stub loader
        // reports an error instead of an ad.
        main.nativeAndroid.externalInterfaces.get("showJLTapAd").callback("gold");
        assertTrue(main.nativeAndroid.calledInterfaces.isEmpty());
        assertEquals("获取广告失败，因为第一次启动游戏，重启即可正常", ShadowToast.getTextOfLatestToast());
    }

    // System.exit 抛出 SecurityException，返回下一个闹钟
    ShadowAlarmManager.ScheduledAlarm restart(Runnable r) {
        // The empty checkPermission allows installing the manager and every other check; only
        // checkExit throws, so System.exit becomes an exception carrying its status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        // Taken before the call, so the alarm's delay can be bounded from below.
        long before = System.currentTimeMillis();
        try {
            r.run();
            // fail throws an AssertionError, which the SecurityException catch does not swallow.
            fail("System.exit not called");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removed even when an assertion fails, so later code can exit normally.
            System.setSecurityManager(null);
        }
        // The process must also be killed, as recorded by ShadowProcess.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        long ahead = alarm.getTriggerAtMs() - before;
        // The trigger must lie between before + 300 and now + 300: for example, with before = 1000
        // and the call finishing at 1005, the trigger has to be in 1300..1305.
        assertTrue(ahead >= 300 && ahead <= System.currentTimeMillis() + 300 - before);
        return alarm;
    }

    @Test
    public void restartAppSetsLaunchIntentAlarmAndKills() {
        // operation is the alarm's PendingIntent; getSavedIntent returns the intent it wraps.
        Intent i = shadowOf(restart(() -> AppRestartUtil.restartApp(app)).operation).getSavedIntent();
        assertEquals(PrivacyActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.hasCategory(Intent.CATEGORY_LAUNCHER));
        // The mask ignores other flags, so only the presence of both NEW_TASK and CLEAR_TASK is
        // checked.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                i.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Test
    public void restartToActivitySetsItsAlarmAndKills() {
        // Same checks as above, but the alarm must target the given activity.
        Intent i = shadowOf(restart(() -> AppRestartUtil.restartToActivity(app, MainActivity.class))
                .operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
    }
}
