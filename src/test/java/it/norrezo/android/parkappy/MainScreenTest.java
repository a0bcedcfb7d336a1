/*
 * Tests MainActivity's drawer, the intents it is launched or re-launched with, and how its
 * WebViewFragment handles links. setUp starts a StubServer with port 0 (URLs then use
 * server.port()), gives the device an id, allows exact alarms and fine location, clears
 * SessionData and points the app at the server through StartupTest. tearDown closes the activities
 * StartupTest tracked, empties the Broadcaster and APIClient singletons and the cached XAO-TOKEN,
 * then stops the server, so no state leaks into the next test. launch waits for configLoaded, so
 * the drawer rows exist before a test reads or clicks them.
 */
package it.norrezo.android.parkappy;

import static it.norrezo.android.parkappy.StartupTest.settle;
import static it.norrezo.android.parkappy.StartupTest.texts;
import static it.norrezo.android.parkappy.StartupTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.parking.util.ParkingUtils;
import it.norrezo.android.appengine.library.apiclient.APIClient;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.BroadcasterObserver;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.appengine.library.common.SessionData;
import stubserver.StubServer;

/** The main screen's drawer, the intents it is opened with, and the links its web pages hold. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    StubServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // The id the app sends in its XAO-DEVICE-ID header and puts in support mails.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // SessionData is shared by the whole process, so a logged user or a list from an earlier
        // test is dropped first.
        SessionData.INSTANCE.removeAll();
        StartupTest.pointAt(server);
    }

    @After
    public void tearDown() {
        StartupTest.closeAll();
        // the app's singletons outlive the test's activities: drop their observers
        Broadcaster.INSTANCE.removeAll();
        APIClient.INSTANCE.removeAll();
        ParkingUtils.INSTANCE.getCache().remove("XAO-TOKEN");
        server.stop();
    }

    ActivityController<MainActivity> controller;

    /**
     * Tracked through StartupTest so tearDown can close it; returns once the app's config is
     * loaded.
     */
    MainActivity launch(Intent intent) throws InterruptedException {
        controller = StartupTest.track(Robolectric.buildActivity(MainActivity.class, intent)).setup();
        MainActivity main = controller.get();
        waitFor(() -> main.configLoaded);
        return main;
    }

    /**
     * Opens the drawer without animation, so one settle is enough before its texts are read.
     */
    static List<String> drawerTexts(MainActivity main) throws InterruptedException {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        settle();
        List<String> shown = new ArrayList<>();
        texts(main.findViewById(R.id.left_drawer), shown);
        return shown;
    }

    /**
     * Clicks each attached row whose label equals title exactly; rows with no text_item are
     * skipped, and a missing title clicks nothing.
     */
    static void clickDrawerRow(MainActivity main, String title) throws InterruptedException {
        ListView list = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView label = row.findViewById(R.id.text_item);
            if (label != null && label.getText().toString().equals(title)) row.performClick();
        }
        settle();
    }

    static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void webviewSectionLoadsItsUrlWithTheAppHeadersAndHandlesAppLinks() throws Exception {
        MainActivity main = launch(new Intent());
        drawerTexts(main);
        clickDrawerRow(main, "News");
        WebViewFragment page = (WebViewFragment) content(main);
        // The page is loaded from the server's port, with the device id and the app id as extra
        // headers.
        assertEquals("http://127.0.0.1:" + server.port() + "/parkappy-web/page/novita", shadowOf(page.webView).getLastLoadedUrl());
        assertEquals("dev1", shadowOf(page.webView).getLastAdditionalHttpHeaders().get("XAO-DEVICE-ID"));
        assertEquals("APP_ID_PLACEHOLDER", shadowOf(page.webView).getLastAdditionalHttpHeaders().get("XAO-APP-ID"));

        // mailto: opens a mail chooser; a plain link stays in the page and counts as one page more
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "mailto://info@example.com");
        // A mailto link starts a chooser wrapping a mail to the link's address.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // A plain http link returns false, so the WebView loads it itself and the page counter
        // reaches 1.
        assertFalse(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "http://127.0.0.1/other"));
        assertEquals(1, page.pages);
        // app://contact-us writes to support with this device's id
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "app://contact-us");
        // The contact-us link's mail body holds this device's id, dev1.
        mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("dev1"));
        // webview:// opens the http page as a new screen on the back stack
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "webview://127.0.0.1/a"));
        settle();
        WebViewFragment inner = (WebViewFragment) content(main);
        assertEquals("http://127.0.0.1/a", shadowOf(inner.webView).getLastLoadedUrl());
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void historySectionShowsTheServerInvoiceNotice() throws Exception {
        MainActivity main = launch(new Intent());
        drawerTexts(main);
        clickDrawerRow(main, "Storico soste");
        waitFor(() -> main.isShowingAlertDialog());
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) notice.findViewById(android.R.id.message)).getText().toString().startsWith("Le fatture sono emesse"));
    }

    @Test
    @Config(qualifiers = "w360dp-h900dp")
    public void loggedUserSeesNameAndLogoutEntryWhichEndsTheSession() throws Exception {
        // The token from signing up on the server, stored where the app reads it at start, so the
        // app starts logged in.
        PrefsHelper.INSTANCE.write(app, "user_data", "LOGIN_TOKEN", StartupTest.signUp(server));
        MainActivity main = launch(new Intent());
        waitFor(() -> SessionData.INSTANCE.get("SD_LoggedUser") != null);
        List<String> shown = drawerTexts(main);
        // The drawer shows the user's name, the e-mail and the Esci entry.
        assertTrue(shown.toString(), shown.contains("Anna Neri") && shown.contains("anna@example.com") && shown.contains("Esci"));

        clickDrawerRow(main, "Esci");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.logout_confirm), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Confirming the logout clears the logged user from SessionData and the stored token, and
        // the drawer offers tap_to_login again.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(SessionData.INSTANCE.get("SD_LoggedUser"));
        assertNull(PrefsHelper.INSTANCE.read(main, "user_data", "LOGIN_TOKEN", null));
        shown = drawerTexts(main);
        assertTrue(shown.toString(), shown.contains(main.getString(R.string.tap_to_login)) && !shown.contains("Esci"));
    }

    @Test
    public void intentsOpenTheParkingTheInvoiceOrReportAFailedCardPayment() throws Exception {
        // SHOW_PARKING with parking_id 4 opens the active parking slider with the same id.
        Intent show = new Intent("it.norrezo.android.parkappy.intent.action.SHOW_PARKING").putExtra("parking_id", 4);
        MainActivity main = launch(show);
        assertTrue(content(main) instanceof ActiveParkFragmentSlider);
        assertEquals(4, content(main).getArguments().getInt("parking_id"));

        // a push with an invoice opens the history at it
        controller.pause().newIntent(new Intent().putExtra("title", "Fattura").putExtra("invoice_id", "9")).resume();
        // The push arrives through pause, newIntent and resume, as on a running activity; its
        // dialog's positive button opens the history at invoice 9.
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(content(main) instanceof ParkingsHistoryFragment);
        assertEquals("9", content(main).getArguments().getString("invoice_id"));

        List<String> heard = new ArrayList<>();
        // tearDown's Broadcaster.removeAll drops this observer after the test.
        Broadcaster.INSTANCE.addObserver("Notification_CreditCardPaymentFailed", new BroadcasterObserver() {
            @Override
            public void onReceiveBroadcast(String id, HashMap<String, Object> data) {
                heard.add(id);
            }
        });
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("parkappy://creditcard-payment-failed")));
        // Checked with no settle in between, so the broadcast must come within newIntent.
        assertEquals(1, heard.size());
    }
}
