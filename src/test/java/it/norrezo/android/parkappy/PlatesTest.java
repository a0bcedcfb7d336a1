/*
 * Tests the user's plates in MainActivity's "Le mie targhe" section and the plate sheet of
 * "Parcheggia". A tall screen qualifier is set for the whole class. Each logged-in test gets a
 * token from Screens, saves plates on the server by posting them, then launches the app so the
 * list loads them. Helpers find rows by their shown text, read swatch colours and add plates
 * through the top form. They reproduce swipes and taps as touch events through app.touch. Results
 * are checked on screen, in dialogs and by asking getTarghe with the same token.
 */
package it.norrezo.android.parkappy;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import app.parking.util.ParkingUtils;

import static it.norrezo.android.parkappy.Screens.dialog;
import static it.norrezo.android.parkappy.Screens.press;
import static it.norrezo.android.parkappy.Screens.settle;
import static it.norrezo.android.parkappy.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user's licence plates (the "Le mie targhe" section and the plate sheet of the parking screen) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class PlatesTest {
    private Screens app;
    private MainActivity activity;
    /**
     * Kept by openPlates for later server queries; it stays null in the guest test.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        app = new Screens();
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    /** Logs in with the given plates saved on the server (number, description, colour), then opens the plates section. */
    private void openPlates(String... plates) throws Exception {
        token = app.login();
        // Plates arrive as flat triples of number, description and colour, so the argument count
        // must be a multiple of three.
        for (int i = 0; i < plates.length; i += 3) {
            app.post("/parkappy/inserisciTargaUtente", "numero_targa=" + plates[i] + "&descrizione=" + plates[i + 1] + "&colore=" + plates[i + 2], token);
        }
        // Launched after the posts, so the first download already holds the plates.
        activity = app.launch();
        app.openSection("Le mie targhe");
    }

    private View screen() {
        return activity.findViewById(R.id.license_plate_view_container);
    }

    private RecyclerView list() {
        return screen().findViewById(R.id.license_plate_list);
    }

    private View row(String number) {
        for (int i = 0; i < list().getChildCount(); i++) {
            // Only rows currently laid out are searched; a miss fails with a dump of all the
            // screen's text.
            if (shown(list().getChildAt(i)).contains(number)) return list().getChildAt(i);
        }
        throw new AssertionError("no row " + number + " in\n" + shown(screen()));
    }

    private int colourOf(String number) {
        // The swatch colour is read from the view's ColorDrawable background as ARGB.
        return ((ColorDrawable) row(number).findViewById(R.id.license_plate_color).getBackground()).getColor();
    }

    /** Types the plate in the form at the top of the list, picks the swatch and saves. */
    private void add(String number, String description, int swatch) throws Exception {
        ((EditText) screen().findViewById(R.id.license_plate_text)).setText(number);
        ((EditText) screen().findViewById(R.id.vehicle_description)).setText(description);
        ((ViewGroup) screen().findViewById(R.id.color_picker_fragment_content).findViewById(R.id.table_row)).getChildAt(swatch).performClick();
        // swatch indexes the picker's table row: 3 gives 0xFFC62828 and 4 gives 0xFF1565C0.
        screen().findViewById(R.id.save_license_plate_number).performClick();
        settle();
    }

    /** Drags the row leftwards over most of the list (the list drawn as the finger moves, as the screen does) and lets go. */
    private void swipeLeft(String number) throws Exception {
        View row = row(number);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The drag starts 10 px inside the row's right edge, at its vertical middle.
        float y = at[1] + row.getHeight() / 2f, x = at[0] + row.getWidth() - 10;
        Canvas canvas = new Canvas(Bitmap.createBitmap(list().getWidth(), list().getHeight(), Bitmap.Config.ARGB_8888));
        app.touch(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Ten moves of 8% each carry the finger 80% of the row width left, the same point
            // where it is released.
            app.touch(MotionEvent.ACTION_MOVE, x - i * row.getWidth() * 0.08f, y);
            // The list is drawn after each move and during ten 50 ms idles after release, so
            // whatever it updates while drawing keeps pace with the finger.
            list().draw(canvas);
        }
        app.touch(MotionEvent.ACTION_UP, x - row.getWidth() * 0.8f, y);
        for (int i = 0; i < 20; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            list().draw(canvas);
        }
    }

    /** Taps the open row's button at this distance from the list's right edge (delete lies first, edit beside it). */
    private void tapButton(String number, int fromRight) throws Exception {
        int[] at = new int[2], rowAt = new int[2];
        list().getLocationInWindow(at);
        row(number).getLocationInWindow(rowAt);
        // x is measured from the list's right edge: 10 px hits delete and 80 px hits edit.
        float x = at[0] + list().getWidth() - fromRight, y = rowAt[1] + row(number).getHeight() / 2f;
        app.touch(MotionEvent.ACTION_DOWN, x, y);
        app.touch(MotionEvent.ACTION_UP, x, y);
        settle();
    }

    @Test
    public void addedPlatesAreListedEachInItsColour() throws Exception {
        openPlates();
        // An empty list shows a "Nessuna targa" row instead of plates.
        assertTrue(shown(screen()).contains("Nessuna targa"));
        add("AB123CD", "Panda", 3);
        add("EF456GH", "Golf", 4);
        assertTrue(shown(row("AB123CD")).contains("Panda"));
        assertTrue(shown(row("EF456GH")).contains("Golf"));
        assertEquals(0xFFC62828, colourOf("AB123CD"));
        assertEquals(0xFF1565C0, colourOf("EF456GH"));
    }

    @Test
    public void aPlateTheServerQueriesIsSavedOnceConfirmed() throws Exception {
        openPlates();
        add("ZZ1", "Moto", 1);
        // The server queries ZZ1 and the app asks for confirmation; nothing is listed until the
        // positive button is pressed.
        assertTrue(dialog(), dialog().contains("La targa ZZ1 non sembra una targa italiana"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(row("ZZ1")).contains("Moto"));
    }

    @Test
    public void aPlateWithoutNumberIsRefusedWithTheError() throws Exception {
        openPlates();
        add("", "Bici", 1);
        assertTrue(dialog().contains(activity.getString(R.string.please_insert_license_plate_number)));
        // A blank number is refused before anything reaches the server, so getTarghe still returns
        // an empty results array.
        assertTrue(app.post("/parkappy/getTarghe", "", token).contains("\"results\":[]"));
    }

    @Test
    public void colourPickedForAPlateRecoloursThatPlateOnly() throws Exception {
        openPlates("AB123CD", "Panda", "9E9E9E", "EF456GH", "Golf", "9E9E9E");
        row("EF456GH").findViewById(R.id.license_plate_color).performClick();
        settle();
        ((ViewGroup) row("EF456GH").findViewById(R.id.color_picker_fragment_content_item).findViewById(R.id.table_row)).getChildAt(3).performClick();
        settle();
        assertEquals(0xFFC62828, colourOf("EF456GH"));
        assertEquals(0xFF9E9E9E, colourOf("AB123CD"));
        // The server stores the colour as six hex digits without alpha.
        assertTrue(app.post("/parkappy/getTarghe", "", token).contains("\"numero_targa\":\"EF456GH\",\"descrizione\":\"Golf\",\"colore\":\"C62828\""));
    }

    @Test
    public void editSwipeChangesNumberAndDescription() throws Exception {
        openPlates("AB123CD", "Panda", "9E9E9E");
        swipeLeft("AB123CD");
        tapButton("AB123CD", 80);
        ((EditText) row("AB123CD").findViewById(R.id.license_plate_description)).setText("Panda rossa");
        ((EditText) row("AB123CD").findViewById(R.id.license_plate_number)).setText("AB123CE");
        row("AB123CE").findViewById(R.id.ok_button).performClick();
        settle();
        assertTrue(shown(row("AB123CE")).contains("Panda rossa"));
    }

    @Test
    public void editingAnotherPlateShowsItsOwnNumberNotTheOneTypedBefore() throws Exception {
        openPlates("AB123CD", "Panda", "9E9E9E", "EF456GH", "Golf", "9E9E9E");
        swipeLeft("AB123CD");
        tapButton("AB123CD", 80);
        ((EditText) row("AB123CD").findViewById(R.id.license_plate_number)).setText("AB123CE");
        swipeLeft("EF456GH");
        tapButton("EF456GH", 80);
        assertEquals("EF456GH", ((EditText) row("EF456GH").findViewById(R.id.license_plate_number)).getText().toString());
    }

    @Test
    public void deleteSwipeRemovesThePlateOnceConfirmed() throws Exception {
        openPlates("AB123CD", "Panda", "9E9E9E", "EF456GH", "Golf", "212121");
        swipeLeft("AB123CD");
        tapButton("AB123CD", 10);
        assertTrue(dialog().contains(activity.getString(R.string.remove_license_plate_confirmation)));
        // Removal waits for the positive button of the confirmation dialog.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(shown(screen()).contains("AB123CD"));
        assertTrue(shown(screen()).contains("EF456GH"));
    }

    @Test
    public void chosenPlateIsMarkedAndUsedOnTheParkingScreen() throws Exception {
        openPlates("AB123CD", "Panda", "9E9E9E", "EF456GH", "Golf", "212121");
        row("EF456GH").performClick();
        settle();
        assertEquals(View.VISIBLE, row("EF456GH").findViewById(R.id.check_icon).getVisibility());
        assertEquals(View.GONE, row("AB123CD").findViewById(R.id.check_icon).getVisibility());
        // the open colour row of the chosen plate keeps its mark
        row("EF456GH").findViewById(R.id.license_plate_color).performClick();
        settle();
        assertEquals(View.VISIBLE, row("EF456GH").findViewById(R.id.check_icon).getVisibility());
        app.openSection("Parcheggia");
        // The chosen plate fills the plate field of the parking screen.
        assertEquals("EF456GH", ((TextView) activity.findViewById(R.id.license_plate_text)).getText().toString());
    }

    @Test
    public void plateSheetOfTheParkingScreenFillsThePlate() throws Exception {
        openPlates("AB123CD", "Panda", "9E9E9E");
        app.openSection("Parcheggia");
        EditText plate = activity.findViewById(R.id.license_plate_text);
        int[] at = new int[2];
        plate.getLocationInWindow(at);
        // The field opens the plate sheet on a touch, not on a click.
        app.touch(MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5);
        app.touch(MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5);
        settle();
        View sheet = activity.findViewById(R.id.license_plate_selection_view);
        assertEquals(View.VISIBLE, sheet.getVisibility());
        RecyclerView sheetList = sheet.findViewById(R.id.license_plate_list);
        for (int i = 0; i < sheetList.getChildCount(); i++) {
            if (shown(sheetList.getChildAt(i)).contains("AB123CD")) sheetList.getChildAt(i).performClick();
        }
        settle();
        assertEquals("AB123CD", plate.getText().toString());
        // Picking from the sheet also stores the plate as the last one used.
        assertEquals("AB123CD", ParkingUtils.instance.getLastLicensePlate(activity));
    }

    @Test
    public void downloadErrorShowsARowThatRetries() throws Exception {
        openPlates("AB123CD", "Panda", "9E9E9E");
        // Pointing the app at port 1 makes the next download fail, so the list shows an error row.
        app.pointAt(1);
        activity.fetchLicensePlates();
        settle();
        assertTrue(shown(screen()).contains("Impossibile caricare le targhe"));
        // Restoring the real port before tapping lets the error row's retry succeed.
        app.pointAt(app.server.port());
        for (int i = 0; i < list().getChildCount(); i++) {
            if (shown(list().getChildAt(i)).contains("Impossibile caricare le targhe")) list().getChildAt(i).performClick();
        }
        settle();
        assertTrue(shown(row("AB123CD")).contains("Panda"));
    }

    @Test
    public void guestSeesARowThatOpensLogin() throws Exception {
        activity = app.launch();
        app.openSection("Le mie targhe");
        assertTrue(shown(screen()).contains("Tocca qui per accedere"));
        // For a guest, the only row opens LoginActivity.
        list().getChildAt(0).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
