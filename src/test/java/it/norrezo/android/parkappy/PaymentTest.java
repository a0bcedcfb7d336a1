/*
 * Drives a guest's parking purchase on MainActivity's map under Robolectric, against a StubServer
 * on port 18080 whose clock each test fixes. A long press on a zone opens the timer controls, and
 * dragging the hour wheel picks the end time. Typing a plate and pressing pay opens the
 * PaymentFragment sheet, where a method row and the pay button start the payment. Outcomes are
 * read from views, shown dialogs, parkings stored through ParkingUtils, scheduled alarms and
 * logged analytics events. settle() must follow each action, because server replies only reach the
 * UI when the main looper is idled.
 */
package it.norrezo.android.parkappy;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Locale;

import app.parking.util.ParkingUtils;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Choosing the end time, its price and paying, as a guest does it on the map screen of MainActivity against
 * the backend stand-in, whose billing answers unpaid unless a test sets it to paid.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    // Points inside the stand-in's zones: Blu (local per-minute tariff, Mon-Sat 8-13 and 15-20), Gialla (priced by the
    // server), Verde (local, Mon-Fri, first 30 minutes free), Rossa (with a user alert) and Duomo in Pistoia (priced by
    // the server, 1.20 an hour and a fee of 0.10 for each hour begun).
    private static final LatLng BLU = new LatLng(43.843, 10.504), GIALLA = new LatLng(43.837, 10.504),
            VERDE = new LatLng(43.843, 10.512), ROSSA = new LatLng(43.85, 10.493), DUOMO = new LatLng(43.933, 10.917);

    private StubServer server;
    private ActivityController<MainActivity> controller;
    private TimerControlsFragment timer;

    @Before
    public void setUp() throws Exception {
        // A new server per test, stopped in tearDown, so a clock or billing set by one test does
        // not reach the next.
        server = StubServer.start(18080);
        // The app's singletons outlive earlier tests: start as a guest with no session.
        it.norrezo.android.appengine.library.common.SessionData.INSTANCE.removeAll();
        // The token is removed before init(), so the app starts from a state with no login.
        ParkingUtils.INSTANCE.getCache().remove("XAO-TOKEN");
        ParkingUtils.INSTANCE.init();
        // Set before any activity is built, so every test reads the same ANDROID_ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Exact alarms are allowed so the paid test can count the alarms scheduled for its
        // parking.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The user has already dismissed the alternative prices help (Zona Rossa has an alternative tariff).
        PrefsHelper.INSTANCE.write(RuntimeEnvironment.getApplication(), "app_data", "dont_show_alternative_prices_help", 3);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the app on December {day} 2026 at 10:00 and long-presses the map at point. */
    private void openZone(int day, LatLng point) throws Exception {
        openZone(LocalDateTime.of(2026, 12, day, 10, 0), point);
    }

    private void openZone(LocalDateTime at, LatLng point) throws Exception {
        // The server clock is fixed at the local-zone instant of at; the first end offered and
        // every price follow from it, for example 10:00 on Wednesday 16 December.
        server.setClock(Clock.fixed(at.atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault()));
        // The activity is built only after the clock is set, so its first requests already see
        // that time.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        MapFragment map = find(MapFragment.class);
        // The long press selects the zone containing point; the timer controls are read only after
        // the following settle.
        map.googleMap.simulateMapLongClick(point);
        settle();
        timer = map.timerControls;
    }

    /** Drags the hour wheel from its first row (the hour of the first end offered) to row and lets it stop. */
    private void dragHoursTo(int row) throws Exception {
        ScrollViewExt wheel = timer.hoursScroller;
        // Starting from scroll 0 makes row count from the first end offered.
        wheel.scrollTo(0, 0);
        // The down and move before the scroll and the up after it make the wheel see a finished
        // drag, so it settles on the row and updates the selection.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0));
        // row × row height puts that row under the band; at 10:00 on Zona Blu, row 2 shows end
        // hour 12.
        wheel.scrollTo(0, row * wheel.getRowHeight());
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        settle();
    }

    /** Types the plate as a guest and presses pay: the payment sheet opens. */
    private PaymentFragment payFor(String plate) throws Exception {
        // Guests type the plate into the timer's field; pay opens the sheet only after settle.
        timer.licensePlateText.setText(plate);
        timer.payConfirmButton.performClick();
        settle();
        return find(PaymentFragment.class);
    }

    private void click(PaymentFragment sheet, String method) throws Exception {
        ViewGroup rows = sheet.getView().findViewById(R.id.payment_methods_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = rows.getChildAt(i).findViewById(R.id.payment_method_name);
            // A null method picks the rows with no payment_method_name view; otherwise it picks
            // the rows whose name equals method. Every match is clicked before pay is pressed
            // once.
            if (method == null ? name == null : name != null && name.getText().toString().equals(method)) rows.getChildAt(i).performClick();
        }
        sheet.getView().findViewById(R.id.pay_button).performClick();
        settle();
    }

    @Test
    public void priceFollowsTheEndTimeOnTheZoneTariff() throws Exception {
        openZone(16, BLU);
        dragHoursTo(2);
        assertEquals("12", timer.hoursSelected.getText().toString());
        String twoHours = timer.priceValue.getText().toString();
        assertEquals(bluPriceOfTheEndShown(), twoHours);
        dragHoursTo(1);
        assertEquals("11", timer.hoursSelected.getText().toString());
        assertEquals(bluPriceOfTheEndShown(), timer.priceValue.getText().toString());
        assertTrue(!twoHours.equals(timer.priceValue.getText().toString()));
    }

    /** Zona Blu's 1.50 euro an hour, by the minute, from 10:00 to the end the wheels show (inside its 8-13 band). */
    private String bluPriceOfTheEndShown() {
        // Minutes from 10:00 to the shown end: 11:01 gives (11 − 10) × 60 + 1 = 61.
        int minutes = (Integer.parseInt(timer.hoursSelected.getText().toString()) - 10) * 60 + Integer.parseInt(timer.minutesSelected.getText().toString());
        // At 0.025 a minute, 61 minutes is 1.525; the added 0.00001 pushes such an exact half cent
        // above the midpoint, so %.2f shows €1.53 whatever the binary error.
        return String.format(Locale.US, "\u20ac%.2f", minutes * 0.025 + 0.00001);
    }

    @Test
    public void serverPricedZoneShowsTheServersPrice() throws Exception {
        openZone(16, GIALLA);
        // Gialla prices come from the server: €1.00 for the first end and €4.50 two rows later.
        assertEquals("€1.00", timer.priceValue.getText().toString());
        dragHoursTo(2);
        assertEquals("€4.50", timer.priceValue.getText().toString());
    }

    /** Wheels untouched at 10:59:15: the first end offered, shown under the band, priced and paid is 11:00. */
    @Test
    public void serverPricedZoneStartsOnTheFirstMinuteAfterTheStart() throws Exception {
        // Starting at 10:59:15, the seconds push the first end to the next whole minute, 11:00.
        openZone(LocalDateTime.of(2026, 12, 16, 10, 59, 15), GIALLA);
        assertEquals("11:00", rowUnderBand(timer.hoursScroller) + ":" + rowUnderBand(timer.minutesScroller));
        assertEquals("11:00", timer.hoursSelected.getText() + ":" + timer.minutesSelected.getText());
        assertEquals("€1.00", timer.priceValue.getText().toString());
        // The same end reaches the payment params with zero seconds, in the format yyyy-MM-dd
        // HH:mm:ss.
        assertEquals("2026-12-16 11:00:00", payFor("AB123CD").paymentParams.get("dataora_fine_sosta"));
    }

    /** The label of the wheel's row that the highlight band covers. */
    private String rowUnderBand(ScrollViewExt wheel) {
        // The band is the parent view of hoursSelected; a row counts as under it when its top
        // minus the wheel's scroll equals the band's top.
        View band = (View) timer.hoursSelected.getParent();
        ViewGroup rows = (ViewGroup) wheel.getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row instanceof TextView && row.getTop() - wheel.getScrollY() == band.getTop()) return ((TextView) row).getText().toString();
        }
        // No aligned row means the wheel stopped between rows.
        return null;
    }

    @Test
    public void dayPickerMovesTheEndToTheChosenDay() throws Exception {
        openZone(16, GIALLA);
        timer.timeInfoRow.performClick();
        settle();
        // The picker is found by its fragment tag; its spinner offers two days, the 16th and the
        // 17th.
        DialogFragment picker = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("DateSelectorFragmentDialog");
        Spinner days = picker.getDialog().findViewById(R.id.day_selector);
        assertEquals(2, days.getCount());
        days.setSelection(1);
        settle();
        ((android.app.AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // getSelectedDay is read as yyyyMMdd: choosing index 1 moves it to 20261217.
        assertEquals("20261217", timer.getSelectedDay());
    }

    @Test
    public void zoneAlertIsReviewedBeforeThePaymentSheet() throws Exception {
        openZone(16, ROSSA);
        dragHoursTo(1);
        PaymentFragment sheet = payFor("AB123CD");
        // Zona Rossa's alert is shown while the sheet is still hidden; only its neutral button
        // lets the sheet appear.
        AlertDialog alert = lastAlert();
        assertEquals("Zona riservata a chi visita l'ospedale: la sosta massima è di 2 ore.", message(alert));
        assertTrue(!sheet.sheetVisible);
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        assertTrue(sheet.sheetVisible);
    }

    @Test
    public void cardPaymentIsRefusedUnpaid() throws Exception {
        openZone(16, BLU);
        dragHoursTo(1);
        PaymentFragment sheet = payFor("AB123CD");
        // Pressing pay stores the typed plate as the last one used.
        assertEquals("AB123CD", ParkingUtils.INSTANCE.getLastLicensePlate(controller.get()));
        TextView notice = sheet.paymentSummary.findViewById(R.id.price_details_notice), total = sheet.getView().findViewById(R.id.total_price);
        assertEquals("Dalle 13 alle 15 e la domenica la sosta è gratuita.", notice.getText().toString());
        // The sheet's total ends with the same amount the timer shows.
        assertTrue(total.getText().toString().endsWith(timer.priceValue.getText().toString()));
        click(sheet, null);
        ParkingTickets.acceptTerms();
        // A card payment starts an activity whose data URL is the server's checkout page.
        Intent checkout = shadowOf(controller.get()).getNextStartedActivity();
        assertTrue(checkout.getDataString(), checkout.getDataString().contains("/parkappy-web/checkout?id="));

        // Pausing and resuming stands for coming back from checkout; the server's default billing
        // reports unpaid, so a refusal is shown and no parking is stored.
        controller.pause().resume();
        settle();
        AlertDialog refusal = lastAlert();
        assertEquals(controller.get().getString(R.string.payment_refused_by_user), message(refusal));
        assertEquals(0, parkings().size());
        // The refusal's negative button closes MainActivity.
        refusal.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void paidCardPaymentGetsTheTicketItsAlarmsAndTheActiveParkings() throws Exception {
        // A billing that returns true makes every charge succeed.
        server.setBilling((method, pin, amount, description) -> true);
        openZone(16, BLU);
        dragHoursTo(1);
        click(payFor("AB123CD"), null);
        ParkingTickets.acceptTerms();
        controller.pause().resume();
        settle();

        ArrayList<Parking> parkings = parkings();
        assertEquals(1, parkings.size());
        assertEquals("AB123CD", parkings.get(0).plateNumber);
        assertNotNull(parkings.get(0).receiptCode);
        // Alarms are matched to the parking through the parking_id extra of their PendingIntent;
        // this one has two.
        assertEquals(2, alarmsOf(parkings.get(0).sessionId));
        assertNotNull(find(ActiveParkFragmentSlider.class));
        // The purchase goes to analytics (the stand-in keeps the events).
        android.util.Pair<String, android.os.Bundle> event = com.google.firebase.analytics.FirebaseAnalytics
                .getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents().stream()
                .filter(e -> e.first.equals("add_parking")).findFirst().get();
        // One row down at 10:00 on Zona Blu ends at 11:01, so the logged duration is 61 minutes.
        assertEquals("61", event.second.getString("duration"));
    }

    @Test
    public void instantMethodAsksThePinConfirmsThePlateShowsTheRefusalAndPaysOnTheNextTry() throws Exception {
        openZone(16, BLU);
        dragHoursTo(1);
        // With plate ZZ1, the flow asks to confirm the plate after the PIN; the instant method
        // asks the PIN in PaymentPinDialog.
        PaymentFragment sheet = payFor("ZZ1");
        click(sheet, "Credito prepagato");
        DialogFragment pin = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("PaymentPinDialog");
        ((EditText) pin.getDialog().findViewById(R.id.payment_pin_text)).setText("1234");
        ((android.app.AlertDialog) pin.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        ParkingTickets.acceptTerms();
        AlertDialog plate = lastAlert();
        assertTrue(message(plate), message(plate).contains("ZZ1"));
        plate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The first try uses the default billing and is refused, so nothing is stored.
        assertEquals("Pagamento rifiutato.", message(lastAlert()));
        assertEquals(0, parkings().size());
        // The refusal ends cleanly: shown once, no progress left, the sheet can pay again.
        assertEquals(1, ParkingTickets.shown("Pagamento rifiutato."));
        assertTrue(!ParkingTickets.progressShowing());
        assertTrue(sheet.getView().findViewById(R.id.pay_button).isEnabled());
        // After billing is switched to paid, another method row pays from the same sheet without
        // reopening it.
        server.setBilling((method, code, amount, description) -> true);
        click(sheet, "Addebito in conto");
        assertEquals(1, parkings().size());
    }

    @Test
    public void freeHoursGetATicketAtPriceZero() throws Exception {
        // 19 December 2026 is a Saturday, outside Zona Verde's Monday to Friday band, so two hours
        // cost €0.00.
        openZone(19, VERDE);
        dragHoursTo(2);
        assertEquals("€0.00", timer.priceValue.getText().toString());
        PaymentFragment sheet = payFor("AB123CD");
        click(sheet, null);
        click(sheet, null);
        AlertDialog confirm = lastAlert();
        // A zero price asks for confirmation of free parking before the terms and the ticket.
        assertEquals(controller.get().getString(R.string.confirm_free_parking), message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        ParkingTickets.acceptTerms();

        ArrayList<Parking> parkings = parkings();
        assertEquals(1, parkings.size());
        // The stored ticket keeps the amount 0.
        assertEquals(0f, parkings.get(0).amount, 0.001f);
        assertNotNull(find(ActiveParkFragmentSlider.class));
    }

    @Test
    public void termsAreAskedUntilAcceptedAndCanBeReadFirst() throws Exception {
        server.setBilling((method, pin, amount, description) -> true);
        openZone(16, BLU);
        dragHoursTo(1);
        PaymentFragment sheet = payFor("AB123CD");
        // Declining the terms with the negative button stores nothing.
        click(sheet, "Addebito in conto");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(0, parkings().size());

        // Pressing pay again asks for the terms again.
        sheet.getView().findViewById(R.id.pay_button).performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        TermsAndConditionsFragment terms = (TermsAndConditionsFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("TermsAndConditionsDialogFragment");
        assertTrue(shadowOf(terms.webView).getLastLoadedUrl().endsWith("/parkappy-web/page/termini"));
        // Confirming from that page completes the payment without going back to the sheet.
        terms.confirmButton.performClick();
        settle();
        assertEquals(1, parkings().size());
    }

    @Test
    public void feeIsShownChargedAndSplitWhenTheParkingStops() throws Exception {
        server.setBilling((method, pin, amount, description) -> true);
        openZone(16, DUOMO);
        dragHoursTo(1);
        assertEquals(View.VISIBLE, timer.feeValue.getVisibility());
        int minutes = (Integer.parseInt(timer.hoursSelected.getText().toString()) - 10) * 60 + Integer.parseInt(timer.minutesSelected.getText().toString());
        // The fee is 0.10 for each hour begun: 61 minutes give ceil(61/60) = 2, so €0.20.
        float fee = (float) Math.ceil(minutes / 60.0) * 0.10f;
        assertEquals(String.format(Locale.US, "\u20ac%.2f", fee), timer.feeValue.getText().toString());
        PaymentFragment sheet = payFor("AB123CD");
        StringBuilder summary = new StringBuilder();
        // The summary's text is gathered into one string, so the label and amount lines can be
        // matched together.
        ParkingTickets.collect(sheet.paymentSummary, summary);
        assertTrue(summary.toString(), summary.toString().contains(String.format(Locale.US, "Commissione\n\u20ac%.2f", fee)));
        click(sheet, null);
        ParkingTickets.acceptTerms();
        controller.pause().resume();
        settle();
        // The stored parking's price field holds the fee.
        assertEquals(fee, parkings().get(0).price, 0.001f);

        // Stopped half an hour in: the time used and the fee of its hour begun.
        server.setClock(Clock.fixed(LocalDateTime.of(2026, 12, 16, 10, 30).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault()));
        ActiveParkFragment page = find(ActiveParkFragment.class);
        page.getView().findViewById(R.id.stop_parking).performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Thirty minutes at 1.20 an hour is 0.60, one hour begun adds 0.10 of fee, and the total
        // is 0.70.
        assertEquals("Sosta terminata.\nTotale: \u20ac0.70\nSosta: \u20ac0.60\nCommissione: \u20ac0.10", page.priceInfoText.getText().toString());
    }

    private ArrayList<Parking> parkings() {
        ArrayList<Parking> parkings = ParkingUtils.INSTANCE.readParkings(controller.get());
        // readParkings may give null when nothing is stored; an empty list lets tests assert a
        // size of 0.
        return parkings == null ? new ArrayList<>() : parkings;
    }

    private int alarmsOf(int parkingId) {
        AlarmManager alarms = (AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE);
        int count = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // A missing extra reads as −1.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("parking_id", -1) == parkingId) count++;
        }
        return count;
    }

    /**
     * Searches the activity's fragments and one level of their children, returning the first
     * instance of type or null.
     */
    private <T extends Fragment> T find(Class<T> type) {
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            for (Fragment child : f.getChildFragmentManager().getFragments()) if (type.isInstance(child)) return type.cast(child);
        }
        return null;
    }

    /** The dialog with a message shown last. */
    private static AlertDialog lastAlert() {
        // Walks the shown dialogs from newest to oldest, skipping dialogs that are closed, not
        // AlertDialogs or have no visible message.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            if (dialog instanceof AlertDialog && dialog.isShowing() && message((AlertDialog) dialog) != null) return (AlertDialog) dialog;
        }
        return null;
    }

    private static String message(AlertDialog dialog) {
        TextView text = dialog.findViewById(android.R.id.message);
        // A hidden or empty message counts as no message, which is what lastAlert uses to skip a
        // dialog.
        return text == null || text.getVisibility() != View.VISIBLE || text.getText().length() == 0 ? null : text.getText().toString();
    }

    /** Runs the main looper while the stand-in server answers. */
    private static void settle() throws InterruptedException {
        // Each call advances about 2.5 s of looper time and sleeps about 1.5 s of real time, so
        // server replies can arrive between idles.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(60);
        }
    }
}
