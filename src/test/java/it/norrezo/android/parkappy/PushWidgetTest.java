/*
 * Robolectric tests for the home-screen widget and for push messages, each run against a fresh
 * StubServer on a free port. setUp gives the device the id "dev1", allows exact alarms, grants
 * fine location, empties SessionData and then points the app's API at the server; tearDown closes
 * every activity launched through StartupTest, clears the app singletons' observers and cached
 * token, and only then stops the server. push feeds a RECEIVE intent straight into
 * MessagingService. The tests then poll the main looper with StartupTest.waitFor until the widget
 * views, dialogs, session or activity state show the effect.
 */
package it.norrezo.android.parkappy;

import static it.norrezo.android.parkappy.StartupTest.parking;
import static it.norrezo.android.parkappy.StartupTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.parking.util.ParkingUtils;
import it.norrezo.android.appengine.library.apiclient.APIClient;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.appengine.library.common.SessionData;
import it.norrezo.android.parkappy.model.User;
import stubserver.StubServer;

/** Home-screen widget and push messages. */
@RunWith(RobolectricTestRunner.class)
public class PushWidgetTest {
    /**
     * Started anew in each setUp and stopped in each tearDown, so no test sees another's users or
     * parkings.
     */
    StubServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; pointAt later reads it through server.port().
        server = StubServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // The same "dev1" is what the web-page test expects in the XAO-DEVICE-ID header.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // SessionData is a process-wide singleton, so a user left by an earlier test would satisfy
        // the SD_LoggedUser wait at once.
        SessionData.INSTANCE.removeAll();
        // Must come after the server starts, since the API base URLs are rewritten to its port.
        StartupTest.pointAt(server);
    }

    @After
    public void tearDown() {
        StartupTest.closeAll();
        // the app's singletons outlive the test's activities: drop their observers
        Broadcaster.INSTANCE.removeAll();
        APIClient.INSTANCE.removeAll();
        // The post-login test puts a token in this cache; without the removal the next test would
        // start logged in.
        ParkingUtils.INSTANCE.getCache().remove("XAO-TOKEN");
        server.stop();
    }

    /** Hands a message to the messaging service the way Play services would. */
    void push(String... keyValues) {
        // keyValues is read in pairs (key, value), so it must hold an even count; push("action",
        // "post_login") adds one extra.
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int k = 0; k < keyValues.length; k += 2) i.putExtra(keyValues[k], keyValues[k + 1]);
        // create and startCommand run on the calling thread, so the change-device test can assert
        // right after push without waiting.
        Robolectric.buildService(MessagingService.class, i).create().startCommand(0, 1);
    }

    /**
     * The id must name a TextView inside v; any other view fails the cast, and a missing id gives
     * a null dereference.
     */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetShowsTimeLeftPagesAndAddParkingAfterBothEnd() throws Exception {
        ArrayList<Parking> list = new ArrayList<>();
        // Parking 1 began 10 minutes ago and ends in 2 h 30 min 30 s; the extra 30 s keeps the
        // timer at "02:30" while the test runs.
        list.add(parking(1, -600_000, 2 * 3600_000 + 30 * 60_000 + 30_000, false));
        // Parking 2 ends in 1 h 0 min 30 s, so its page shows "01:00".
        list.add(parking(2, -600_000, 3600_000 + 30_000, false));
        ParkingUtils.INSTANCE.saveParkings(app, list);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The shadow inflates widget_layout and asks WidgetProvider to fill it for the new id.
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        View v = widgets.getViewFor(id);
        assertTrue(text(v, R.id.parking_description).contains("AB1CD"));
        assertEquals("02:30", text(v, R.id.parking_timer));
        assertEquals("hh:mm", text(v, R.id.parking_timer_label));
        // The pager reads "position di count": the first of two saved parkings.
        assertEquals("1 di 2", text(v, R.id.pages));

        v.findViewById(R.id.next_park).performClick();
        // The view is fetched anew on every poll, because the one held in v was inflated before
        // the update.
        waitFor(() -> text(widgets.getViewFor(id), R.id.pages).equals("2 di 2"));
        v = widgets.getViewFor(id);
        assertTrue(text(v, R.id.parking_description).contains("AB2CD"));
        assertEquals("01:00", text(v, R.id.parking_timer));
        // the tap opens the main screen at that parking
        v.findViewById(R.id.parking_container).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("it.norrezo.android.parkappy.intent.action.SHOW_PARKING", open.getAction());
        // The id carried is the sessionId of the parking on screen, here 2.
        assertEquals(2, open.getIntExtra("parking_id", 0));

        // an ended parking shows as expired; with none left the widget offers a new parking
        list.get(1).endDate = list.get(1).startDate;
        ParkingUtils.INSTANCE.saveParkings(app, list);
        // The null extra still makes the provider re-read the saved list; the widget, left on page
        // 2, now shows parking 2 as ended.
        ParkingUtils.INSTANCE.sendWidgetBroadcast(app, "it.norrezo.android.parkappy.intent.action.WIDGET_PARKING_STOPPED", null);
        waitFor(() -> text(widgets.getViewFor(id), R.id.parking_timer).equals("00:00"));
        assertTrue(text(widgets.getViewFor(id), R.id.parking_description).contains("scaduta"));
        // With an empty list the parking panel is hidden and the add-parking button takes its
        // place.
        ParkingUtils.INSTANCE.saveParkings(app, new ArrayList<>());
        ParkingUtils.INSTANCE.sendWidgetBroadcast(app, "it.norrezo.android.parkappy.intent.action.WIDGET_PARKING_STOPPED", null);
        waitFor(() -> widgets.getViewFor(id).findViewById(R.id.parking_container).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.add_parking).getVisibility());
    }

    @Test
    public void pushWithTitleBodyAndUrlShowsDialogThatOpensThePage() throws Exception {
        MainActivity main = StartupTest.launch(MainActivity.class, null);
        // Waits until the main screen has loaded its configuration, so the push reaches a fully
        // started activity.
        waitFor(() -> main.configLoaded);
        // Title and body use the keys Play services puts in a notification message; the url is
        // checked unchanged when the page loads.
        push("gcm.notification.title", "Avviso", "gcm.notification.body", "Lavori in via Roma", "url", "http://127.0.0.1:18080/parkappy-web/page/novita");
        waitFor(() -> main.isShowingAlertDialog());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Lavori in via Roma", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button starts the web page; idling the looper runs what the click posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = shadowOf(main).getNextStartedActivity();
        // Robolectric does not start activities itself, so the recorded intent is launched by
        // hand.
        WebViewActivity page = StartupTest.launch(WebViewActivity.class, web);
        android.webkit.WebView webView = page.findViewById(R.id.webview);
        assertEquals("http://127.0.0.1:18080/parkappy-web/page/novita", shadowOf(webView).getLastLoadedUrl());
        assertEquals("dev1", shadowOf(webView).getLastAdditionalHttpHeaders().get("XAO-DEVICE-ID"));
    }

    @Test
    public void pushPostLoginRefreshesTheLoggedUser() throws Exception {
        MainActivity main = StartupTest.launch(MainActivity.class, null);
        waitFor(() -> main.configLoaded);
        // a user signed up elsewhere
        String token = StartupTest.signUp(server);
        // The token goes both to preferences and to the request cache, as a login would leave it.
        PrefsHelper.INSTANCE.write(app, "user_data", "LOGIN_TOKEN", token);
        ParkingUtils.INSTANCE.getCache().put("XAO-TOKEN", token);

        // The post_login action makes the app fetch the user for the stored token.
        push("action", "post_login");
        waitFor(() -> SessionData.INSTANCE.get("SD_LoggedUser") != null);
        User user = (User) SessionData.INSTANCE.get("SD_LoggedUser");
        assertNotNull(user);
        assertEquals("anna@example.com", user.getEmail());
        // The drawer header fills in after the user is stored, so it is polled separately.
        waitFor(() -> text(main.headerView, R.id.user_firstname_and_lastname).equals("Anna Neri"));
        assertEquals("Anna Neri", text(main.headerView, R.id.user_firstname_and_lastname));
    }

    @Test
    public void tappedNotificationReachesTheMainScreenThroughTheSplash() throws Exception {
        // With both flags set the splash skips the tutorial and the login prompt and goes straight
        // to the main screen.
        PrefsHelper.INSTANCE.write(app, "user_data", "TUTORIAL_SHOWN", true);
        PrefsHelper.INSTANCE.write(app, "user_data", "LOGIN_NOW_AVAILABLE_SHOWN", true);
        // A tapped notification brings plain title and body extras, without the gcm.notification
        // prefix.
        Intent tap = new Intent().putExtra("title", "Avviso").putExtra("body", "Sosta in scadenza");
        MainActivity main = (MainActivity) StartupTest.follow(StartupTest.launch(SplashScreenActivity.class, tap));
        waitFor(() -> main.isShowingAlertDialog());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sosta in scadenza", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void pushCancelingTheDeviceChangeClosesTheChangeDeviceScreen() throws Exception {
        ChangeDeviceActivity screen = StartupTest.launch(ChangeDeviceActivity.class,
                new Intent().putExtra("change_device_view", "request"));
        push("action", "cancel_change_device_request");
        // No wait is needed: the push is handled inside push() and the screen finishes with a
        // cancelled result.
        assertTrue(screen.isFinishing());
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
