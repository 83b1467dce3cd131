/*
 * Robolectric tests that drive LandingNavigator click handling and check where each path ends.
 * They look at the started ACTION_VIEW intent, a LandingWebDialog and what its WebView loaded, a
 * BrowserActivity, requests caught by MonitorServer and events recorded by ObservabilityManager.
 * setUp clears static state that outlives a test, registers an outside https viewer, and builds an
 * AdInfo with monitor URLs and headers. The last test checks SignatureVerifier with the FakeMd5
 * provider installed.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.os.Parcel;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tapsdk.tapad.internal.ui.views.web.BrowserActivity;
import com.tapsdk.tapad.internal.ui.views.web.LandingWebDialog;
import com.tapsdk.tapad.model.entities.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.*;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LandingNavigatorTest {
    /**
     * Expected strings join this URL with the header map the WebView received.
     */
    private static final String LAND = "https://example.com/land";
    private final ObservabilityManager om = ObservabilityManager.getInstance();
    private Application app;
    private ActivityController<Activity> controller;
    private Activity act;
    private MonitorServer server;
    /**
     * JUnit makes a new test object per method, so each test gets its own ad and info.
     */
    private AdInfo ad = new AdInfo();
    private InteractionInfo info = new InteractionInfo();

    @Before
    public void setUp() throws Exception {
        // These singletons and statics persist across tests in one JVM, so each test starts from
        // cleared values.
        om.events.clear();
        RemoteConfig.values.clear();
        ExperimentRouter.instance = null;
        LandingNavigator.listenerRef = null;
        app = RuntimeEnvironment.getApplication();
        // as on a device, an intent nothing resolves throws
        shadowOf(app).checkActivities(true);
        viewer("https");
        // setup() drives the activity to resumed, so dialogs can be shown on its fragment manager.
        controller = Robolectric.buildActivity(Activity.class).setup();
        act = controller.get();
        server = new MonitorServer();
        ad.trackId = "t1";
        ad.trackBackData = new TrackBackData();
        ad.trackBackData.trackBackId = "b1";
        // Monitor URLs point at the local server, so each report can be taken and inspected.
        ad.dpSuccessMonitorUrlsList = Arrays.asList(server.url("/dp-ok"));
        ad.dpFailedMonitorUrlsList = Arrays.asList(server.url("/dp-fail"));
        ad.openDeeplinkMonitorUrls = Arrays.asList(server.url("/open"));
        ad.openDeepLinkMonitorHeaderList = Arrays.asList(header("X-Open", "1"));
        ad.landingHeaderList = Arrays.asList(header("X-Land", "2"));
        info.landingUrl = LAND;
        // Only the button interaction is set. Clicks with false use it, and
        // clickWithoutItsInteractionInfoDoesNothing shows that true looks elsewhere.
        ad.btnInteractionInfo = info;
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static DynamicHeader header(String name, String value) {
        DynamicHeader h = new DynamicHeader();
        h.name = name;
        h.value = value;
        return h;
    }

    /** An outside app that opens links of this scheme. */
    private void viewer(String scheme) {
        ComponentName c = new ComponentName("com.viewer", "com.viewer.V");
        // Registers a component for VIEW intents of this scheme; without one,
        // checkActivities(true) makes starting such an intent throw.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    /**
     * Every click goes through the button interaction (false), with the given type and landing
     * type.
     */
    private void click(int type, int landingType, ClickListener listener) {
        info.interactionType = type;
        info.landingType = landingType;
        LandingNavigator.handleInteractionClick(act, false, ad, listener);
    }

    /** The URI of the next ACTION_VIEW started, or null. */
    private String viewed() {
        // Reading pops the intent, so each launch is seen once. The flags are compared exactly, so
        // any extra flag fails.
        Intent i = shadowOf(app).getNextStartedActivity();
        if (i == null) return null;
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, i.getFlags());
        return i.getDataString();
    }

    /** Events kept since the last call: a fallback's reason, a launch's mode, else the name. */
    private String events() {
        StringBuilder sb = new StringBuilder();
        for (ObservabilityManager.Event e : om.events) {
            // The label is fallback_reason if present, else open_mini_program_mode, else the event
            // name.
            Object mode = e.data.get("open_mini_program_mode");
            sb.append(' ').append(e.data.getOrDefault("fallback_reason", mode != null ? mode : e.name));
        }
        om.events.clear();
        return sb.toString().trim();
    }

    private LandingWebDialog dialog() {
        // Showing a dialog is committed asynchronously, so pending transactions and the main
        // looper are flushed before the lookup; null means no dialog is showing.
        act.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return (LandingWebDialog) act.getFragmentManager().findFragmentByTag(LandingWebDialog.TAG);
    }

    private void press(LandingWebDialog d, int button) {
        ((AlertDialog) d.getDialog()).getButton(button).performClick();
        // Either button is expected to close the dialog.
        assertNull(dialog());
    }

    /** What a web view (or the dialog's) loaded: URL and headers. */
    private static String web(Object v) {
        // A LandingWebDialog's WebView is its AlertDialog's custom view.
        WebView w = (WebView) (v instanceof WebView ? v
                : shadowOf((AlertDialog) ((LandingWebDialog) v).getDialog()).getView());
        return shadowOf(w).getLastLoadedUrl() + " " + shadowOf(w).getLastAdditionalHttpHeaders();
    }

    @Test
    public void deepLinkOpensAndReportsSuccess() throws Exception {
        // A viewer for demo lets the deep link resolve, so it counts as a success.
        viewer("demo");
        info.deepLink = "demo://game?id=1";
        click(2, 0, null);
        assertEquals("demo://game?id=1", viewed());
        MonitorServer.Request r = server.take();
        assertEquals("GET /dp-ok", r.method + " " + r.uri);
        // A TreeMap sorts the keys so the map's string form does not depend on hash order.
        assertEquals("{track_back_data=b1, track_id=t1, url=demo://game?id=1}",
                new TreeMap<>(om.events.getLast().data).toString());
        assertEquals("deeplink_attempt deeplink_success", events());
    }

    @Test
    public void deepLinkFailsOrExperimentRouterTakesIt() throws Exception {
        Map<String, Object> seen = new TreeMap<>();
        boolean[] take = {false};
        // Records the params it was offered and claims the navigation only when take[0] is set.
        ExperimentRouter.instance = new ExperimentRouter() {
            @Override
            public boolean handleNavigationIfEligible(Context c, HashMap<String, Object> params) {
                seen.putAll(params);
                return take[0];
            }
        };
        info.deepLink = "demo://game";
        click(2, 0, null);
        // No demo viewer is registered, so the launch fails, dp-fail is reported and the last
        // event carries an error.
        assertNull(viewed());
        assertEquals("/dp-fail", server.take().uri);
        assertNotNull(om.events.getLast().data.get("error"));
        take[0] = true;
        // Now the router claims it: nothing starts and dp-ok is reported, but only an attempt
        // event is added.
        click(2, 0, null);
        assertNull(viewed());
        assertEquals("/dp-ok", server.take().uri);
        assertEquals("{intermediate_page_required=1, link=demo://game, src=dp}", seen.toString());
        assertEquals("deeplink_attempt deeplink_failure deeplink_attempt", events());
    }

    @Test
    public void landingType1OpensInnerBrowser() {
        ClickListener listener = () -> {};
        ad.innerWebViewIsSelf = 1;
        click(3, 1, listener);
        // With innerWebViewIsSelf 1, the listener is kept in the static listenerRef.
        assertSame(listener, LandingNavigator.listenerRef.get());
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), i.getComponent().getClassName());
        // as the browser's process gets it
        Parcel p = Parcel.obtain();
        // The round trip runs AdInfo's writeToParcel and its Parcel constructor, so a field order
        // mismatch shows up as wrong headers.
        i.writeToParcel(p, 0);
        p.setDataPosition(0);
        i = Intent.CREATOR.createFromParcel(p);
        BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, i).setup().get();
        // The browser's WebView is the only child of the content frame.
        assertEquals(LAND + " {X-Land=2}", web(((ViewGroup) b.findViewById(android.R.id.content)).getChildAt(0)));
        // an ad that keeps its listener clears the last one
        ad.innerWebViewIsSelf = 0;
        click(3, 1, listener);
        // The test expects a null reference here, not a reference to a cleared listener.
        assertNull(LandingNavigator.listenerRef);
        assertNull(dialog());
        assertEquals("", events());
    }

    @Test
    public void landingType2DialogOpensUrlAndReports() throws Exception {
        // landingType 2 shows a WebView dialog that already loads the page with the landing
        // headers.
        click(3, 2, null);
        LandingWebDialog d = dialog();
        assertEquals(LAND + " {X-Land=2}", web(d));
        // Cancel only dismisses; nothing is started or reported.
        press(d, AlertDialog.BUTTON_NEGATIVE);
        assertNull(viewed());
        click(3, 2, null);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(LAND, viewed());
        MonitorServer.Request r = server.take();
        // Open starts the VIEW intent and reports to the open-deeplink URL with that URL's own
        // header.
        assertEquals("/open X-Open=1", r.uri + " X-Open=" + r.headers.getFirst("X-Open"));
        // One SCHEME_URL event per dialog click, including the cancelled one.
        assertEquals("SCHEME_URL SCHEME_URL", events());
    }

    @Test
    public void landingWithoutDialogOpensUrlAtOnce() {
        // landingType 0 starts the VIEW intent directly and records no event.
        click(3, 0, null);
        assertEquals(LAND, viewed());
        assertEquals("", events());
        // inner browser off: type 1 asks in a dialog without web view
        RemoteConfig.values.put("event_flag_is_new_inner_browser", 0);
        click(3, 1, null);
        assertEquals("即将打开链接：" + LAND, shadowOf((AlertDialog) dialog().getDialog()).getMessage());
        // activity gone: no dialog, the URL opens at once
        controller.destroy();
        click(3, 2, null);
        assertEquals(LAND, viewed());
        // The last click still opens the URL, and its events include the scheme_launch_failed
        // fallback reason.
        assertEquals("SCHEME_URL SCHEME_URL scheme_launch_failed", events());
    }

    @Test
    public void miniProgramFallsBackWithoutOpenSdk() {
        WxMiniProgramInfo mp = info.wxMiniProgramInfo = new WxMiniProgramInfo();
        mp.appId = "wx1";
        mp.userName = "gh_1";
        // The package is this app's own, yet with no open SDK the launch fails and falls back to
        // the landing dialog.
        mp.packageName = app.getPackageName();
        click(4, 2, null);
        assertEquals(LAND + " {X-Land=2}", web(dialog()));
        assertEquals("OPEN_SDK opensdk_launch_failed SCHEME_URL", events());
        // An empty appId counts as no open SDK. With landingType 0 this reports
        // unsupported_landing_type and opens the URL directly.
        mp.appId = "";
        click(4, 0, null);
        assertEquals(LAND, viewed());
        assertEquals("opensdk_not_integrated unsupported_landing_type", events());
        // no mini program info: the scheme URL fallback still runs
        info.wxMiniProgramInfo = null;
        click(4, 2, null);
        assertEquals(LAND + " {X-Land=2}", web(dialog()));
        assertEquals("opensdk_not_integrated SCHEME_URL", events());
    }

    @Test
    public void openWebLink() {
        String link = "https://example.com/w";
        // Default mode 0 returns true but only shows the WebView dialog; the URL opens after the
        // user confirms.
        assertTrue(LandingNavigator.openWebLink(act, link, ad));
        assertNull(viewed());
        LandingWebDialog d = dialog();
        assertEquals(link + " {X-Land=2}", web(d));
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(link, viewed());
        // A non-zero mode opens the outside viewer at once.
        ad.defaultOpenWebMode = 1;
        assertTrue(LandingNavigator.openWebLink(act, link, ad));
        assertEquals(link, viewed());
        // An empty link and a destroyed activity both return false and start nothing.
        assertFalse(LandingNavigator.openWebLink(act, "", ad));
        controller.destroy();
        assertFalse(LandingNavigator.openWebLink(act, link, ad));
        assertNull(viewed());
    }

    @Test
    public void clickWithoutItsInteractionInfoDoesNothing() {
        // A non-null listenerRef set beforehand shows that even a click with no effect clears it.
        LandingNavigator.listenerRef = new WeakReference<>(() -> {});
        info.interactionType = 3;
        // true selects viewInteractionInfo, which this ad lacks, so nothing happens.
        LandingNavigator.handleInteractionClick(act, true, ad, null);
        assertNull(LandingNavigator.listenerRef);
        assertNull(viewed());
        assertNull(dialog());
        assertEquals("", events());
    }

    /** MD5 stand-in: WeChat's digest for the bytes "wechat", zeros for others. */
    public static class FakeMd5 extends MessageDigestSpi {
        /**
         * Set by the last array update; single-byte updates leave it unchanged.
         */
        private boolean wechat;

        @Override
        protected void engineUpdate(byte b) {
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) {
            // Compares the bytes as text in the platform charset; any other input sets the flag to
            // false.
            wechat = new String(b, off, len).equals("wechat");
        }

        @Override
        protected byte[] engineDigest() {
            return wechat ? new BigInteger("18c867f0717aa67b2ab7347505ba07ed", 16).toByteArray() : new byte[16];
        }

        @Override
        protected void engineReset() {
        }
    }

    @Test
    public void signatureVerifier() {
        Signature other = new Signature("0102");
        // Runs before FakeMd5 is installed, so the normal MD5 is used and this signature is
        // rejected.
        assertFalse(SignatureVerifier.verify(new Signature[]{other}));
        // Position 1 puts this provider ahead of all others, so an MD5 lookup gets FakeMd5.
        Security.insertProviderAt(new Provider("FakeMd5", "1", "") {
            {
                put("MessageDigest.MD5", FakeMd5.class.getName());
            }
        }, 1);
        try {
            // Passes when any one signature matches, even though the first still does not.
            assertTrue(SignatureVerifier.verify(new Signature[]{other, new Signature("wechat".getBytes())}));
        } finally {
            // Removed in finally so a failing assertion cannot leave FakeMd5 in place for later
            // tests in the JVM.
            Security.removeProvider("FakeMd5");
        }
    }
}
