/*
 * Tests start-up: the splash's routing by stored flags, the tutorial and login prompt, the main
 * screen's request chain, its drawer and clock, and the foreground refresh of the session. It also
 * holds static helpers the other test classes use: pointAt rewrites the API URLs to the test
 * server's port, waitFor and settle run the main looper while server answers arrive on other
 * threads, launch, track and closeAll record every activity controller so tearDown can end it, and
 * follow launches whatever activity the given one started. parking, post and signUp build the data
 * the tests need, locally or on the server.
 */
package it.norrezo.android.parkappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.parking.util.ParkingUtils;
import it.norrezo.android.appengine.library.apiclient.APIClient;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.appengine.library.common.SessionData;
import it.norrezo.android.appengine.library.configuration.ConfigurationManager;
import stubserver.StubServer;

/** Start-up: splash routing, tutorial, login prompt, the main screen's bootstrap chain and drawer. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * Prefix of the app's activity class names, compared with intent component names.
     */
    static final String PKG = "it.norrezo.android.parkappy.";
    StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        // a device has an id (Robolectric's has none)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        // Makes AlarmManager report exact alarms as allowed to the app.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Clears the process-wide session so no user or config carries over between tests.
        SessionData.INSTANCE.removeAll();
        pointAt(server);
    }

    /** The asset points at 127.0.0.1:18080; the test's server listens on a free port (after each read of the asset). */
    static void pointAt(StubServer server) {
        // Runs before the URLs are rewritten, so the rewrite applies to the model that init
        // leaves.
        ParkingUtils.instance.init();
        ConfigurationManager.INSTANCE.getModel().getApi().values()
                .forEach(a -> a.setBaseURL(a.getBaseURL().replace(":18080/", ":" + server.port() + "/")));
    }

    @After
    public void tearDown() {
        // Activities are closed before the observers are dropped and before the server stops.
        StartupTest.closeAll();
        // the app's singletons outlive the test's activities: drop their observers
        Broadcaster.INSTANCE.removeAll();
        APIClient.INSTANCE.removeAll();
        ParkingUtils.INSTANCE.getCache().remove("XAO-TOKEN");
        server.stop();
    }

    /** Runs the main looper until cond holds (the stand-in server answers on other threads). */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // At most 100 rounds, each advancing the looper 50 ms and sleeping 50 ms of real time,
        // about 5 s in all; it returns silently if cond never holds, so callers assert afterwards.
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // A last pass runs whatever the final answer posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run what is posted, with a little time for answers from the server. */
    static void settle() throws InterruptedException {
        // Ten rounds, 1 s of looper time and about 0.3 s of real waiting.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
    }

    /**
     * Static and shared by every test class that launches through here; closeAll empties it.
     */
    static final List<ActivityController<?>> launched = new ArrayList<>();

    static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        // setup takes the activity through create, start, postCreate, resume and visible.
        return track(Robolectric.buildActivity(activity, intent)).setup().get();
    }

    /**
     * Lets a test record a controller it drives stage by stage itself.
     */
    static <T extends Activity> ActivityController<T> track(ActivityController<T> c) {
        launched.add(c);
        return c;
    }

    /** Ends the test's activities, so that their clock, observers and location listeners stop with them. */
    static void closeAll() {
        for (ActivityController<?> c : launched) {
            try {
                // A controller the test has already destroyed may throw on close; that is ignored
                // so the rest still close.
                c.close();
            } catch (RuntimeException alreadyGone) {
            }
        }
        launched.clear();
    }

    static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails with the name of the activity that started nothing.
        assertNotNull("no activity started by " + from.getClass().getSimpleName(), next);
        // The started intent goes to the new activity unchanged, so forwarded extras arrive with
        // it.
        return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        // Unlike Screens.shown, empty texts are kept; an invisible view hides its whole subtree.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    static void write(String key, Object value) {
        // Only Boolean and String values are accepted; any other type fails the String cast.
        if (value instanceof Boolean) PrefsHelper.INSTANCE.write(RuntimeEnvironment.getApplication(), "user_data", key, (Boolean) value);
        else PrefsHelper.INSTANCE.write(RuntimeEnvironment.getApplication(), "user_data", key, (String) value);
    }

    /**
     * Offsets are from now in milliseconds; id 2 gives plate "AB2CD", and a negative end offset
     * makes an already-ended parking.
     */
    static Parking parking(int id, long startOffsetMs, long endOffsetMs, boolean paid) {
        Parking p = new Parking();
        p.sessionId = id;
        p.plateNumber = "AB" + id + "CD";
        p.startDate = new Date(System.currentTimeMillis() + startOffsetMs);
        p.endDate = new Date(System.currentTimeMillis() + endOffsetMs);
        p.paid = paid;
        return p;
    }

    @Test
    public void freshInstallTutorialSkipThenGoOnWithoutLoginReachesMainScreen() throws Exception {
        Activity splash = launch(SplashScreenActivity.class, null);
        Activity tutorial = follow(splash);
        assertTrue(tutorial instanceof TutorialActivity);
        ViewPager pager = tutorial.findViewById(R.id.pager);
        // The tutorial has six pages, indexes 0 to 5.
        assertEquals(6, pager.getAdapter().getCount());
        // the last page turns "skip" into "close"
        pager.setCurrentItem(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tutorial.getString(R.string.close_action),
                shadowOf(tutorial).getOptionsMenu().getItem(0).getTitle().toString());

        // Skipping marks the tutorial as seen and moves on to the login prompt.
        shadowOf(tutorial).clickMenuItem(R.id.skip_action);
        assertTrue(PrefsHelper.INSTANCE.read(tutorial, "user_data", "TUTORIAL_SHOWN", false));
        Activity prompt = follow(tutorial);
        assertTrue(prompt instanceof LoginNowAvailableActivity);

        prompt.findViewById(R.id.close).performClick();
        // Closing the prompt finishes it and starts the main screen.
        assertTrue(prompt.isFinishing());
        // Re-applied just before the main screen is built, so its requests reach this test's
        // server.
        pointAt(server);
        MainActivity main = (MainActivity) follow(prompt);
        waitFor(() -> main.configLoaded);

        // drawer: the asset's sections with the config menu merged in; no logout entry for a guest
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opened without animation, so no frames are needed before the rows exist.
        drawer.openDrawer(GravityCompat.START, false);
        // Waits for more than eight rows, once the config menu has been merged into the asset's
        // sections.
        waitFor(() -> ((ListView) main.findViewById(R.id.left_drawer)).getChildCount() > 8);
        List<String> shown = new ArrayList<>();
        texts(main.findViewById(R.id.left_drawer), shown);
        for (String t : new String[]{"Parcheggia", "Soste attive", "Storico soste", "News", "Aiuto", "0",
                main.getString(R.string.tap_to_login)}) {
            assertTrue(t + " not in " + shown, shown.contains(t));
        }
        assertFalse(shown.contains("Esci"));
        // the toolbar clock shows the server-adjusted date and time
        TextView clock = main.findViewById(R.id.currentTimeInfo);
        waitFor(() -> clock.getText().length() > 0);
        // The clock must show a time in hh:mm:ss form.
        assertTrue(clock.getText().toString(), clock.getText().toString().matches(".*\\d{2}:\\d{2}:\\d{2}.*"));
        assertNotNull(SessionData.INSTANCE.get("SD_Config"));
        // the first section, the new parking (its own panels may sit above it in the same frame)
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MapFragment));
    }

    /** A form post to the stand-in server, as another device or the web would make it; answers the body. */
    static String post(StubServer server, String path, String device, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        // Setting doOutput makes HttpURLConnection send a POST.
        c.setDoOutput(true);
        // The device header ties the purchase to that device; signUp sends none.
        if (device != null) c.setRequestProperty("XAO-DEVICE-ID", device);
        try (OutputStream o = c.getOutputStream()) {
            o.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void mainScreenTakesServerTimeMergesActiveParkingsThenUploadsPushToken() throws Exception {
        // Every payment is approved, so the purchase succeeds.
        server.setBilling((method, pin, amount, description) -> true);
        server.setClock(Clock.fixed(LocalDateTime.of(2026, 12, 16, 10, 0).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault()));
        // A one-hour ticket from 10:00 to 11:00 for "dev1" gives the server an active parking for
        // this device.
        assertTrue(post(server, "/parkappy/purchaseParkingTicket", "dev1", "id_tariffa=101&targa=AB123CD&costo=1.50&id_sistema_pagamento=2&accept_terms=1"
                + "&dataora_inizio_sosta=2026-12-16+10:00:00&dataora_fine_sosta=2026-12-16+11:00:00").contains("\"ok\""));
        // At 10:15 the ticket is running, and the server time the app takes should read 10:15.
        server.setClock(Clock.fixed(LocalDateTime.of(2026, 12, 16, 10, 15).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault()));

        // Only created, so the observer below is registered before start sends the first request.
        ActivityController<MainActivity> c = track(Robolectric.buildActivity(MainActivity.class)).create();
        List<String> actions = new ArrayList<>();
        // Each result is recorded by action name, with " failed" added when it carries no data.
        c.get().apiViewModel.getResults().observeForever(r -> actions.add(r.getAction() + (r.getData() == null ? " failed" : "")));
        MainActivity main = c.start().resume().visible().get();
        waitFor(() -> actions.contains("updatePushToken"));
        // The exact order, none failed: server time, config, active parkings, then the push token.
        assertEquals(List.of("getTimestamp", "getConfig", "getSosteAttive", "updatePushToken"), actions);
        List<Parking> local = ParkingUtils.INSTANCE.readParkings(main);
        // The server's active parking was merged into the local list.
        assertEquals(1, local.size());
        assertEquals("AB123CD", local.get(0).plateNumber);
        // The drawer counts the one active parking.
        assertTrue(MainScreenTest.drawerTexts(main).contains("1"));
        waitFor(() -> ((TextView) main.findViewById(R.id.currentTimeInfo)).getText().toString().contains("10:15"));
        assertTrue(((TextView) main.findViewById(R.id.currentTimeInfo)).getText().toString().contains("10:15"));
    }

    /** Signs a user up on the stand-in server (Facebook sign-up hands back a session token at once); answers the token. */
    static String signUp(StubServer server) throws Exception {
        String body = post(server, "/appyservices/register", null, "name=Anna&surname=Neri&email=anna%40example.com&facebook_id=fb1"
                + "&facebook_token=x&facebook_app_id=y&user_acceptance_requests%5B1%5D=1&user_acceptance_requests%5B2%5D=0");
        // Extracts the token from the JSON answer; if the answer holds no token, replaceAll leaves
        // the whole body.
        return body.replaceAll("(?s).*\"token\"\\s*:\\s*\"([^\"]+)\".*", "$1");
    }

    @Test
    public void backToTheForegroundRefreshesTheSession() throws Exception {
        // a device creates the manifest's providers (here ProcessLifecycleOwner's) at process start, Robolectric on first use
        RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("it.norrezo.android.parkappy.lifecycle-process").close();
        // Built through track so that tearDown closes it.
        ActivityController<MainActivity> main = track(Robolectric.buildActivity(MainActivity.class)).setup();
        waitFor(() -> main.get().configLoaded);
        ActivityController<WebViewActivity> page = track(Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", "http://127.0.0.1/")));
        // The page goes on top of the main screen.
        page.setup();
        main.pause().stop();
        // the user logged in meanwhile (the main screen is behind the page)
        String token = signUp(server);
        write("LOGIN_TOKEN", token);
        ParkingUtils.INSTANCE.getCache().put("XAO-TOKEN", token);
        // Stopping the last visible activity sends the app to the background.
        page.pause().stop();
        settle();
        // While in the background the login made elsewhere has not yet been picked up.
        assertNull(SessionData.INSTANCE.get("SD_LoggedUser"));
        // Coming back to the foreground must load the user for the stored token.
        page.start().resume();
        waitFor(() -> SessionData.INSTANCE.get("SD_LoggedUser") != null);
        assertNotNull(SessionData.INSTANCE.get("SD_LoggedUser"));
    }

    @Test
    public void splashRoutesByPrefsForwardsPushExtrasAndRemovesEndedParkings() throws Exception {
        // Only the tutorial flag is set, so the splash routes to the login prompt.
        write("TUTORIAL_SHOWN", true);
        Activity splash = launch(SplashScreenActivity.class, null);
        assertEquals(PKG + "LoginNowAvailableActivity", shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // a logged user goes straight to the main screen, with the tapped notification's extras
        write("LOGIN_TOKEN", "t");
        ArrayList<Parking> list = new ArrayList<>();
        // Parking 1 ended an hour ago and is paid; parking 2 is still running.
        list.add(parking(1, -7200_000, -3600_000, true));
        list.add(parking(2, -600_000, 3600_000, false));
        ParkingUtils.INSTANCE.saveParkings(RuntimeEnvironment.getApplication(), list);
        // The notification's url is given but must not reach the main screen.
        Intent push = new Intent().putExtra("title", "T").putExtra("body", "B").putExtra("url", "http://u").putExtra("invoice_id", "7");
        splash = launch(SplashScreenActivity.class, push);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(PKG + "MainActivity", main.getComponent().getClassName());
        assertEquals("T", main.getStringExtra("title"));
        assertEquals("B", main.getStringExtra("body"));
        assertEquals("7", main.getStringExtra("invoice_id"));
        assertNull(main.getStringExtra("url"));
        List<Parking> left = ParkingUtils.INSTANCE.readParkings(splash);
        assertEquals(1, left.size());
        // The splash drops the ended parking and keeps only session 2.
        assertEquals(2, left.get(0).sessionId);
    }

    @Test
    public void loginPromptLoginButtonAndDoNotAskAgain() throws Exception {
        LoginNowAvailableActivity prompt = launch(LoginNowAvailableActivity.class, null);
        prompt.findViewById(R.id.login_button).performClick();
        Intent main = shadowOf(prompt).getNextStartedActivity();
        assertEquals(PKG + "MainActivity", main.getComponent().getClassName());
        // The login button asks the main screen to open login and leaves the don't-ask flag unset.
        assertTrue(main.getBooleanExtra("showLoginActivity", false));
        assertFalse(PrefsHelper.INSTANCE.read(prompt, "user_data", "LOGIN_NOW_AVAILABLE_SHOWN", false));

        prompt = launch(LoginNowAvailableActivity.class, null);
        prompt.findViewById(R.id.do_not_ask_again).performClick();
        // This button sets the flag and starts the main screen without the login request.
        assertTrue(PrefsHelper.INSTANCE.read(prompt, "user_data", "LOGIN_NOW_AVAILABLE_SHOWN", false));
        assertFalse(shadowOf(prompt).getNextStartedActivity().hasExtra("showLoginActivity"));
    }
}
