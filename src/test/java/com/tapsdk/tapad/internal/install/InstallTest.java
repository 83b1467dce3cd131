/*
 * Exercises the SDK's APK install paths: the PackageInstaller session, the fallback that starts
 * ACTION_INSTALL_PACKAGE from an activity or from the stub activity, and the handling of the
 * installer's status broadcasts. setUp clears every static the install code keeps between calls,
 * writes a 9-byte APK into the files dir, and starts a MonitorServer that the ad's start and
 * installed monitor URLs point at. Background work is waited out with await, and status broadcasts
 * are faked with start and send. Recorded events are checked newest first with event.
 */
package com.tapsdk.tapad.internal.install;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.tapsdk.tapad.AdType;
import com.tapsdk.tapad.AppContextHolder;
import com.tapsdk.tapad.MonitorServer;
import com.tapsdk.tapad.ObservabilityManager;
import com.tapsdk.tapad.RemoteConfig;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.AppInfo;
import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static android.content.pm.PackageInstaller.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstallTest.Session.class)
public class InstallTest {
    /** Keeps the bytes written into a session (Robolectric's own session drops them). */
    @Implements(PackageInstaller.Session.class)
    public static class Session extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static so the test can read it without the shadow instance; it collects bytes from every
         * session and is reset in setUp.
         */
        static ByteArrayOutputStream data = new ByteArrayOutputStream();

