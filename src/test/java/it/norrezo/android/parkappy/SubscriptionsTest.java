/*
 * Drives MainActivity's subscriptions screen under Robolectric against a StubServer started for
 * each test. setUp registers and confirms a new user over HTTP, stores the session token, points
 * every configured API base URL at the server's port, builds the activity and opens the screen
 * from the drawer. Each test then acts through the form's views and its selector dialogs, found by
 * fragment tag, and calls settle() after every action so that looper tasks and server replies are
 * done before anything is asserted. The private helpers fall into user steps, view lookups and raw
 * HTTP calls, and one test uses those calls to buy directly on the server.
 */
package it.norrezo.android.parkappy;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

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
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.appengine.library.common.SessionData;
import app.parking.util.ParkingUtils;
import it.norrezo.android.appengine.library.configuration.ConfigurationManager;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Subscriptions (jobs G1, G2): a new user, registered and logged in against the stand-in server, opens the
 * drawer's subscriptions screen and fills the form as a user does; the stand-in's billing answers unpaid
 * unless a test sets it to pay.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {
    /**
     * Written as the emulated ANDROID_ID and also sent as device_id in the direct purchase, so the
     * server ties both purchase paths to the same device.
     */
    private static final String DEVICE_ID = "a1b2c3d4e5f60718";
    /**
     * Started fresh in setUp and stopped in tearDown, so no test sees another test's users or
     * purchases.
     */
    private StubServer server;
    /**
     * Session token from login(), stored in the app's prefs and sent as the XAO-TOKEN header on
     * direct calls.
     */
    private String token;
    /**
     * Drives the activity's lifecycle, which tearDown and the card-checkout return both need.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // SessionData is a shared singleton, so it is cleared first to keep values from an earlier
        // test out of this one.
        SessionData.INSTANCE.removeAll();
        // Port 0 lets the OS pick a free port; server.port() gives the chosen one to url() and to
        // the base-URL rewrite.
        server = StubServer.start(0);
        // Runs before the activity exists, because the token must already be in prefs when
        // MainActivity starts.
        token = login("mario.rossi@example.com");
        // A device always has an ANDROID_ID (the app sends it as device_id); Robolectric's is null unless set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        ParkingUtils.instance.init();
        // The asset points at 127.0.0.1:18080; this test's server listens on a free port.
        ConfigurationManager.INSTANCE.getModel().getApi().values()
                .forEach(a -> a.setBaseURL(a.getBaseURL().replace(":18080/", ":" + server.port() + "/")));
        // Written before buildActivity so the token is already present when the activity first
        // runs.
        PrefsHelper.INSTANCE.write(RuntimeEnvironment.getApplication(), "user_data", "LOGIN_TOKEN", token);
        // setup() takes the activity through create, start and resume in one call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Gives the start-up requests time to reach the server and their replies time to be
        // handled before the drawer is used.
        settle();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The menu label is looked up by its text and its parent row is clicked; find() returns
        // null if the label is missing, and the cast then throws.
        drawer.openDrawer(activity.findViewById(R.id.left_drawer));
        settle();
        ((View) find(activity.findViewById(R.id.left_drawer), "Abbonamenti").getParent()).performClick();
        settle();
    }

    @After
    public void tearDown() {
        // The null check covers a setUp that failed before the activity was built.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void optionTypePaidByCardReachesTheRefusal() throws Exception {
        chooseCity("Lucca");
        click(R.id.zone_value);
        choose("ZoneSelectorFragmentDialog", "Zona Blu Centro");
        // The zone's only type is taken, with its HTML alert; its validity is a list of options.
        assertEquals("Residenti Zona Blu", text(R.id.subscription_type_value));
        assertEquals("Riservato ai residenti del centro storico.", text(R.id.subscription_type_alert).trim());
        click(R.id.subscription_validity_value);
        choose("ValiditiesSelectorFragmentDialog", "Mensile");
        // Monthly option of this zone's type, shown with two decimals.
        assertEquals("25.00", text(R.id.price_value));
        typePlate("AB123CD");
        openPaymentSheet();
        // Chooses card payment, which hands off to an external checkout instead of paying in the
        // app.
        activity.findViewById(R.id.creditcards_button).performClick();
        settle();
        activity.findViewById(R.id.pay_button).performClick();
        settle();
        // The card checkout opens in a browser tab; the user pays there and comes back to the app.
        Intent checkout = shadowOf(activity).getNextStartedActivity();
        assertTrue(checkout.getDataString().contains("/parkappy-web/checkout?id="));
        // Posts to the checkout URL with an empty body and no token, the request the user's
        // browser would make.
        post(checkout.getDataString(), "", null);
        // Pausing, stopping and restarting the activity reproduces the return from the browser
        // tab; the refusal alert is expected only after this.
        controller.pause().stop().restart().start().resume();
        settle();
        assertEquals(activity.getString(R.string.payment_refused_by_user), alertMessage());
    }

    @Test
    public void refusedPurchaseEndsCleanlyThenThePaidOneResetsTheFormAndListsTheSubscription() throws Exception {
        chooseCity("Lucca");
        click(R.id.zone_value);
        choose("ZoneSelectorFragmentDialog", "Zona Blu Centro");
        click(R.id.subscription_validity_value);
        choose("ValiditiesSelectorFragmentDialog", "Annuale");
        typePlate("AB123CD");
        payWith("Addebito in conto");
        // The refusal text is expected exactly once, and no progress indicator may be left
        // showing.
        assertEquals(1, ParkingTickets.shown("Pagamento rifiutato."));
        assertTrue(!ParkingTickets.progressShowing());
        // Billing now accepts every charge, whatever the method, pin, amount or device, so
        // pressing pay again on the still-open sheet succeeds.
        server.setBilling((m, pin, a, d) -> true);
        activity.findViewById(R.id.pay_button).performClick();
        settle();
        // A successful purchase clears the validity back to its prompt and the price to "-".
        assertEquals(activity.getString(R.string.select_label), text(R.id.subscription_validity_value));
        assertEquals("-", text(R.id.price_value));
        ListView list = form().requireView().findViewById(R.id.active_subscriptions_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("AB123CD", ((TextView) row.findViewById(R.id.license_plate)).getText().toString());
        assertEquals("Lucca", ((TextView) row.findViewById(R.id.city_name)).getText().toString());
        // The annual price, formatted with the euro sign and two decimals in the default locale.
        assertEquals(String.format("\u20ac%1$.2f", 240.0), ((TextView) row.findViewById(R.id.price)).getText().toString());
    }

    @Test
    public void dateTypeShowsTheEndDateAndPriceOfItsRule() throws Exception {
        chooseCity("Viareggio");
        // One zone: no zone row, and its only type is taken.
        assertEquals(View.GONE, form().requireView().findViewById(R.id.zone_row).getVisibility());
        assertEquals("Settimana al mare", text(R.id.subscription_type_value));
        // Three days ahead, so the chosen date is always in the future.
        Calendar start = day(3);
        pickDate(start);
        // "+1 week -1 day": seven days, the start day included.
        assertEquals("Dalle 00:00 di " + longDate(start) + " alle 23:59 di " + longDate(day(9)), text(R.id.subscription_validity_value));
        assertEquals("15.00", text(R.id.price_value));
        assertEquals("Sette giorni dalla data scelta", text(R.id.price_description));
    }

    @Test
    public void startDateOutsideTheAllowedRangeIsRefused() throws Exception {
        chooseCity("Lucca");
        click(R.id.zone_value);
        choose("ZoneSelectorFragmentDialog", "Zona Gialla Stazione");
        // The picker accepts this date; the refusal is expected only when paying.
        pickDate(day(45));
        typePlate("AB123CD");
        payWith("Addebito in conto");
        assertEquals("Data di inizio non valida.", alertMessage());
    }

    @Test
    public void lastDayOfThisMonthRuleEndsAtTheMonthsEnd() throws Exception {
        chooseCity("Lucca");
        click(R.id.zone_value);
        choose("ZoneSelectorFragmentDialog", "Zona Gialla Stazione");
        Calendar start = day(2);
        // The end date is the last day of the start date's own month, found with getActualMaximum,
        // so it still holds when day(2) falls in the next month.
        Calendar end = (Calendar) start.clone();
        end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
        pickDate(start);
        assertEquals("Dalle 00:00 di " + longDate(start) + " alle 23:59 di " + longDate(end), text(R.id.subscription_validity_value));
        // Price of the rule that ends on the last day of the month.
        assertEquals("30.00", text(R.id.price_value));
    }

    @Test
    public void typesAreGroupedByZoneInZoneOrder() throws Exception {
        chooseCity("Lucca");
        // Lucca has two zones, so the zone row shows and no type is chosen until a zone is picked.
        assertEquals(View.VISIBLE, form().requireView().findViewById(R.id.zone_row).getVisibility());
        assertEquals("-", text(R.id.subscription_type_value));
        click(R.id.zone_value);
        // Reads the spinner's items without picking one, to check their order.
        Spinner zones = dialog("ZoneSelectorFragmentDialog").getDialog().findViewById(R.id.selector);
        List<Object> labels = new ArrayList<>();
        for (int i = 0; i < zones.getCount(); i++) labels.add(zones.getItemAtPosition(i));
        assertEquals(List.of("Zona Blu Centro", "Zona Gialla Stazione"), labels);
        choose("ZoneSelectorFragmentDialog", "Zona Gialla Stazione");
        // Each zone's own type replaces the previous one when the zone changes.
        assertEquals("Lavoratori Stazione", text(R.id.subscription_type_value));
        click(R.id.zone_value);
        choose("ZoneSelectorFragmentDialog", "Zona Blu Centro");
        assertEquals("Residenti Zona Blu", text(R.id.subscription_type_value));
    }

    @Test
    public void payReportsTheFirstMissingChoice() throws Exception {
        chooseCity("Lucca");
        click(R.id.pay);
        // With nothing chosen, the first check reported is the missing type.
        assertEquals(activity.getString(R.string.error_subscription_type), alertMessage());
        // Dismissing the alert makes sure that alertMessage() reads the next alert and not this
        // one.
        alertButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        click(R.id.zone_value);
        choose("ZoneSelectorFragmentDialog", "Zona Blu Centro");
        click(R.id.pay);
        // Choosing the zone also takes its only type, so the next missing choice is the validity.
        assertEquals(activity.getString(R.string.error_subscription_validity), alertMessage());
    }

    @Test
    public void activeSubscriptionsAreRefreshedOnRequest() throws Exception {
        ListView list = form().requireView().findViewById(R.id.active_subscriptions_list);
        // A new user starts with no active subscriptions.
        assertEquals(0, list.getAdapter().getCount());
        // Bought meanwhile for this device (e.g. paid on another screen).
        server.setBilling((m, pin, a, d) -> true);
        // Buys directly on the server with the stored token and this device's id, outside the
        // app's own flow.
        post(url("parkappy/purchaseSubscription"),
                "id_comune=1&id_abbonamento=11&id_opzione=1&targa=CD456EF&id_sistema_pagamento=3&device_id=" + DEVICE_ID, token);
        // The app reloads its list only when this notification is sent.
        Broadcaster.INSTANCE.send("Notification_RefreshActiveSubscriptions", null);
        settle();
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("CD456EF", ((TextView) row.findViewById(R.id.license_plate)).getText().toString());
        assertEquals("Lucca", ((TextView) row.findViewById(R.id.city_name)).getText().toString());
    }

    // --- the user's steps ---

    private void chooseCity(String name) throws Exception {
        click(R.id.city_value);
        choose("FilteredComuniSelectorFragmentDialog", name);
    }

    /** The plate sheet opens on a tap of the plate field; a plate typed there is used for this purchase. */
    private void typePlate(String plate) throws Exception {
        View field = form().requireView().findViewById(R.id.license_plate_text);
        // A touch down then up at (1,1), as a finger gives; performClick would skip the view's
        // touch handling.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
        // The plate sheet sits in the form's child fragment manager, not the activity's.
        View sheet = form().getChildFragmentManager().findFragmentByTag("license_plate_selection_view").requireView();
        ((TextView) sheet.findViewById(R.id.license_plate_text)).setText(plate);
        sheet.findViewById(R.id.use_license_plate_number).performClick();
        settle();
        // The chosen plate must come back into the form field.
        assertEquals(plate, text(R.id.license_plate_text));
    }

    /** Pay, then the summary's pay button: the payment sheet opens. */
    private void openPaymentSheet() throws Exception {
        // Pay first shows a summary alert; its positive button opens the payment sheet.
        click(R.id.pay);
        alertButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void payWith(String method) throws Exception {
        openPaymentSheet();
        ((View) find(activity.findViewById(R.id.payment_methods_view), method).getParent()).performClick();
        settle();
        activity.findViewById(R.id.pay_button).performClick();
        settle();
    }

    private void pickDate(Calendar date) throws Exception {
        click(R.id.subscription_validity_value);
        DatePickerDialog picker = (DatePickerDialog) dialog("DatePickerSelectorFragmentDialog").getDialog();
        // DatePickerDialog months are zero-based like Calendar's, so the values pass straight
        // through.
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Picks label in the spinner of the selector dialog shown under tag, then presses OK. */
    private void choose(String tag, String label) throws Exception {
        DialogFragment f = dialog(tag);
        Spinner spinner = f.getDialog().findViewById(R.id.selector);
        // Every item is checked, so with duplicate labels the last match is selected; with no
        // match the selection stays unchanged and OK is still pressed.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        // Lets the spinner deliver its selection before OK reads it.
        settle();
        ((android.app.AlertDialog) f.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void click(int id) throws Exception {
        form().requireView().findViewById(id).performClick();
        settle();
    }

    // --- what is shown ---

    private SubscriptionsFormFragment form() {
        // Takes the first SubscriptionsFormFragment attached to the activity, and fails the test
        // with a clear message if there is none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SubscriptionsFormFragment) return (SubscriptionsFormFragment) f;
        }
        throw new AssertionError("subscriptions screen not shown");
    }

    private DialogFragment dialog(String tag) {
        // Returns null if no fragment has the tag, so the callers then throw a
        // NullPointerException.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private String text(int id) {
        return ((TextView) form().requireView().findViewById(id)).getText().toString();
    }

    private static String alertMessage() {
        // Reads the most recently shown dialog's standard message view, so an alert shown later
        // hides an earlier one.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static android.widget.Button alertButton(int which) {
        return ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given text; the first match in
     * tree order wins, and null means there is none.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static Calendar day(int fromToday) {
        // Keeps the current time of day; add() rolls over into the next month or year when needed.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, fromToday);
        return c;
    }

    private static String longDate(Calendar c) {
        // Uses the default locale and full weekday and month names; the assertions compare it with
        // the app's validity text as a whole.
        return new SimpleDateFormat("EEEE, dd MMMM yyyy").format(c.getTime());
    }

    // --- the stand-in server ---

    /** A new user: registers, opens the link mailed to confirm the account, logs in; the session token. */
    private String login(String email) throws Exception {
        String base = url("appyservices/");
        // %5B and %5D encode the brackets, so the form carries user_acceptance_requests[1]=1 and
        // user_acceptance_requests[2]=0.
        post(base + "register", "name=Mario&surname=Rossi&email=" + email + "&password=segreta1"
                + "&user_acceptance_requests%5B1%5D=1&user_acceptance_requests%5B2%5D=0", null);
        // The last mail in the server's outbox is the one just sent by register; the regex takes
        // its confirmation link.
        Matcher link = Pattern.compile("http\\S+link\\?t=\\S+").matcher(server.outbox().get(server.outbox().size() - 1));
        assertTrue(link.find());
        // Opening the link confirms the account; the reply body is not needed.
        new URL(link.group()).openStream().close();
        // The token is pulled out of the login reply's JSON with a regex.
        Matcher session = Pattern.compile("\"token\":\"([^\"]+)\"").matcher(post(base + "login", "email=" + email + "&password=segreta1", null));
        assertTrue(session.find());
        return session.group(1);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.port() + "/" + path;
    }

    private static String post(String url, String form, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The header is only set when a token is given; registration, login and checkout are sent
        // without one.
        if (token != null) c.setRequestProperty("XAO-TOKEN", token);
        try (OutputStream o = c.getOutputStream()) {
            o.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // For codes of 400 and above the error stream is read, so an error body comes back as text
        // instead of raising an IOException.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Lets the main looper run for a little over a second, with time for the stand-in server's answers to arrive. */
    private static void settle() throws InterruptedException {
        // Thirty rounds of 40 ms looper time and 30 ms of real sleep: 1200 ms pass on the looper
        // and about 900 ms in real time, and the real time is what lets the server's replies
        // arrive.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            Thread.sleep(30);
        }
        // Runs whatever is due once the loop has ended.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
