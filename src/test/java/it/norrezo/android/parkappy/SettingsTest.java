/*
 * Tests the settings section of the main screen and the reminder screen it opens, using a new
 * Screens helper for each test, which starts the server, clears session and cache, and points the
 * API at it. Rows are found by the texts they show (Screens.shown), and startedActivity reads
 * which screen a tap opened. The tests compare a guest's rows with a logged user's, feed a
 * successful account-deletion result back into the main screen, and check that reminder choices
 * are stored where ParkingUtils reads them and reappear in a new reminder screen.
 */
package it.norrezo.android.parkappy;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.parking.util.ParkingUtils;
import it.norrezo.android.appengine.library.common.SessionData;

import static it.norrezo.android.parkappy.Screens.await;
import static it.norrezo.android.parkappy.Screens.dialog;
import static it.norrezo.android.parkappy.Screens.settle;
import static it.norrezo.android.parkappy.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings section and the parking-end reminder settings it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Named app but holds the Screens helper, not the Application.
     */
    private Screens app;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // A new Screens per test gives each test its own server and an emptied session and cache.
        app = new Screens();
    }

    @After
    public void tearDown() throws Exception {
        // Destroys the main screen, if one was launched, before stopping the server.
        app.stop();
    }

    /**
     * Only valid after openSection("Impostazioni") has put the settings list on screen.
     */
    private RecyclerView list() {
        return activity.findViewById(R.id.settings_list);
    }

    /**
     * Only rows the RecyclerView has laid out are children, so a row scrolled off screen is not
     * found; the first row whose texts contain the given text is tapped.
     */
    private void tapRow(RecyclerView list, String text) throws Exception {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shown(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        // The failure message lists every text the list shows, to tell which rows were there.
        throw new AssertionError("no row " + text + " in\n" + shown(list));
    }

    private String startedActivity() {
        // Takes the next intent off the recorded queue; if nothing was started,
        // getNextStartedActivity returns null and this throws.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void guestSeesTheReminderRowOnly() throws Exception {
        activity = app.launch();
        app.openSection("Impostazioni");
        // An exact match: the reminder row is the only one, and shown ends each text with a
        // newline.
        assertEquals(activity.getString(R.string.ParkEndingReminder) + "\n", shown(list()));
        tapRow(list(), activity.getString(R.string.ParkEndingReminder));
        assertEquals(ReminderSettingActivity.class.getName(), startedActivity());
    }

    @Test
    public void loggedUserAlsoSeesConsentsAndAccountDeletion() throws Exception {
        // The token is stored before launch, so the main screen loads the user while starting.
        app.login();
        activity = app.launch();
        // Screens.await polls for up to 20 s and fails the test if the user never arrives.
        await(() -> SessionData.INSTANCE.get("SD_LoggedUser") != null);
        app.openSection("Impostazioni");
        // The rows must appear in this order and no others.
        assertEquals(activity.getString(R.string.ParkEndingReminder) + "\n" + activity.getString(R.string.consents_settings) + "\n"
                + activity.getString(R.string.delete_account) + "\n", shown(list()));
        tapRow(list(), activity.getString(R.string.consents_settings));
        assertEquals(ConsentsSettingsActivity.class.getName(), startedActivity());
    }

    @Test
    public void deletedAccountIsAnnouncedAndLoggedOut() throws Exception {
        app.login();
        activity = app.launch();
        await(() -> SessionData.INSTANCE.get("SD_LoggedUser") != null);
        app.openSection("Impostazioni");
        tapRow(list(), activity.getString(R.string.delete_account));
        ShadowActivity.IntentForResult deletion = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DeleteUserActivity.class.getName(), deletion.intent.getComponent().getClassName());
        // Delivers RESULT_OK to the main screen as if the deletion screen had succeeded.
        shadowOf(activity).receiveResult(deletion.intent, Activity.RESULT_OK, new Intent());
        settle();
        assertTrue(dialog().contains(activity.getString(R.string.user_deleted)));
        assertNull(SessionData.INSTANCE.get("SD_LoggedUser"));
        // The deletion row disappears once the session is logged out.
        assertFalse(shown(list()).contains(activity.getString(R.string.delete_account)));
    }

    @Test
    public void reminderSettingsAreStoredWhereTheParkingReadsThem() throws Exception {
        // The reminder screen is built on its own, without the main screen.
        ActivityController<ReminderSettingActivity> screen = Robolectric.buildActivity(ReminderSettingActivity.class).setup();
        settle();
        RecyclerView prefs = ((PreferenceFragmentCompat) screen.get().getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
        tapRow(prefs, screen.get().getString(R.string.reminder_notify_title));
        // Tapping the minutes row opens the list preference's choice dialog.
        tapRow(prefs, screen.get().getString(R.string.reminder_minutes_title));
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Choice position 3 is the one the assertion below expects to be stored as 15 minutes.
        choices.performItemClick(choices.getChildAt(3), 3, 3);
        settle();
        // Tapping the notify row flipped the switch; ParkingUtils must read it as off from the
        // same storage.
        assertFalse(ParkingUtils.instance.isNotifyWhenParkingEnd(screen.get()));
        assertEquals(15, ParkingUtils.instance.getDefaultNotifyMinutes(screen.get()));
        screen.pause().stop().destroy();

        // A second instance reads the stored value back, which checks persistence rather than
        // screen state.
        screen = Robolectric.buildActivity(ReminderSettingActivity.class).setup();
        settle();
        ListPreference minutes = ((PreferenceFragmentCompat) screen.get().getSupportFragmentManager().findFragmentById(R.id.content_frame)).findPreference("default_notify_minutes");
        // The list preference keeps its value as a string, hence "15".
        assertEquals("15", minutes.getValue());
        screen.pause().stop().destroy();
    }
}