        @Implementation
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            // FilterOutputStream passes array writes through write(int) one byte at a time, so
            // overriding that one method sees every byte written.
            return new FilterOutputStream(super.openWrite(name, offset, length)) {
                public void write(int b) {
                    data.write(b);
                }
            };
        }
    }

    Application app;
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    MonitorServer server;
    File apk;
    List<Boolean> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new MonitorServer();
        // -1 clears the time of the last installer launch, so the 500 ms gap between launches does
        // not carry over from another test.
        InstallController.lastLaunchTime = -1;
        // Cleared so the result receiver state starts empty in each test.
        InstallResultReceiver.instance = null;
        InstallResultReceiver.registered = false;
        InstallPendingRegistry.getInstance().pendingFiles.clear();
        // With no remote values the session path is used; fallback tests set
        // package_installer_install_switch to 0.
        RemoteConfig.values.clear();
        AppContextHolder.context = null;
        ObservabilityManager.getInstance().events.clear();
        Session.data.reset();
        // FileProvider keeps its roots per authority, and each test has a new data dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Allows installs from this app, so the unknown-sources settings screen appears only where
        // a test turns this off.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        apk = new File(app.getFilesDir(), "game.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // Nine bytes, hence apk_size 9 in tryInstallCommitsSession.
            out.write("APK-BYTES".getBytes());
        }
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Builds an ad for pkg whose start and installed monitor URLs point at this test's server.
     */
    AdInfo ad(String pkg) {
        AdInfo ad = new AdInfo();
        ad.spaceId = 1001988L;
        ad.appInfo = new AppInfo();
        ad.appInfo.packageName = pkg;
        ad.installStartMonitorUrls = Collections.singletonList(server.url("/start"));
        ad.installedMonitorUrls = Collections.singletonList(server.url("/installed"));
        return ad;
    }

    Map<String, Object> event(String name) {
        // pollLast removes the newest event, so each call checks one event and a second call looks
        // at the one before it.
        ObservabilityManager.Event e = ObservabilityManager.getInstance().events.pollLast();
        assertEquals(name, e.name);
        return e.data;
    }

    /** Idles the main looper until the background work is done (at most 5 s). */
    void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms cap the wait at about 5 s, and the sleep lets worker threads
        // progress between looper runs. If done never holds, the loop ends quietly and the next
        // assertion fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            main.idle();
            Thread.sleep(10);
        }
    }

    Activity activity() {
        // A resumed plain Activity to launch from.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void tryInstallCommitsSession() throws Exception {
        // The commit arrives asynchronously, so the test waits for the first broadcast.
        new InstallController(app, apk, ad("com.game.a")).tryInstall(results::add);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        await(() -> !sent.isEmpty());
        Intent commit = sent.get(0);
        // The commit broadcast carries the id of the only session created.
        assertEquals(app.getPackageManager().getPackageInstaller().getAllSessions().get(0).getSessionId(),
                commit.getIntExtra("session_id", -1));
        assertEquals("APK-BYTES", Session.data.toString());
        // The SDK has a receiver registered for the commit intent.
        assertEquals(1, shadowOf(app).getReceiversForIntent(commit).size());
        assertEquals(9L, event("ad_install_start").get("apk_size"));
        assertEquals("/start", server.take().uri);
    }

    @Test
    public void unknownSourcesRefusedOpensSettingsOncePer500ms() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        InstallController c = new InstallController(app, apk, ad("com.game.a"));
        c.tryInstall(results::add);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings screen opens for this app's own package.
        assertEquals("package:org.egret.android_template", settings.getDataString());
        // At exactly 500 ms a second refusal opens nothing; one millisecond more and it opens the
        // screen again.
        main.idleFor(Duration.ofMillis(500));
        c.tryInstall(results::add);
        assertNull(shadowOf(app).getNextStartedActivity());
        main.idleFor(Duration.ofMillis(1));
        c.tryInstall(results::add);
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void fallbackFragmentLaunchesInstaller() {
        // Switch 0 selects the ACTION_INSTALL_PACKAGE fallback instead of a session.
        RemoteConfig.values.put("package_installer_install_switch", 0);
        Activity a = activity();
        // With no ad the installer is started for a result from the host activity itself.
        new InstallController(a, apk, null, null, null).tryInstall(results::add);
        main.idle();
        ShadowActivity sa = shadowOf(a);
        Intent i = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, i.getAction());
        // The APK is shared as a content Uri from the app's FileProvider, under files/game.apk,
        // with read permission granted.
        assertEquals("content://org.egret.android_template.com.tds.ad.fileprovider/files/game.apk", i.getDataString());
        assertNotEquals(0, i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Even a cancelled installer result reports true.
        sa.receiveResult(i, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(true), results);

        // A file outside the provider's roots gets no Uri and no installer.
        InstallController.lastLaunchTime = -1;
        // lastLaunchTime was reset just above, so this launch is not held back by the 500 ms gap
        // after the first.
        Activity b = activity();
        File outside = new File(app.getDataDir(), "x.apk");
        assertTrue(apk.renameTo(outside));
        new InstallController(b, outside, null, null, null).tryInstall(results::add);
        main.idle();
        assertNull(shadowOf(b).getNextStartedActivityForResult());
        assertEquals("uri_invalid", event("ad_install_failure").get("reason"));
    }

    @Test
    public void fallbackWithAdGoesThroughStubActivity() {
        RemoteConfig.values.put("package_installer_install_switch", 0);
        Activity a = activity();
        // With an ad the controller starts the stub activity, which in turn launches the installer
        // for a result.
        new InstallController(a, apk, ad("com.game.a"), null, null).tryInstall(results::add);
        Intent stub = shadowOf(a).getNextStartedActivity();
        Activity s = Robolectric.buildActivity(Stub_Install_or_OpenApp_Translucent_Activity.class, stub).setup().get();
        main.idle();
        Intent i = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, i.getAction());
        // The stub registers a pending file that ties the package to the APK path, and that file's
        // listener is what reports the outcome.
        InstallPendingRegistry.PendingFile p = InstallPendingRegistry.getInstance().pendingFiles.values().iterator().next();
        assertEquals("com.game.a", p.pkgName);
        assertEquals(apk.getPath(), p.apkFilePath);
        // RESULT_OK only finishes the stub; nothing is reported until the pending file's listener
        // is told.
        shadowOf(s).receiveResult(i, Activity.RESULT_OK, null);
        assertTrue(s.isFinishing());
        assertTrue(results.isEmpty());
        p.listener.onInstallStatus(true);
        assertEquals(Arrays.asList(true), results);
    }

    @Test
    public void failedSessionFallsBackToStubActivity() throws Exception {
        // none.apk does not exist, so the session cannot be created and the ad falls back to the
        // stub activity.
        new InstallController(activity(), new File(app.getFilesDir(), "none.apk"), ad("com.game.a"), null, null)
                .tryInstall(results::add);
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent stub = shadowOf(app).getNextStartedActivity();
        assertEquals(Stub_Install_or_OpenApp_Translucent_Activity.class.getName(), stub.getComponent().getClassName());
        Map<String, Object> e = event("ad_install_failure");
        assertEquals(101, e.get("error_code"));
        assertEquals("pkg_session_create_fail", e.get("reason"));
        // The failed attempt leaves no session behind and releases the package lock.
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertFalse(InstallUtils.lockedPackages.contains("com.game.a"));
    }

    int start(String pkg, List<Boolean> out) {
        // Creates and commits a session for pkg with the given result listener; the id is read
        // from the newest broadcast, which is the commit.
        assertTrue(PackageInstallerHelper.createSession(app, apk, ad(pkg), AdType.InterstitialAd, out::add,
                "video_page").success);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getIntExtra("session_id", -1);
    }

    void send(int id, int status, Intent confirm) {
        // Fakes the installer's status broadcast for one session, limited to this app's package;
        // confirm is the intent the installer asks the app to launch.
        app.sendBroadcast(new Intent(PackageInstallerHelper.ACTION_INSTALL_RESULT).setPackage(app.getPackageName())
                .putExtra("session_id", id).putExtra(EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm));
        main.idle();
    }

    @Test
    public void userConfirmationThenSuccess() throws Exception {
        int id = start("com.game.a", results);
        send(id, STATUS_PENDING_USER_ACTION, new Intent("confirm"));
        Intent confirm = shadowOf(app).getNextStartedActivity();
        assertEquals("confirm", confirm.getAction());
        // The confirmation screen is started with FLAG_ACTIVITY_NEW_TASK, which a start from a
        // non-activity context needs.
        assertNotEquals(0, confirm.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertTrue(results.isEmpty());
        // Success reports true once, sends both success events, calls the installed monitor URL,
        // forgets the session and unlocks the package.
        send(id, STATUS_SUCCESS, null);
        assertEquals(Arrays.asList(true), results);
        assertEquals("com.game.a", event("install_success").get("package_name"));
        assertEquals("package_installer", event("ad_install_success").get("install_method"));
        assertEquals("/installed", server.take().uri);
        assertNull(InstallSessionRegistry.getInstance().findSession(id));
        assertFalse(InstallUtils.lockedPackages.contains("com.game.a"));
    }

    @Test
    public void failuresGiveFalseWithTheirCodes() {
        // Each installer status paired with the error_code its failure event carries.
        int[][] cases = {{STATUS_FAILURE_CONFLICT, 104}, {STATUS_FAILURE_INVALID, 106}, {STATUS_FAILURE_STORAGE, 107},
                {STATUS_FAILURE_BLOCKED, 103}, {STATUS_FAILURE_INCOMPATIBLE, 105}, {STATUS_FAILURE, 109}};
        for (int[] c : cases) {
            // Each case starts a new session with an emptied result list, so only that case's
            // result is checked.
            results.clear();
            send(start("com.game.a", results), c[0], null);
            assertEquals(Arrays.asList(false), results);
            assertEquals(c[1], event("ad_install_failure").get("error_code"));
        }
    }

    @Test
    public void abortedWaitsForThePackage() {
        List<Boolean> other = new ArrayList<>();
        // An aborted session does not fail at once: it waits to see whether its package appears.
        send(start("com.game.a", results), STATUS_FAILURE_ABORTED, null);
        send(start("com.game.b", other), STATUS_FAILURE_ABORTED, null);
        main.idleFor(Duration.ofSeconds(3));
        // com.game.b appears 3 s after the abort and is reported true by 7 s.
        shadowOf(app.getPackageManager()).addPackage("com.game.b");
        main.idleFor(Duration.ofSeconds(4));
        assertEquals(Arrays.asList(true), other);
        assertTrue(results.isEmpty());
        // com.game.a is still open at 14999 ms and fails at 15000 ms with code 108 and
        // user_cancel.
        main.idleFor(Duration.ofMillis(7999));
        assertTrue(results.isEmpty());
        main.idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList(false), results);
        Map<String, Object> e = event("ad_install_failure");
        assertEquals(108, e.get("error_code"));
        assertEquals("user_cancel", e.get("reason"));
    }
}
