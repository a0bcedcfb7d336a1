/*
 * Robolectric tests that drive MainActivity's active-parking screen end to end. setUp fixes the
 * clock to a Monday morning and buys one 60-minute ticket. Each test opens the active parkings
 * section, taps the reminder, extend, pay or stop controls, and checks three things: the stored
 * Parking record, the alarms aimed at NotificationAlertReceiver, and what the page shows. The
 * helpers share the controller that openParking sets, so they must run after it. The last tests
 * call ActiveParkFragment.applyStopTicket, NotificationMinutesDialog and
 * ParkingUtils.mergeParkings directly, to check their rules without the UI.
 */
package it.norrezo.android.parkappy;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.squareup.moshi.Moshi;

import it.norrezo.android.parkappy.model.ParkingTicket;
import it.norrezo.android.parkappy.model.ParkingTicketJsonAdapter;
import it.norrezo.android.parkappy.model.ResultStopParkingTicket;
import org.robolectric.Robolectric;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;

import app.parking.util.ParkingUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActiveParkingsTest {
    /**
     * A new instance for each test; t.now() is the fixed time from setUp, and expected ends and
     * reminder times are built from it.
     */
    private ParkingTickets t;
    /**
     * Assigned only in openParking, so tests that never open the app hand null to t.stop in
     * tearDown.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Session id of the AB123CD ticket from setUp; stored() looks it up, and its reminder alarm
     * carries request code id * 10.
     */
    private int id;

    @Before
    public void setUp() throws Exception {
        t = new ParkingTickets();
        // Exact alarms are allowed by default so a reminder can be scheduled; the permission test
        // turns this off before launching.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // A weekday morning, paid in zone 101 (8-13), for server and app alike.
        LocalDateTime monday = LocalDateTime.now().with(java.time.temporal.TemporalAdjusters.previous(java.time.DayOfWeek.MONDAY));
        // previous(MONDAY) is strictly before today, so on a Monday this picks the Monday a week
        // back; the day is still a weekday in the paid band.
        t.timeAt(monday.toLocalDate().atTime(10, 0, 30));
        // The start is truncated to 10:00, so the ticket ends at 11:00; with now at 10:00:30 about
        // 59½ minutes remain, which is why the countdown test expects 5x:xx.
        id = t.buy("101", t.now().truncatedTo(ChronoUnit.MINUTES), 60, "AB123CD").getInt("id_sosta");
    }

    @After
    public void tearDown() throws Exception {
        t.stop(controller);
    }

    /** Opens the app (which merges the server's active parkings into the local file), then Active parkings from the drawer. */
    private ActiveParkFragment openParking() throws Exception {
        // Kept in the field so the helpers and tearDown work on the same activity.
        controller = t.launch(new Intent(t.context, MainActivity.class));
        ParkingTickets.openSection(controller.get(), "activeparkings");
        ActiveParkFragment page = ParkingTickets.find(controller.get(), ActiveParkFragment.class);
        assertNotNull("active parking page shown", page);
        return page;
    }

    /**
     * Called after each action rather than kept, so every assertion looks the record up again by
     * id.
     */
    private Parking stored() {
        return ParkingUtils.instance.findParkingById(t.context, id);
    }

    /** The parking alarms (the widget keeps a minute alarm of its own). */
    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        // Keeps only alarms whose saved intent names NotificationAlertReceiver; an alarm intent
        // without a component would throw here.
        List<ShadowAlarmManager.ScheduledAlarm> out = new java.util.ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) t.context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (NotificationAlertReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) out.add(a);
        }
        return out;
    }

    /** Taps the notify button and picks the option at index (0 none, 1 five minutes, 2 ten, ...). */
    private void pickReminder(ActiveParkFragment page, int index) throws Exception {
        // Settling after the click lets the reminder dialog appear before it is read.
        page.getView().findViewById(R.id.notify_parking).performClick();
        ParkingTickets.settle();
        // The reminder list is a framework AlertDialog, unlike the androidx dialogs of the stop
        // and permission prompts.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        ParkingTickets.settle();
    }

    @Test
    public void boughtTicketShowsItsCountdown() throws Exception {
        // Countdown expectations rest on setUp's 10:00 start, 11:00 end and 10:00:30 clock.
        View v = openParking().getView();

        StringBuilder shown = new StringBuilder();
        ParkingTickets.collect(v, shown);
        assertTrue(shown.toString(), shown.toString().contains("AB123CD"));
        String countdown = ParkingTickets.text(v, R.id.timer_progress_text);
        // (?s) lets .* cross the newline after the time; the hour prefix "00:" is optional, so
        // both "59:30" and "00:59:30" pass.
        assertTrue(countdown, countdown.matches("(?s)(00:)?5\\d:\\d\\d\n.*"));
        // The bar's maximum is the ticket length in seconds: 60 × 60 = 3600.
        assertEquals(3600, ((ProgressBar) v.findViewById(R.id.timer_progress_park)).getMax());
        assertTrue(controller.get().findViewById(R.id.active_park_slider_reload_button).isShown());
    }

    @Test
    public void reminderOfTenMinutesSchedulesItsAlarm() throws Exception {
        ActiveParkFragment page = openParking();

        // Index 2 is "10 minuti prima", after "Nessun avviso" and "5 minuti prima".
        pickReminder(page, 2);

        assertEquals(10, stored().minutes);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms();
        assertEquals(1, scheduled.size());
        // With the 11:00 end, the alarm is due at 10:50, that is end minus 600 000 ms.
        assertEquals(stored().endDate.getTime() - 10 * 60_000L, scheduled.get(0).triggerAtTime);
        assertEquals(id * 10, shadowOf(scheduled.get(0).operation).getRequestCode());

        // Choosing "Nessun avviso" must both clear the stored minutes and cancel the alarm.
        pickReminder(page, 0);
        assertEquals(0, stored().minutes);
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void withoutExactAlarmsTheReminderAsksForThePermission() throws Exception {
        // Set before launch so the app sees no exact-alarm permission from the start.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ActiveParkFragment page = openParking();

        page.getView().findViewById(R.id.notify_parking).performClick();
        ParkingTickets.settle();

        // Instead of the minutes list, the click opens an androidx prompt whose positive button
        // leads to the system settings.
        androidx.appcompat.app.AlertDialog prompt = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ParkingTickets.settle();
        assertEquals(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                shadowOf(controller.get()).getNextStartedActivity().getAction());
        // No reminder may be scheduled while the permission is missing.
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void firedReminderShowsDialogInForegroundAndNotificationInBackground() throws Exception {
        pickReminder(openParking(), 2);
        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) t.context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm reminder = alarms().get(0);

        // While the activity is resumed, the fired reminder shows as a dialog naming the plate.
        alarmManager.fireAlarm(reminder);
        ParkingTickets.settle();
        assertTrue(ParkingTickets.dialogText(), ParkingTickets.dialogText().contains("AB123CD"));

        // Pausing first and then sending the same PendingIntent exercises the background path,
        // which posts a notification instead.
        controller.pause();
        reminder.operation.send();
        ParkingTickets.settle();
        NotificationManager nm = (NotificationManager) t.context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        // The notification reopens MainActivity with SHOW_PARKING and the parking id, so the tap
        // can land on this parking's page.
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals("it.norrezo.android.parkappy.intent.action.SHOW_PARKING", open.getAction());
        assertEquals(id, open.getIntExtra("parking_id", -1));
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    /**
     * Extend, the wheels turned 30 minutes past the end, Pay with the method; a card's page opens and the user comes back.
     * Answers the price summary the payment sheet showed.
     */
    private String extendByThirtyMinutes(ActiveParkFragment page, String method) throws Exception {
        page.getView().findViewById(R.id.extend_parking).performClick();
        ParkingTickets.settle();
        View timer = ParkingTickets.find(controller.get(), ExtendParkingFragment.class).timerControls.getView();
        // The new end is the current end plus 30 minutes; for an 11:00 end the wheels are turned
        // to 11 and 30.
        java.util.Date target = new java.util.Date(ParkingUtils.instance.findParkingById(t.context, page.parking.sessionId).endDate.getTime() + 30 * 60_000L);
        // The target is formatted in the default time zone, the same zone the wheels show their
        // labels in.
        spin(timer, R.id.hours_scroller, new java.text.SimpleDateFormat("HH").format(target));
        spin(timer, R.id.minutes_scroller, new java.text.SimpleDateFormat("mm").format(target));
        timer.findViewById(R.id.pay_confirm_button).performClick();
        ParkingTickets.settle();
        PaymentFragment payment = ParkingTickets.find(controller.get(), PaymentFragment.class);
        StringBuilder summary = new StringBuilder();
        // The summary is read before paying, while the payment sheet still shows the price
        // breakdown.
        ParkingTickets.collect(payment.paymentSummary, summary);
        // clickText reports whether a view with the method's label was found and clicked.
        assertTrue(ParkingTickets.clickText(payment.getView(), method));
        ParkingTickets.settle();
        pay();
        // A card payment starts an ACTION_VIEW activity; stopping and restarting the controller
        // stands for the user coming back to the app.
        if (method.equals("Carta di credito")) {
            assertEquals(Intent.ACTION_VIEW, shadowOf(controller.get()).getNextStartedActivity().getAction());
            controller.pause().stop();
            controller.restart().start().resume();
            ParkingTickets.settle();
        }
        return summary.toString();
    }

    private void pay() throws Exception {
        ParkingTickets.find(controller.get(), PaymentFragment.class).getView().findViewById(R.id.pay_button).performClick();
        ParkingTickets.settle();
    }

    /** The page of the active parking with this id. */
    private ActiveParkFragment pageOf(int parkingId) {
        // Only pages the slider has already created as child fragments are found; otherwise an
        // AssertionError names the id.
        for (Fragment f : ParkingTickets.find(controller.get(), ActiveParkFragmentSlider.class).getChildFragmentManager().getFragments()) {
            if (f instanceof ActiveParkFragment && ((ActiveParkFragment) f).parking.sessionId == parkingId) return (ActiveParkFragment) f;
        }
        throw new AssertionError("no page of parking " + parkingId);
    }

    /** Turns a time wheel (a ScrollViewExt of rows after a spacer) to the row showing label, as a finger would. */
    private static void spin(View timer, int wheelId, String label) throws Exception {
        ScrollViewExt wheel = timer.findViewById(wheelId);
        // The wheel's first child holds the rows, and row 0 is a spacer.
        android.view.ViewGroup rows = (android.view.ViewGroup) wheel.getChildAt(0);
        for (int i = 1; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof android.widget.TextView && ((android.widget.TextView) rows.getChildAt(i)).getText().toString().equals(label)) {
                // The scroll happens between a touch down and up, as a finger's would, before the
                // page settles.
                wheel.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
                wheel.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, 10, 10, 0));
                // Row i sits i - 1 row heights from the top; for example the label in row 3 needs
                // a scroll of two rows.
                wheel.scrollTo(0, (i - 1) * wheel.getRowHeight());
                wheel.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
                ParkingTickets.settle();
                return;
            }
        }
        // The AssertionError carries the missing label so a failure shows which value the wheel
        // lacked.
        throw new AssertionError(label);
    }

    @Test
    public void refusedExtensionEndsCleanlyAndPaysOnTheNextTry() throws Exception {
        ActiveParkFragment page = openParking();
        long end = stored().endDate.getTime();
        // The account methods are those of the city the map located (Lucca), whatever the map found in this test.
        it.norrezo.android.appengine.library.common.SessionData.INSTANCE.set("SD_CurrentComuneId", 1, false);

        // Billing is left unset before this call; the refusal asserted next is what the test
        // expects from it.
        extendByThirtyMinutes(page, "Addebito in conto");

        assertEquals(1, ParkingTickets.shown("Pagamento rifiutato."));
        // After the refusal no progress indicator may remain on screen.
        assertFalse(ParkingTickets.progressShowing());
        // A refused payment must leave the end untouched.
        assertEquals(end, stored().endDate.getTime());
        t.server.setBilling((method, pin, amount, description) -> true);
        // The second attempt reuses the payment sheet that is still open.
        pay();
        // Ends are compared in whole minutes, because the wheels choose only hours and minutes.
        assertEquals((end + 30 * 60_000L) / 60_000, stored().endDate.getTime() / 60_000);
    }

    @Test
    public void paidExtensionMovesTheEndTheReminderAndTheCountdown() throws Exception {
        ActiveParkFragment page = openParking();
        // A 10-minute reminder is set first, so the test can check it follows the new end.
        pickReminder(page, 2);
        long end = stored().endDate.getTime();
        t.server.setBilling((method, pin, amount, description) -> true);

        extendByThirtyMinutes(page, "Carta di credito");

        assertEquals((end + 30 * 60_000L) / 60_000, stored().endDate.getTime() / 60_000);
        // The reminder moves with the end: 11:30 minus 10 minutes gives 11:20.
        assertEquals((stored().endDate.getTime() - 10 * 60_000L) / 60_000, alarms().get(0).triggerAtTime / 60_000);
        // After a successful extension the extend page is gone and the active page is shown again.
        assertEquals(null, ParkingTickets.find(controller.get(), ExtendParkingFragment.class));
        ActiveParkFragment shown = ParkingTickets.find(controller.get(), ActiveParkFragment.class);
        // The countdown now spans 90 minutes, 5400 seconds, with a tolerance of one.
        assertEquals(90 * 60, ((ProgressBar) shown.getView().findViewById(R.id.timer_progress_park)).getMax(), 1);
    }

    /** Two parkings: extending the first in the list moves its own reminder; extending the other next works too. */
    @Test
    public void twoExtensionsInARowEachMoveTheirOwnParking() throws Exception {
        t.buy("101", t.now().truncatedTo(ChronoUnit.MINUTES), 60, "EF456GH");
        openParking();
        ArrayList<Parking> parkings = ParkingUtils.instance.readParkings(t.context);
        // first and other follow the stored list order, not the order the tickets were bought in.
        int first = parkings.get(0).sessionId, other = parkings.get(1).sessionId;
        long otherEnd = parkings.get(1).endDate.getTime();
        pickReminder(pageOf(first), 2);
        t.server.setBilling((method, pin, amount, description) -> true);

        extendByThirtyMinutes(pageOf(first), "Carta di credito");
        long reminder = ParkingUtils.instance.findParkingById(t.context, first).endDate.getTime() - 10 * 60_000L;
        // Other alarms may exist, so this looks for the one with first's request code whose
        // trigger, in minutes, is the new end minus 10.
        assertTrue(alarms().stream().anyMatch(a -> shadowOf(a.operation).getRequestCode() == first * 10 && a.triggerAtTime / 60_000 == reminder / 60_000));

        // The second extension runs on a different page after the first one's restart.
        extendByThirtyMinutes(pageOf(other), "Carta di credito");
        assertEquals((otherEnd + 30 * 60_000L) / 60_000, ParkingUtils.instance.findParkingById(t.context, other).endDate.getTime() / 60_000);
    }

    @Test
    public void stopClosesTheRecordWithTheCostOfTheTimeUsed() throws Exception {
        ActiveParkFragment page = openParking();
        pickReminder(page, 2);

        page.getView().findViewById(R.id.stop_parking).performClick();
        ParkingTickets.settle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ParkingTickets.settle();

        HashMap<String, String> q = new HashMap<>();
        q.put("device_id", ParkingTickets.DEVICE);
        JSONArray history = t.post("getStoricoSoste", q).getJSONArray("results");
        // The first entry of the device's history is taken as the stopped ticket.
        JSONObject ticket = history.getJSONObject(0);
        assertFalse(ticket.getBoolean("in_corso"));
        Parking p = stored();
        assertTrue(p.paid);
        // The local amount must equal the cost the server recorded for the time used.
        assertEquals(ticket.getDouble("costo"), p.amount, 0.001);
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.parking_price_info).getVisibility());
        assertEquals(View.GONE, page.getView().findViewById(R.id.stop_parking).getVisibility());
        assertEquals(page.getString(R.string.parking_expired), ParkingTickets.text(page.getView(), R.id.timer_progress_alert));
        // A closed parking keeps no reminder alarm.
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void stopInsideAPaidStepLeavesTheParkingPaidToTheStepsEnd() throws Exception {
        // Zona Gialla charges 1.00 for the first hour begun: stopped in it, the parking goes on to the hour's end.
        LocalDateTime start = t.now().truncatedTo(ChronoUnit.MINUTES);
        // A 120-minute ticket in zone 102, stopped at once, is still within its first paid hour.
        int gialla = t.buy("102", start, 120, "CD456EF").getInt("id_sosta");
        openParking();
        ActiveParkFragment page = pageOf(gialla);

        page.getView().findViewById(R.id.stop_parking).performClick();
        ParkingTickets.settle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ParkingTickets.settle();

        Parking p = ParkingUtils.instance.findParkingById(t.context, gialla);
        // Not paid but notified marks a stopped parking that runs on to the end of its paid step.
        assertTrue(!p.paid && p.notified);
        assertEquals(1.0f, p.amount, 0.001f);
        assertEquals(View.VISIBLE, page.residualText.getVisibility());
        // Starting at 10:00, the hour begun ends at 11:00, so the text reads "Pagato €1.00" then
        // "fino alle 11:00".
        assertEquals("Pagato \u20ac1.00\nfino alle " + start.plusHours(1).toLocalTime(), page.residualText.getText().toString());
    }

    @Test
    public void extensionInAFeeZoneChargesTheFeeOfTheHourBegun() throws Exception {
        // Zona Blu Duomo, priced by the server: 0.10 of fee for each hour begun, so 90 minutes owe 0.10 more than 60.
        int duomo = t.buy("201", t.now().truncatedTo(ChronoUnit.MINUTES), 60, "CD456EF").getInt("id_sosta");
        openParking();
        t.server.setBilling((method, pin, amount, description) -> true);

        // The 60-minute ticket is extended to 90 minutes.
        String summary = extendByThirtyMinutes(pageOf(duomo), "Carta di credito");

        assertTrue(summary, summary.contains("Commissione\n\u20ac0.10"));
        // 90 minutes begin two hours, so the fee is 2 × 0.10 = 0.20.
        assertEquals(0.20f, ParkingUtils.instance.findParkingById(t.context, duomo).price, 0.001f);
    }

    @Test
    public void exactAlarmPermissionChangeReschedulesReminderAndEndAlarms() throws Exception {
        Parking p = new Parking();
        p.sessionId = 42;
        p.plateNumber = "AB123CD";
        p.startDate = new java.util.Date();
        // The end is the start floored to the minute, plus one hour.
        p.endDate = new java.util.Date(p.startDate.getTime() / 60_000 * 60_000 + 3_600_000L);
        p.minutes = 10;
        ArrayList<Parking> stored = new ArrayList<>();
        stored.add(p);
        ParkingUtils.instance.saveParkings(t.context, stored);

        // Naming the package sends the broadcast to the app's own receivers.
        t.context.sendBroadcast(new Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED).setPackage(t.context.getPackageName()));
        ParkingTickets.settle();

        HashMap<Integer, Long> byCode = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms()) byCode.put(shadowOf(a.operation).getRequestCode(), a.triggerAtTime);
        // One parking with a reminder yields two alarms.
        assertEquals(2, byCode.size());
        // Code 420 = 42 × 10 is the reminder, due 10 minutes before the end.
        assertEquals(Long.valueOf(p.endDate.getTime() - 10 * 60_000L), byCode.get(420));
        // Code 419 = 42 × 10 - 1 is the alarm at the end itself.
        assertEquals(Long.valueOf(p.endDate.getTime()), byCode.get(419));
    }

    @Test
    public void stopAnswerClosesTheParkingOrLeavesItResidual() {
        ActiveParkFragment page = new ActiveParkFragment();
        page.parking = new Parking();
        page.parking.amount = 1.5f;
        page.parking.price = 0.2f;

        // A residual answer leaves the parking unpaid but notified. It takes the returned amount
        // and end, and keeps the price because the answer gives none.
        page.applyStopTicket(new ResultStopParkingTicket(1, true, "2026-12-14 10:20:00", 0.5f, null));
        assertTrue(!page.parking.paid && page.parking.notified);
        assertEquals(0.5f, page.parking.amount, 0.001);
        assertEquals(0.2f, page.parking.price, 0.001);
        // Compared in seconds, as the answer's date has no milliseconds.
        assertEquals(ParkingUtils.instance.parseDateTime("2026-12-14 10:20:00").getTime() / 1000, page.parking.endDate.getTime() / 1000);

        // A non-residual answer marks the parking paid and no longer notified. It takes the new
        // price and keeps the amount, since the answer gives none.
        page.applyStopTicket(new ResultStopParkingTicket(1, false, null, null, 0.1f));
        assertTrue(page.parking.paid && !page.parking.notified);
        assertEquals(0.5f, page.parking.amount, 0.001);
        assertEquals(0.1f, page.parking.price, 0.001);

        page.parking.paid = false;
        // A null residual flag is handled like false: the parking becomes paid.
        page.applyStopTicket(new ResultStopParkingTicket(1, null, null, null, null));
        assertTrue(page.parking.paid);
    }

    /** The reminder choices the dialog offers, and the one checked. */
    private static String choices(int selected, int minutesLeft) {
        // A fresh host activity on each call keeps one call's dialog from mixing with another's.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        NotificationMinutesDialog.newInstance(selected, minutesLeft).show(host.getSupportFragmentManager(), "m");
        // Idling the main looper lets the dialog fragment show before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The checked item is wrapped in brackets, and every item is followed by '|'.
            out.append(list.isItemChecked(i) ? "[" : "").append(list.getAdapter().getItem(i)).append(list.isItemChecked(i) ? "]" : "").append('|');
        }
        return out.toString();
    }

    @Test
    public void reminderChoicesStopAtTheTimeLeft() {
        // With 4 minutes left even 5 minutes is too late, so only "Nessun avviso" is offered,
        // checked.
        assertEquals("[Nessun avviso]|", choices(0, 4));
        // 12 minutes left allows choices up to 10, and the selected 10 is checked.
        assertEquals("Nessun avviso|5 minuti prima|[10 minuti prima]|", choices(10, 12));
        // 62 minutes left reaches the one-hour choice, which is the one checked.
        assertEquals("Nessun avviso|5 minuti prima|10 minuti prima|15 minuti prima|20 minuti prima|25 minuti prima|30 minuti prima|[1 ora prima]|",
                choices(60, 62));
        // The selected 30 is not offered with 5 minutes left, so "Nessun avviso" is checked
        // instead.
        assertEquals("[Nessun avviso]|5 minuti prima|", choices(30, 5));
    }

    @Test
    public void mergeKeepsDeviceChoicesAndExpiredUnpaidParkingsAndDropsPaidOnes() throws Exception {
        // A second, 30-minute ticket that the local record below will mark as paid.
        int paidId = t.buy("101", t.now().truncatedTo(ChronoUnit.MINUTES), 30, "ZZ999ZZ").getInt("id_sosta");
        HashMap<String, String> q = new HashMap<>();
        q.put("device_id", ParkingTickets.DEVICE);
        q.put("tipo", "attive");
        JSONArray active = t.post("getStoricoSoste", q).getJSONArray("results");
        ArrayList<ParkingTicket> server = new ArrayList<>();
        ParkingTicketJsonAdapter json = new ParkingTicketJsonAdapter(new Moshi.Builder().build());
        for (int i = 0; i < active.length(); i++) server.add(json.fromJson(active.getJSONObject(i).toString()));
        ArrayList<Parking> local = new ArrayList<>();
        // The setUp ticket is stored locally with a 10-minute reminder, and the merge must keep
        // that choice.
        local.add(parking(id, false, 10, 60));
        // A paid local record, dropped by the merge.
        local.add(parking(paidId, true, 0, 60));
        // Unpaid and ended two days ago, absent from the server's active list, yet kept.
        local.add(parking(900, false, 0, -2 * 24 * 60));
        // Ending in ten days but absent from the server's active list, so dropped.
        local.add(parking(901, false, 0, 10 * 24 * 60));
        ParkingUtils.instance.saveParkings(t.context, local);

        ParkingUtils.instance.mergeParkings(t.context, server);

        ArrayList<Parking> merged = ParkingUtils.instance.readParkings(t.context);
        assertEquals(2, merged.size());
        assertEquals(id, merged.get(0).sessionId);
        assertEquals(10, merged.get(0).minutes);
        // The plate comes from the server, overriding the local placeholder XX000XX.
        assertEquals("AB123CD", merged.get(0).plateNumber);
        assertEquals(900, merged.get(1).sessionId);
    }

    /** A device record ending endInMinutes from the app's (the server's) now. */
    private Parking parking(int id, boolean paid, int minutes, int endInMinutes) {
        Parking p = new Parking();
        p.sessionId = id;
        p.paid = paid;
        p.minutes = minutes;
        p.plateNumber = "XX000XX";
        // The end is taken from t.now() in the default zone, so it is measured against the same
        // clock the app uses.
        p.endDate = java.util.Date.from(t.now().plusMinutes(endInMinutes).atZone(java.time.ZoneId.systemDefault()).toInstant());
        // Each record starts one hour before its end.
        p.startDate = new java.util.Date(p.endDate.getTime() - 3_600_000L);
        return p;
    }
}
