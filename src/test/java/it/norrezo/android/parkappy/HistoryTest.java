package it.norrezo.android.parkappy;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import it.norrezo.android.parkappy.common.PdfViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private ParkingTickets t;
    private ActivityController<MainActivity> controller;
    /** This year's tickets, newest first. */
    private final List<JSONObject> tickets = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        t = new ParkingTickets();
        // A paid time (zone 104 pays 7-22) of this year already past: today's 10:00, or yesterday's.
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime start = now.toLocalTime().isAfter(LocalTime.of(11, 0)) ? now.toLocalDate().atTime(10, 0)
                : now.toLocalDate().minusDays(1).atTime(10, 0);
        for (int i = 0; i < 31; i++) tickets.add(0, t.buy(start.plusMinutes(i), 5, i % 2 == 0 ? "AB123CD" : "EF456GH"));
        t.buy(LocalDateTime.of(now.getYear() - 1, 1, 15, 10, 0), 5, "AB123CD");
    }

    @After
    public void tearDown() throws Exception {
        t.stop(controller);
    }

    private ParkingsHistoryFragment openHistory() throws Exception {
        controller = t.launch(new Intent(t.context, MainActivity.class));
        MainActivity activity = controller.get();
        ParkingTickets.openSection(activity, "history");
        ParkingsHistoryFragment history = ParkingTickets.find(activity, ParkingsHistoryFragment.class);
        assertNotNull("history shown", history);
        return history;
    }

    private static String shown(ParkingsHistoryFragment h) {
        StringBuilder out = new StringBuilder();
        ParkingTickets.collect(h.getView(), out);
        return out.toString();
    }

    @Test
    public void showsThisYearThirtyAtATimeThenAnotherYear() throws Exception {
        ParkingsHistoryFragment h = openHistory();

        assertEquals(30, h.adapter.getCount());
        assertEquals(1, h.resultsList.getFooterViewsCount());
        assertTrue(shown(h).contains(tickets.get(0).getJSONObject("sosta").getString("identificativo_sosta")));

        h.resultsList.getAdapter().getView(30, null, h.resultsList).performClick();
        ParkingTickets.settle();
        assertEquals(31, h.adapter.getCount());
        assertEquals(0, h.resultsList.getFooterViewsCount());

        View yearFilter = ((ViewGroup) controller.get().findViewById(R.id.right_container)).getChildAt(0);
        yearFilter.performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker years = findPicker(picker.getWindow().getDecorView());
        years.setValue(years.getValue() - 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ParkingTickets.settle();
        assertEquals(1, h.adapter.getCount());
    }

    private static NumberPicker findPicker(View v) {
        if (v instanceof NumberPicker) return (NumberPicker) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                NumberPicker p = findPicker(((ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }
}
