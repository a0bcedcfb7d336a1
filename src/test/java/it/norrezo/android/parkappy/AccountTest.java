/*
 * Drives the app's account screens end to end under Robolectric against a StubServer on the port
 * the app's configuration uses, and reads mailed links from the server's outbox. The helpers build
 * on each other. start builds screens. waitFor and pause run the main looper alongside real time
 * while the server answers on its own threads. register and login fill in the login screen, and
 * account and loggedIn build on them for a confirmed, logged-in user. setUp resets the Android id
 * and the in-memory session, and several tests switch that id to act as two devices on one
 * account.
 */
package it.norrezo.android.parkappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.parking.util.ParkingUtils;
import it.norrezo.android.parkappy.model.AcceptanceRequest;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.appengine.library.common.SessionData;
import stubserver.StubServer;

/** Account jobs: register, confirm, log in, reset password, consents, change device, delete, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    StubServer server;
    /**
     * Every controller built by start, so later starts and tearDown can end them.
     */
    final List<ActivityController<?>> opened = new ArrayList<>();

    /** Starts a screen; the screens that finished meanwhile are destroyed first, as Android does. */
    <T extends android.app.Activity> T start(Class<T> type, android.content.Intent intent) {
        // Only screens that are finishing but not yet destroyed are taken through pause, stop and
        // destroy; running ones stay open.
        for (ActivityController<?> f : opened) {
            if (f.get().isFinishing() && !f.get().isDestroyed()) f.pause().stop().destroy();
        }
        // setup() takes the screen through create, start and resume and makes it visible, so the
        // returned activity is ready for clicks.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    @Before
    public void setUp() throws Exception {
        // other test runs on this machine may hold the port for a while
        for (int i = 0; server == null; i++) {
            try {
                // The app's configuration points at port 18080, so the server must take that very
                // port rather than a free one.
                server = StubServer.start(18080);
            } catch (BindException e) {
                // About 601 tries 500 ms apart, roughly five minutes, before the BindException is
                // rethrown.
                if (i > 600) throw e;
                Thread.sleep(500);
            }
        }
        // Each test starts as device dev1; tests that switch devices call device again.
        device("dev1");
        // the app's in-memory state lives on from one test to the next
        for (String k : new String[]{"SD_Config", "SD_Sections", "SD_LoggedUser", "SD_AcceptanceRequests"}) SessionData.INSTANCE.remove(k);
        // Dropping the cached token makes each test start as a guest, which post relies on when it
        // sends no token.
        ParkingUtils.instance.getCache().remove("XAO-TOKEN");
    }

    @After
    public void tearDown() {
        // ends the screens (and the main screen's clock thread); the app goes to the background now, not in the next test
        for (ActivityController<?> c : opened) {
            // Screens still open, including finished ones that a later start never reached, are
            // destroyed here.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        // Up to five attempts at running a second of main-looper time. A RuntimeException thrown
        // by a late task just moves on to the next attempt.
        for (int i = 0; i < 5; i++) {
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                break;
            } catch (RuntimeException lateTask) {
                // TimerControlsFragment's posted colour update runs after its screen ended (reported, not this test's job)
            }
        }
        // Clears the Broadcaster's registrations so later broadcasts reach none of this test's
        // screens.
        Broadcaster.INSTANCE.removeAll();
        server.stop();
    }

    static void device(String id) {
        // Changing ANDROID_ID is how these tests make the app log in as another device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** Runs the main looper, its clock going on with the real one, until cond holds (the stand-in server answers on other threads). */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // At most 300 rounds of 50 ms looper time plus a 50 ms sleep, about 15 seconds, then one
        // more idle. It returns without failing, so callers assert the condition afterwards.
        for (int i = 0; i < 300 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets answers that are not awaited arrive (to see that nothing happens). */
    static void pause() throws InterruptedException {
        // Ten rounds, about half a second, with no condition to stop early.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The alert dialog showing message, once it shows. */
    static AlertDialog alert(String message) throws InterruptedException {
        waitFor(() -> showing(message) != null);
        // waitFor does not fail on timeout, so this assertion reports which message never showed.
        assertNotNull(message + " not shown", showing(message));
        return showing(message);
    }

    /** The alert dialog showing message (any message when null). */
    static AlertDialog showing(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Every dialog ever shown is scanned, so isShowing skips dismissed ones. A dialog with
            // an empty message view is ignored, so showing(null) finds any dialog that says
            // something.
            TextView m = d instanceof AlertDialog && d.isShowing() ? d.findViewById(android.R.id.message) : null;
            if (m != null && m.getText().length() > 0 && (message == null || message.equals(m.getText().toString()))) return (AlertDialog) d;
        }
        return null;
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    LoginActivity openLogin() throws InterruptedException {
        LoginActivity login = start(LoginActivity.class, null);
        waitFor(() -> login.findViewById(R.id.login_button) != null);
        return login;
    }

    /** Page 1 of the login screen, with the consents fetched from the server. */
    View openRegister(LoginActivity login) throws InterruptedException {
        login.findViewById(R.id.create_account).performClick();
        // The register page is found by its tag among the view pager's pages.
        View page = login.loginFragment.viewPager.findViewWithTag("register");
        // The page is ready once two consent rows have arrived from the server, the first being
        // the mandatory one.
        waitFor(() -> ((LinearLayout) page.findViewById(R.id.acceptance_requests_container)).getChildCount() == 2);
        return page;
    }

    String register(String email, String password) throws InterruptedException {
        LoginActivity login = openLogin();
        View page = openRegister(login);
        type(page, R.id.register_name, "Anna");
        type(page, R.id.register_surname, "Rossi");
        type(page, R.id.register_email, email);
        type(page, R.id.register_password, password);
        type(page, R.id.register_password_confirm, password);
        // Only the first, mandatory consent gets checked; the second stays off, which
        // changeAConsentInSettings later relies on.
        LinearLayout consents = page.findViewById(R.id.acceptance_requests_container);
        ((AcceptanceRequestSwitch) consents.getChildAt(0).findViewById(R.id.acceptance_request_switch)).setChecked(true);
        page.findViewById(R.id.create_new_account).performClick();
        // The success panel shows once the registration is accepted, and the confirmation mail
        // that link then reads is in the outbox.
        waitFor(() -> page.findViewById(R.id.register_user_success_container).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.register_user_success_container).getVisibility());
        return link(email);
    }

    /** The last link mailed to the address, from the server's outbox. */
    String link(String email) {
        List<String> mails = server.outbox();
        // Scans from the newest mail back, so a resent link wins over the first one. The first
        // http URL in that mail is returned, or null if there is none.
        for (int i = mails.size() - 1; i >= 0; i--) {
            if (mails.get(i).contains(email)) {
                Matcher m = Pattern.compile("http://\\S+").matcher(mails.get(i));
                if (m.find()) return m.group();
            }
        }
        return null;
    }

    static void open(String url) throws Exception {
        // Opening the link is a plain GET, and the body is read fully so the request completes
        // before the test goes on.
        try (InputStream in = new URL(url).openStream()) {
            in.readAllBytes();
        }
    }

    LoginActivity login(String email, String password) throws InterruptedException {
        LoginActivity login = openLogin();
        type(login.getWindow().getDecorView(), R.id.login_email, email);
        type(login.getWindow().getDecorView(), R.id.login_password, password);
        // No waiting here: each caller waits for the outcome it expects, whether a dialog, the
        // screen finishing or another screen starting.
        login.findViewById(R.id.login_button).performClick();
        return login;
    }


    /** A confirmed account, registered through the app and confirmed through the mailed link. */
    void account(String email) throws Exception {
        // Every account uses this same password, which loggedIn and later logins repeat.
        open(register(email, "segreta1"));
    }

    /** The main screen of a guest, then a log in through the login screen, to the end of the post-login chain. */
    MainActivity loggedIn(String email) throws Exception {
        account(email);
        MainActivity main = start(MainActivity.class, null);
        waitFor(() -> main.configLoaded);
        login(email, "segreta1");
        // SD_LoggedUser appears at the end of the post-login chain, so the returned screen is
        // fully logged in.
        waitFor(() -> SessionData.INSTANCE.get("SD_LoggedUser") != null);
        return main;
    }

    static View find(View v, String text) {
        // Hidden views and all their children are skipped, so matching text inside a hidden
        // container is not found.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Idling runs the work the click posted, such as dismissing the dialog and anything it
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registerConfirmAndLogIn() throws Exception {
        String confirm = register("anna@example.com", "segreta1");
        assertNotNull("no confirmation mail", confirm);

        // before confirming: the not-confirmed dialog, whose extra button mails the link again
        login("anna@example.com", "segreta1");
        AlertDialog notConfirmed = alert(RuntimeEnvironment.getApplication().getString(R.string.email_not_confirmed));
        int mails = server.outbox().size();
        click(notConfirmed, DialogInterface.BUTTON_POSITIVE);
        alert(RuntimeEnvironment.getApplication().getString(R.string.email_sent));
        assertEquals(mails + 1, server.outbox().size());

        open(confirm);
        LoginActivity login = login("anna@example.com", "segreta1");
        // A confirmed login finishes the login screen.
        waitFor(login::isFinishing);
        assertTrue(login.isFinishing());
        String token = PrefsHelper.INSTANCE.read(login, "user_data", "LOGIN_TOKEN", "");
        assertFalse(token.isEmpty());
        // The token saved in the user_data preferences is the same one held in the cache under
        // XAO-TOKEN, where the app's requests take it from.
        assertEquals(token, ParkingUtils.instance.getCache().get("XAO-TOKEN"));
    }

    @Test
    public void loginShowsTheUserInTheDrawerAndLogoutEndsTheSession() throws Exception {
        MainActivity main = loggedIn("bruno@example.com");
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer is opened without animation, so no animation time has to pass. Its header
        // then shows the registered name and the email.
        waitFor(() -> find(main.findViewById(R.id.left_drawer), "Anna Rossi") != null);
        assertNotNull(find(main.findViewById(R.id.left_drawer), "bruno@example.com"));
        assertNotNull(SessionData.INSTANCE.get("SD_AcceptanceRequests"));

        ListView drawer = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Each row is built straight from the adapter, and the row labelled Esci, which leads
            // to the logout confirmation, is clicked.
            View row = drawer.getAdapter().getView(i, null, drawer);
            if (find(row, "Esci") != null) row.performClick();
        }
        click(alert(main.getString(R.string.logout_confirm)), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> find(main.findViewById(R.id.left_drawer), main.getString(R.string.tap_to_login)) != null);
        // Logging out clears the session user, the saved token and the cached token alike.
        assertNull(SessionData.INSTANCE.get("SD_LoggedUser"));
        assertNull(PrefsHelper.INSTANCE.read(main, "user_data", "LOGIN_TOKEN", (String) null));
        assertNull(ParkingUtils.instance.getCache().get("XAO-TOKEN"));
        assertNull(find(main.findViewById(R.id.left_drawer), "Esci"));
    }

    @Test
    public void resetPassword() throws Exception {
        account("carla@example.com");
        LoginActivity login = openLogin();
        login.findViewById(R.id.recover_password).performClick();
        View page = login.loginFragment.viewPager.findViewWithTag("recover_password");
        type(page, R.id.recover_email, "nobody@example.com");
        page.findViewById(R.id.perform_recover_password).performClick();
        // An unknown address gets an error dialog. It is dismissed so the next alert search cannot
        // find it.
        alert(login.getString(R.string.email_does_not_exist)).dismiss();

        int mails = server.outbox().size();
        type(page, R.id.recover_email, "carla@example.com");
        page.findViewById(R.id.perform_recover_password).performClick();
        waitFor(() -> page.findViewById(R.id.recover_password_success_container).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.recover_password_success_container).getVisibility());
        assertEquals(mails + 1, server.outbox().size());
    }

    @Test
    public void loginAndRegisterErrors() throws Exception {
        // wrong password: the server's message
        login("nessuno@example.com", "sbagliata");
        // The text is the server's own message, shown by the app as received.
        alert("Email o password non corretti.").dismiss();

        LoginActivity login = openLogin();
        View page = openRegister(login);
        // empty fields: nothing is sent and nothing is said
        page.findViewById(R.id.create_new_account).performClick();
        // With empty fields nothing is sent, so after letting any answers arrive no dialog is
        // showing.
        pause();
        assertNull(showing(null));
        type(page, R.id.register_name, "Dario");
        type(page, R.id.register_surname, "Neri");
        type(page, R.id.register_email, "dario@example.com");
        type(page, R.id.register_password, "segreta1");
        type(page, R.id.register_password_confirm, "segreta2");
        page.findViewById(R.id.create_new_account).performClick();
        // Dismissed so that the mandatory-consent check below finds only its own dialog.
        alert(login.getString(R.string.password_mismatch)).dismiss();
        // the mandatory consent (one value, marked with *) left unchecked
        type(page, R.id.register_password_confirm, "segreta1");
        TextView mandatory = ((LinearLayout) page.findViewById(R.id.acceptance_requests_container)).getChildAt(0).findViewById(R.id.acceptance_request_text);
        assertTrue(mandatory.getText().toString().endsWith(" *"));
        page.findViewById(R.id.create_new_account).performClick();
        alert(login.getString(R.string.acceptance_is_mandatory));
        pause();
        // None of the failed attempts registered anyone: no mail went out and the success panel
        // stayed hidden.
        assertTrue(server.outbox().isEmpty());
        assertEquals(View.GONE, page.findViewById(R.id.register_user_success_container).getVisibility());
    }

    @Test
    public void changeAConsentInSettings() throws Exception {
        loggedIn("elena@example.com");
        ConsentsSettingsActivity settings = start(ConsentsSettingsActivity.class, null);
        LinearLayout rows = settings.findViewById(R.id.acceptance_requests_container);
        AcceptanceRequestSwitch mandatory = rows.getChildAt(0).findViewById(R.id.acceptance_request_switch);
        AcceptanceRequestSwitch news = rows.getChildAt(1).findViewById(R.id.acceptance_request_switch);
        // The mandatory consent given at registration shows checked and locked, and the second one
        // is off.
        assertTrue(mandatory.isChecked());
        assertFalse(mandatory.isEnabled());
        assertFalse(news.isChecked());
        // Save is enabled only while a switch differs from the saved answers; it turns on after a
        // change and off again after saving.
        assertFalse(settings.saveButton.isEnabled());

        news.setChecked(true);
        assertTrue(settings.saveButton.isEnabled());
        settings.saveButton.performClick();
        // Save turns off again once the server has stored the change.
        waitFor(() -> !settings.saveButton.isEnabled());
        assertFalse(settings.saveButton.isEnabled());
        List<AcceptanceRequest> saved = (List<AcceptanceRequest>) SessionData.INSTANCE.get("SD_AcceptanceRequests");
        assertEquals(1, saved.get(1).getSavedResponse().getValue());
    }

    @Test
    public void expiredSessionLogsOutAndOffersTheLogin() throws Exception {
        // The server does not know this token, so the main screen treats the session as expired.
        PrefsHelper.INSTANCE.write(RuntimeEnvironment.getApplication(), "user_data", "LOGIN_TOKEN", "scaduto");
        MainActivity main = start(MainActivity.class, null);
        AlertDialog expired = alert(main.getString(R.string.session_expired_msg));
        assertNull(PrefsHelper.INSTANCE.read(main, "user_data", "LOGIN_TOKEN", (String) null));
        click(expired, DialogInterface.BUTTON_NEGATIVE);
        // The negative button of the expiry dialog leads to the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changeDeviceRequestedOnTheNewDeviceAndApprovedOnTheOld() throws Exception {
        MainActivity main = loggedIn("franco@example.com");
        // The first device's token, put back later to act as that device again.
        String oldToken = ParkingUtils.instance.getCache().get("XAO-TOKEN");
        // Lets any remaining post-login answers arrive before the device switches.
        pause();

        // the new device logs in: the app opens the change-device screen, the user asks the old device
        device("dev2");
        // Drops the screen start already queued on main, so the peek below waits for the one this
        // login causes.
        shadowOf(main).getNextStartedActivity();
        login("franco@example.com", "segreta1");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The login as dev2 has replaced the cached token; both tokens are kept to switch between
        // the devices.
        String newToken = ParkingUtils.instance.getCache().get("XAO-TOKEN");
        // The change-device screen is built from the intent main started, as the system would open
        // it.
        ChangeDeviceActivity change = start(ChangeDeviceActivity.class, shadowOf(main).getNextStartedActivity());
        TextView title = change.findViewById(R.id.change_device_view_title);
        TextView description = change.findViewById(R.id.change_device_view_description);
        assertEquals(change.getString(R.string.new_device_found), title.getText().toString());
        assertTrue(change.findViewById(R.id.change_device_first_button).isShown());
        change.findViewById(R.id.change_device_first_button).performClick();
        waitFor(() -> title.getText().toString().equals(change.getString(R.string.change_device_pending_response)));
        // The pending screen shows a six-digit code, kept to check that the old device sees the
        // same one.
        Matcher code = Pattern.compile("(\\d{6})").matcher(description.getText());
        assertTrue(description.getText().toString(), code.find());

        // the old device's post-login finds the request and the open screen asks to approve it
        device("dev1");
        // Requests take the device id and token from the cache, so both must switch along with
        // ANDROID_ID.
        ParkingUtils.instance.getCache().put("XAO-DEVICE-ID", "dev1");
        ParkingUtils.instance.getCache().put("XAO-TOKEN", oldToken);
        // The post-login notification reruns the post-login chain as dev1, and that run finds the
        // pending request.
        Broadcaster.INSTANCE.send("Notification_PerformPostLogin", null);
        waitFor(() -> title.getText().toString().equals(change.getString(R.string.new_device_requesting_access)));
        assertTrue(description.getText().toString().contains(code.group(1)));
        change.findViewById(R.id.change_device_first_button).performClick();
        click(alert("Vuoi spostare il tuo account sul nuovo dispositivo?"), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> description.getText().toString().equals(change.getString(R.string.change_device_completed_description)));
        assertEquals("Il tuo account è passato al nuovo dispositivo.", description.getText().toString());
        // the old device is logged out
        waitFor(() -> SessionData.INSTANCE.get("SD_LoggedUser") == null);
        assertNull(PrefsHelper.INSTANCE.read(main, "user_data", "LOGIN_TOKEN", (String) null));

        // the new device's post-login finds the change approved
        device("dev2");
        ParkingUtils.instance.getCache().put("XAO-DEVICE-ID", "dev2");
        ParkingUtils.instance.getCache().put("XAO-TOKEN", newToken);
        // The preferences get the new token too, since the old device's logout cleared the saved
        // one.
        PrefsHelper.INSTANCE.write(main, "user_data", "LOGIN_TOKEN", newToken);
        Broadcaster.INSTANCE.send("Notification_PerformPostLogin", null);
        waitFor(() -> description.getText().toString().equals(change.getString(R.string.change_device_completed_description_new_device)));
        assertEquals("Il tuo account ora è su questo dispositivo.", description.getText().toString());
    }

    @Test
    public void newDeviceGivingUpTheChangeIsLoggedOutAndSentToTheLogin() throws Exception {
        MainActivity main = loggedIn("luca@example.com");
        device("dev2");
        login("luca@example.com", "segreta1");
        // The new device's login opens the change-device screen, caught here as main's next
        // started intent.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        android.content.Intent opened = shadowOf(main).getNextStartedActivity();
        ChangeDeviceActivity change = start(ChangeDeviceActivity.class, opened);
        change.findViewById(R.id.close).performClick();
        click(alert(change.getString(R.string.change_device_cancel_title)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(change.isFinishing());

        // The closed screen's result is handed to main explicitly, since the two controllers are
        // not linked. main then logs out and starts the login screen.
        shadowOf(main).receiveResult(opened, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertNull(PrefsHelper.INSTANCE.read(main, "user_data", "LOGIN_TOKEN", (String) null));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void approvingARequestTheServerNoLongerHoldsGivesTheScreenBack() throws Exception {
        loggedIn("dora@example.com");
        // The request is built here rather than by a login from another device, so the server
        // holds no such request.
        android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(), ChangeDeviceActivity.class);
        intent.putExtra("change_device_dict", "{\"status\":\"pending\",\"timestamp\":" + System.currentTimeMillis() / 1000
                + ",\"timeout\":600,\"device_id\":\"dev2\",\"method\":\"device\",\"code\":\"123456\"}");
        intent.putExtra("change_device_view", "approve");
        ChangeDeviceActivity change = start(ChangeDeviceActivity.class, intent);
        change.findViewById(R.id.change_device_first_button).performClick();
        click(alert("Vuoi spostare il tuo account sul nuovo dispositivo?"), DialogInterface.BUTTON_POSITIVE);
        // The loading view shows while the approval is sent, and hides once the server's refusal
        // arrives, leaving the approve button in place.
        assertTrue(change.findViewById(R.id.loading).isShown());
        waitFor(() -> !change.findViewById(R.id.loading).isShown());
        assertTrue(change.findViewById(R.id.change_device_first_button).isShown());
    }

    @Test
    public void deleteTheAccount() throws Exception {
        loggedIn("gina@example.com");
        DeleteUserActivity delete = start(DeleteUserActivity.class, null);
        TextView description = delete.findViewById(R.id.description);
        waitFor(() -> description.getText().toString().equals(delete.getString(R.string.confirm_account_deletion)));
        View swipe = delete.findViewById(R.id.delete_user);
        assertTrue(swipe.isEnabled());
        // A press near the left edge and a release near the right, both at y 5 and 10 ms apart,
        // make a full-width swipe across the control.
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 5, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, swipe.getWidth() - 1, 5, 0));
        // The swipe opens a confirmation DialogFragment tagged ConfirmUserDel.
        waitFor(() -> delete.getSupportFragmentManager().findFragmentByTag("ConfirmUserDel") != null);
        AlertDialog confirm = (AlertDialog) ((DialogFragment) delete.getSupportFragmentManager().findFragmentByTag("ConfirmUserDel")).getDialog();
        // The word elimina is typed into the first EditText found in the dialog's window before
        // confirming.
        edit(confirm.getWindow().getDecorView()).setText("elimina");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(delete::isFinishing);
        assertTrue(delete.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(delete).getResultCode());
        // the account is gone
        login("gina@example.com", "segreta1");
        // Logging in again gets the same error as an unknown account.
        alert("Email o password non corretti.");
    }

    static EditText edit(View v) {
        // Depth-first: returns the first EditText in child order, or null if there is none.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = edit(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void guestParkingsOfTheDeviceAreMergedIntoTheAccountAtLogin() throws Exception {
        account("ivo@example.com");
        // a parking bought as a guest on this device (the payment accepted, in the test alone)
        server.setBilling((method, pin, amount, what) -> true);
        // on a Monday at 10, within the zone's paid hours
        server.setClock(java.time.Clock.fixed(java.time.LocalDateTime.of(2030, 1, 7, 10, 0)
                .atZone(java.time.ZoneId.systemDefault()).toInstant(), java.time.ZoneId.systemDefault()));
        // The purchase goes straight to the server as dev1 without a token, since setUp dropped
        // the cached one. Its start time matches the fixed clock set above.
        String bought = post("parkappy/purchaseParkingTicket", "id_tariffa=101&id_sistema_pagamento=2&targa=AB123CD&costo=1.50&accept_terms=1"
                + "&dataora_inizio_sosta=2030-01-07 10:00:00&dataora_fine_sosta=2030-01-07 11:00:00");
        // The answer names the plate, so the parking exists before the app logs in.
        assertTrue(bought, bought.contains("AB123CD"));

        MainActivity main = start(MainActivity.class, null);
        waitFor(() -> main.configLoaded);
        login("ivo@example.com", "segreta1");
        // Logging in on a device that holds guest parkings asks to merge them; accepting lets the
        // login finish.
        click(alert(main.getString(R.string.merge_confirm_text)), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> SessionData.INSTANCE.get("SD_LoggedUser") != null);
        assertNotNull(SessionData.INSTANCE.get("SD_LoggedUser"));
        // the device has no guest parking left: it is the user's now
        assertFalse(post("parkappy/getStoricoSoste", "tipo_utente=temporaneo&offset=0&limit=1").contains("AB123CD"));
        assertTrue(post("parkappy/getStoricoSoste", "tipo=attive&offset=0&limit=10").contains("AB123CD"));
        // and the device is the account's active one, as after attivaDevice: another device is offered the change
        shadowOf(main).clearNextStartedActivities();
        device("dev2");
        login("ivo@example.com", "segreta1");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(ChangeDeviceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** A form post to the stand-in server as this device, with the session the app holds. */
    static String post(String path, String form) throws Exception {
        // The port is fixed at 18080, matching the server started in setUp.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL("http://127.0.0.1:18080/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Always sends dev1, whatever ANDROID_ID is at the time.
        c.setRequestProperty("XAO-DEVICE-ID", "dev1");
        String token = ParkingUtils.instance.getCache().get("XAO-TOKEN");
        if (token != null) c.setRequestProperty("XAO-TOKEN", token);
        // Only spaces are percent-encoded before the form is written.
        c.getOutputStream().write(form.replace(" ", "%20").getBytes());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }
}
