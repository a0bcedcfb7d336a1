/*
 * Tests the parking history screen: a year's tickets shown in pages, the year filter, receipts and
 * invoice requests as PDFs, invoice states per row, the invoice notice and the notifications
 * banner. The ParkingTickets helper fixes the server's clock, buys tickets on the server, launches
 * MainActivity and opens sections. Each test opens the history through it, drives the
 * ParkingsHistoryFragment's list, dialogs and buttons, and then checks what the fragment shows,
 * what the server holds when asked through t.post, or which activity was started. The tickets list
 * mirrors this year's purchases, newest first, so index i there matches list position i.
 */
package it.norrezo.android.parkappy;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.hbb20.CountryCodePicker;
import com.squareup.moshi.Moshi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import it.norrezo.android.parkappy.common.PdfViewActivity;
import it.norrezo.android.parkappy.model.ParkingTicket;
import it.norrezo.android.parkappy.model.ParkingTicketJsonAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test starts from the same 31 tickets of this year and one of the year before, bought in
 * setUp.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Held so tearDown can hand the launched activity to t.stop, and so startedPdf and the tests
     * can read intents the activity started.
     */
    private ParkingTickets t;
    private ActivityController<MainActivity> controller;
    /** This year's tickets, newest first. */
    private final List<JSONObject> tickets = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        t = new ParkingTickets();
        // The server's clock (and so the app's) stands at noon of 15 January of this year (the app's year filter is the
        // device's): the tickets are of that morning (zone 104 pays 7-22), and one of a year before.
        t.timeFixedAt(LocalDate.now().withDayOfYear(15).atTime(12, 0));
        // The tickets start at 10:00 on the fixed day.
        LocalDateTime start = t.now().toLocalDate().atTime(10, 0);
        // 31 tickets one minute apart, 10:00 to 10:30; even i uses AB123CD and odd i EF456GH. Each
        // is inserted at index 0, so tickets.get(0) is the 10:30 ticket (i = 30, AB123CD) and
        // tickets.get(1) the 10:29 one (EF456GH).
        for (int i = 0; i < 31; i++) tickets.add(0, t.buy(start.plusMinutes(i), 5, i % 2 == 0 ? "AB123CD" : "EF456GH"));
        // Bought a year earlier and kept out of tickets: it shows only once the year filter moves
        // back a year.
        t.buy(start.minusYears(1), 5, "AB123CD");
    }

    @After
    public void tearDown() throws Exception {
        t.stop(controller);
    }

    /**
     * Launches MainActivity, opens the history section and fails the test if the fragment is not
     * found.
     */
    private ParkingsHistoryFragment openHistory() throws Exception {
        controller = t.launch(new Intent(t.context, MainActivity.class));
        MainActivity activity = controller.get();
        ParkingTickets.openSection(activity, "history");
        ParkingsHistoryFragment history = ParkingTickets.find(activity, ParkingsHistoryFragment.class);
        assertNotNull("history shown", history);
        return history;
    }

    /**
     * All the text the history fragment's view now shows, as collected by ParkingTickets.collect.
     */
    private static String shown(ParkingsHistoryFragment h) {
        StringBuilder out = new StringBuilder();
        ParkingTickets.collect(h.getView(), out);
        return out.toString();
    }

    @Test
    public void showsThisYearThirtyAtATimeThenAnotherYear() throws Exception {
        ParkingsHistoryFragment h = openHistory();

        // The first page holds 30 of the 31 tickets, with one footer row to load more.
        assertEquals(30, h.adapter.getCount());
        assertEquals(1, h.resultsList.getFooterViewsCount());
        assertTrue(shown(h).contains(tickets.get(0).getJSONObject("sosta").getString("identificativo_sosta")));

        // Position 30 is the footer that follows the 30 rows; clicking it loads the rest, 31 rows,
        // and the footer goes because nothing is left.
        h.resultsList.getAdapter().getView(30, null, h.resultsList).performClick();
        ParkingTickets.settle();
        assertEquals(31, h.adapter.getCount());
        assertEquals(0, h.resultsList.getFooterViewsCount());

        // The year filter is the first child of the activity's right_container.
        View yearFilter = ((ViewGroup) controller.get().findViewById(R.id.right_container)).getChildAt(0);
        yearFilter.performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker years = findPicker(picker.getWindow().getDecorView());
        // One year back leaves only the ticket bought a year before, so the count is 1.
        years.setValue(years.getValue() - 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ParkingTickets.settle();
        assertEquals(1, h.adapter.getCount());

        // a year without parkings: its message, and no rows of the year before
        yearFilter.performClick();
        picker = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker older = findPicker(picker.getWindow().getDecorView());
        // Two years back there is no ticket at all.
        older.setValue(older.getValue() - 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ParkingTickets.settle();
        assertTrue(shown(h).contains(h.getString(R.string.error_no_parkings_description)));
        // With no parkings the list itself is hidden, not just emptied.
        assertTrue(!h.resultsList.isShown());
    }

    @Test
    public void withoutParkingsNoInvoiceIsOfferedAndTheReceiptButtonDoesNoHarm() throws Exception {
        // A device id other than ParkingTickets.DEVICE, under which setUp bought every ticket, so
        // this device has no parkings on the server.
        Settings.Secure.putString(t.context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-without-parkings");
        ParkingsHistoryFragment h = openHistory();
        assertTrue(shown(h).contains(h.getString(R.string.error_no_parkings_description)));
        // With no parkings the invoice button is disabled.
        assertFalse(h.getView().findViewById(R.id.request_invoices).isEnabled());

        h.getView().findViewById(R.id.download_receipt).performClick();
        ParkingTickets.settle();
        // Tapping receipt with nothing to pick must leave the history in place and resumed.
        assertTrue(h.isResumed());
    }

    /** Ticks the rows at these list positions, in the selection mode already entered. */
    private static void tick(ParkingsHistoryFragment h, int... positions) throws Exception {
        // Settles first so the rows redraw in selection mode; list position p becomes a child
        // index by subtracting the first visible position, since getChildAt counts only attached
        // rows, so each position must be on screen.
        ParkingTickets.settle();
        for (int p : positions) {
            h.resultsList.getChildAt(p - h.resultsList.getFirstVisiblePosition()).findViewById(R.id.checkbox_selectable).performClick();
        }
    }

    /** The row the list shows for position p. */
    private static View row(ParkingsHistoryFragment h, int p) {
        // Builds a fresh view from the adapter with no view to reuse, so it reflects the current
        // data even for a row not on screen.
        return h.resultsList.getAdapter().getView(p, null, h.resultsList);
    }

    /** The file of the PdfViewActivity the history started last. */
    private File startedPdf() {
        // Takes and removes the next started intent, so a later call sees the one after it.
        Intent viewer = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PdfViewActivity.class.getName(), viewer.getComponent().getClassName());
        return (File) viewer.getSerializableExtra("file");
    }

    private static String pdfText(File f) throws Exception {
        // ISO-8859-1 maps each byte to one char, so the binary PDF reads without decoding errors
        // and text inside it can be searched; a PDF must start with the %PDF- header and end with
        // the %%EOF trailer.
        String pdf = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-"));
        assertTrue(pdf.trim().endsWith("%%EOF"));
        return pdf;
    }

    /**
     * The ticket code shown to the user for the ticket at list position i.
     */
    private String code(int i) throws Exception {
        return tickets.get(i).getJSONObject("sosta").getString("identificativo_sosta");
    }

    @Test
    public void receiptOfTwoTicketsIsAPdfWithTheirData() throws Exception {
        ParkingsHistoryFragment h = openHistory();

        // The receipt button enters selection mode, rows 0 and 1 are ticked, and request_invoices
        // confirms the pick.
        h.getView().findViewById(R.id.download_receipt).performClick();
        tick(h, 0, 1);
        h.getView().findViewById(R.id.request_invoices).performClick();
        ParkingTickets.settle();

        // Peeked before startedPdf removes it, so the same intent can start the viewer below.
        Intent viewer = shadowOf(controller.get()).peekNextStartedActivity();
        File receipt = startedPdf();
        String pdf = pdfText(receipt);
        // Only the ticked tickets go in: codes 0 and 1, not 2.
        assertTrue(pdf, pdf.contains(code(0)) && pdf.contains(code(1)) && !pdf.contains(code(2)));
        // Row 0 is an AB123CD ticket and row 1 an EF456GH one, so both plates appear; no
        // font-family text may be in the file.
        assertTrue(pdf.contains("AB123CD") && pdf.contains("EF456GH") && !pdf.contains("font-family"));

        // The viewer shows the file name in pdfView, and its save item starts a create-document
        // request titled with the same name.
        PdfViewActivity shown = Robolectric.buildActivity(PdfViewActivity.class, viewer).setup().get();
        assertEquals(receipt.getName(), ((android.widget.TextView) shown.findViewById(R.id.pdfView)).getText().toString());
        shadowOf(shown).clickMenuItem(R.id.save);
        Intent save = shadowOf(shown).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals(receipt.getName(), save.getStringExtra(Intent.EXTRA_TITLE));
    }

    /** Opens the invoice form for the ticked rows (0 and 1). */
    private InvoiceFormFragment openInvoiceForm(ParkingsHistoryFragment h) throws Exception {
        // The first click enters invoice selection mode; after ticking rows 0 and 1 the second
        // click opens the form.
        h.getView().findViewById(R.id.request_invoices).performClick();
        tick(h, 0, 1);
        h.getView().findViewById(R.id.request_invoices).performClick();
        ParkingTickets.settle();
        InvoiceFormFragment form = ParkingTickets.find(controller.get(), InvoiceFormFragment.class);
        assertNotNull("invoice form shown", form);
        return form;
    }

    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** A company's billing data, in Italy; the city is left out when withCity is false. */
    private static void fillCompany(InvoiceFormFragment form, String vat, boolean withCity) throws Exception {
        // Picks the company type, types the data, chooses the first country of the picker dialog
        // and confirms; with withCity false the city stays empty.
        View v = form.getView();
        v.findViewById(R.id.type_company).performClick();
        type(v, R.id.invoice_company_name_text, "Officine Rossi srl");
        type(v, R.id.invoice_vat_text, vat);
        type(v, R.id.invoice_address_text, "Via Roma 1");
        if (withCity) type(v, R.id.invoice_city_text, "Lucca");
        type(v, R.id.invoice_province_text, "LU");
        type(v, R.id.invoice_cap_text, "55100");
        // Paese: the picker's list, Italy first
        v.findViewById(R.id.invoice_country_text).performClick();
        ParkingTickets.settle();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(com.hbb20.R.id.recycler_countryDialog)).getChildAt(0).performClick();
        // With every required field filled, confirming opens the summary dialog the tests read
        // next.
        v.findViewById(R.id.invoice_confirm_button).performClick();
        ParkingTickets.settle();
    }

    /**
     * Asks the server again on each call for the device's whole history and returns the entry with
     * ticket i's code, so it sees the current server state; fails if the code is absent.
     */
    private JSONObject serverTicket(int i) throws Exception {
        HashMap<String, String> q = new HashMap<>();
        q.put("device_id", ParkingTickets.DEVICE);
        JSONArray all = t.post("getStoricoSoste", q).getJSONArray("results");
        for (int k = 0; k < all.length(); k++) {
            if (all.getJSONObject(k).getString("identificativo_sosta").equals(code(i))) return all.getJSONObject(k);
        }
        throw new AssertionError(code(i));
    }

    @Test
    public void invoiceForTwoTicketsWithACompanysData() throws Exception {
        ParkingsHistoryFragment h = openHistory();
        fillCompany(openInvoiceForm(h), "01234567890", true);

        // The summary lists the company name and VAT number; its positive button sends the
        // request.
        String summary = ParkingTickets.dialogText();
        assertTrue(summary, summary.contains("Officine Rossi srl") && summary.contains("01234567890"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ParkingTickets.settle();

        // Sent: pending until the server's clock moves on, then issued.
        ParkingsHistoryFragment sent = ParkingTickets.find(controller.get(), ParkingsHistoryFragment.class);
        // Right after sending, ticket 1's row shows the pending icon.
        assertEquals(View.VISIBLE, row(sent, 1).findViewById(R.id.icon_invoice_pending).getVisibility());
        // Tapping a pending row gives a dialog with the pending message; its first item is then
        // picked.
        sent.resultsList.getChildAt(0).performClick();
        ParkingTickets.settle();
        assertTrue(ParkingTickets.dialogText(), ParkingTickets.dialogText().contains(controller.get().getString(R.string.invoice_pending_message)));
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // Moving the server's clock one minute on lets it issue the invoice; opening the section
        // again reloads the list.
        t.timeFixedAt(t.now().plusMinutes(1));
        ParkingTickets.openSection(controller.get(), "history");

        // Only the two ticked tickets are invoiced; ticket 2 is not.
        assertTrue(serverTicket(0).getBoolean("fatturato") && serverTicket(1).getBoolean("fatturato"));
        assertTrue(!serverTicket(2).getBoolean("fatturato"));
        ParkingsHistoryFragment shown = ParkingTickets.find(controller.get(), ParkingsHistoryFragment.class);
        // Issued rows 0 and 1 offer the invoice icon; row 2 does not.
        assertEquals(View.VISIBLE, row(shown, 0).findViewById(R.id.icon_show_invoice).getVisibility());
        assertEquals(View.VISIBLE, row(shown, 1).findViewById(R.id.icon_show_invoice).getVisibility());
        assertEquals(View.GONE, row(shown, 2).findViewById(R.id.icon_show_invoice).getVisibility());
    }

    @Test
    public void aRequiredFieldLeftEmptyStopsTheForm() throws Exception {
        InvoiceFormFragment form = openInvoiceForm(openHistory());

        fillCompany(form, "01234567890", false);

        // The empty city takes the focus and no summary dialog opens.
        assertTrue(form.getView().findViewById(R.id.invoice_city_text).isFocused());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing()); // no summary: the last dialog is the country picker, closed
        // Nothing was sent: the server's ticket has no invoice id.
        assertTrue(!serverTicket(0).has("id_fattura"));
    }

    /** Invoices tickets 0 and 1 on the server, for a company with this VAT number. */
    private void invoiceOnServer(String vat) throws Exception {
        // Requests the invoice straight from the server with the ids of tickets 0 and 1 joined by
        // a comma, then moves the clock one minute on so the server settles the request before the
        // history is opened.
        HashMap<String, String> p = new HashMap<>();
        p.put("device_id", ParkingTickets.DEVICE);
        p.put("lista_soste", tickets.get(0).getString("id_sosta") + "," + tickets.get(1).getString("id_sosta"));
        p.put("dati_fatturazione[tipo]", "azienda");
        p.put("dati_fatturazione[codice_stato]", "IT");
        p.put("dati_fatturazione[rag_sociale]", "Officine Rossi srl");
        p.put("dati_fatturazione[piva]", vat);
        p.put("dati_fatturazione[indirizzo]", "Via Roma 1");
        p.put("dati_fatturazione[citta]", "Lucca");
        p.put("dati_fatturazione[cap]", "55100");
        t.post("richiediFattura", p);
        t.timeFixedAt(t.now().plusMinutes(1));
    }

    /** Taps the first row and picks the context menu's only action. */
    private void openRowAction(ParkingsHistoryFragment h) throws Exception {
        // Clicks the first attached row, waits, and picks item 0 of the dialog it opens.
        h.resultsList.getChildAt(0).performClick();
        ParkingTickets.settle();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ParkingTickets.settle();
    }

    @Test
    public void issuedInvoiceOpensAsPdf() throws Exception {
        invoiceOnServer("01234567890");
        ParkingsHistoryFragment h = openHistory();

        openRowAction(h);

        File invoice = startedPdf();
        // An issued invoice opens as a PDF file whose name starts with fattura_.
        assertTrue(invoice.getName(), invoice.getName().startsWith("fattura_"));
        String pdf = pdfText(invoice);
        assertTrue(pdf, pdf.contains("Officine Rossi srl") && pdf.contains(code(0)) && pdf.contains(code(1)));
    }

    @Test
    public void invoiceInErrorIsFixedFromItsRow() throws Exception {
        // With this VAT number the request ends in error, as the row's error icon shows.
        invoiceOnServer("123");
        ParkingsHistoryFragment h = openHistory();
        assertEquals(View.VISIBLE, row(h, 0).findViewById(R.id.icon_invoice_error).getVisibility());

        // The error row's action reopens the invoice form, so the data can be sent again.
        openRowAction(h);
        InvoiceFormFragment form = ParkingTickets.find(controller.get(), InvoiceFormFragment.class);
        assertNotNull("invoice form shown", form);
        fillCompany(form, "01234567890", true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ParkingTickets.settle();

        // Resent with a valid VAT number, the ticket is sent again and its row turns pending.
        assertEquals("sent", serverTicket(0).getString("status_fattura"));
        assertEquals(View.VISIBLE, row(h, 0).findViewById(R.id.icon_invoice_pending).getVisibility());
    }

    @Test
    public void privateProfileNeedsNameAndSurnameCompanyItsName() throws Exception {
        InvoiceFormFragment form = openInvoiceForm(openHistory());
        View v = form.getView();
        // The last dialog before confirming; if it is still the last after the click, no summary
        // opened.
        Dialog before = ShadowDialog.getLatestDialog();
        type(v, R.id.invoice_name_text, "Mario");
        type(v, R.id.invoice_vat_text, "RSSMRA80A01E715X");
        type(v, R.id.invoice_address_text, "Via Roma 1");
        type(v, R.id.invoice_city_text, "Lucca");
        type(v, R.id.invoice_province_text, "LU");
        type(v, R.id.invoice_cap_text, "55100");
        ((CountryCodePicker) v.findViewById(R.id.ccp)).setCountryForNameCode("IT");

        // The form is in private mode by default, and without a surname it stops there with the
        // focus on the surname field.
        v.findViewById(R.id.invoice_confirm_button).performClick();
        assertTrue(v.findViewById(R.id.invoice_surname_text).isFocused());
        assertEquals(before, ShadowDialog.getLatestDialog());

        // Switching to company needs a company name instead, and the focus moves to it.
        v.findViewById(R.id.type_company).performClick();
        v.findViewById(R.id.invoice_confirm_button).performClick();
        assertTrue(v.findViewById(R.id.invoice_company_name_text).isFocused());

        type(v, R.id.invoice_company_name_text, "Officine Rossi srl");
        v.findViewById(R.id.invoice_confirm_button).performClick();
        ParkingTickets.settle();
        // Once the company name is typed, confirming shows the summary with it.
        assertTrue(ParkingTickets.dialogText().contains("Officine Rossi srl"));
    }

    @Test
    public void rowStatesFollowTheTicket() throws Exception {
        // Every row is built from the newest ticket with in_corso set to false, and each state
        // below changes only a few fields.
        JSONObject base = tickets.get(0).getJSONObject("sosta").put("in_corso", false);
        String[][] states = {
                {"in_corso", "true", "fatturabile", "false"},
                {"fatturabile", "true"},
                {"fatturabile", "false", "fatturato", "true", "url_fattura", "http://127.0.0.1/f.pdf"},
                {"fatturabile", "false", "status_fattura", "sent"},
                {"fatturabile", "false", "status_fattura", "error"},
                {"fatturabile", "false"}};
        ArrayList<ParkingTicket> rows = new ArrayList<>();
        ParkingTicketJsonAdapter json = new ParkingTicketJsonAdapter(new Moshi.Builder().build());
        for (String[] state : states) {
            JSONObject o = new JSONObject(base.toString());
            // Values "true" and "false" become booleans and any other value stays a string, as in
            // the server's JSON.
            for (int i = 0; i < state.length; i += 2) o.put(state[i], state[i + 1].equals("true") || state[i + 1].equals("false") ? Boolean.valueOf(state[i + 1]) : state[i + 1]);
            rows.add(json.fromJson(o.toString()));
        }
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // No-op callbacks and selection mode off, so only the rows' own state drives their icons.
        ParkingsHistoryAdapter adapter = new ParkingsHistoryAdapter(host, rows, v -> { }, (i, c, ticket) -> { }, false);
        // The letters A, I, P, E and C stand for these five views in order.
        int[] icons = {R.id.icon_active, R.id.icon_show_invoice, R.id.icon_invoice_pending, R.id.icon_invoice_error, R.id.checkbox_selectable};
        // Worked rows: in progress gives A with a click action; invoiceable but idle gives no icon
        // and no action; issued gives I; sent gives P; error gives E; the last row gives nothing.
        String[] expected = {"A+", "-", "I+", "P+", "E+", "-"};
        for (int i = 0; i < rows.size(); i++) {
            View row = adapter.getView(i, null, null);
            StringBuilder got = new StringBuilder();
            // A letter is added for each visible view, then plus or minus for whether the row has
            // a click listener.
            for (int k = 0; k < icons.length; k++) if (row.findViewById(icons[k]).getVisibility() == View.VISIBLE) got.append("AIPEC".charAt(k));
            got.append(row.hasOnClickListeners() ? "+" : "-");
            assertEquals("row " + i, expected[i], got.toString());
        }
        // In invoice mode only row 1, the one marked fatturabile, shows a checkbox.
        adapter.setMode(true, "invoice");
        for (int i = 0; i < rows.size(); i++) {
            assertEquals("invoice mode row " + i, i == 1, adapter.getView(i, null, null).findViewById(R.id.checkbox_selectable).getVisibility() == View.VISIBLE);
        }
        // In receipt mode every row shows a checkbox, whatever its invoice state.
        adapter.setMode(true, "receipt");
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(View.VISIBLE, adapter.getView(i, null, null).findViewById(R.id.checkbox_selectable).getVisibility());
        }
    }

    @Test
    public void invoiceIdOfAPushOpensItsRow() throws Exception {
        invoiceOnServer("01234567890");
        // The id of the invoice the server issued for ticket 0, as a push would carry it.
        String invoiceId = serverTicket(0).getString("id_fattura");
        // -1 is the counter value the notice's positive button leaves, as
        // invoiceNoticeShowsUntilNeverMore asserts.
        app.parking.util.ParkingUtils.instance.setUserCounter(t.context, "e_invoice_notice_notify", -1);
        controller = t.launch(new Intent(t.context, MainActivity.class));

        // Opening that invoice id must offer the show_invoice action in a dialog.
        controller.get().openInvoice(invoiceId);
        ParkingTickets.settle();

        assertTrue(ParkingTickets.dialogText(), ParkingTickets.dialogText().contains(controller.get().getString(R.string.show_invoice)));
    }

    @Test
    public void invoiceNoticeShowsUntilNeverMore() throws Exception {
        openHistory();
        // With the counter untouched, opening the history shows the notice about the invoice
        // system.
        assertTrue(ParkingTickets.dialogText(), ParkingTickets.dialogText().contains("Sistema di Interscambio"));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ParkingTickets.settle();

        // After the positive button the notice counter is set to -1.
        assertEquals(-1, app.parking.util.ParkingUtils.instance.getUserCounter(t.context, "e_invoice_notice_notify"));
    }

    @Test
    public void bannerLeadsToNotificationSettingsWhenNotificationsAreOff() throws Exception {
        // With notifications off the banner shows, and tapping it opens the app's notification
        // settings.
        shadowOf((android.app.NotificationManager) t.context.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        ParkingsHistoryFragment h = openHistory();

        View banner = h.getView().findViewById(R.id.push_disabled_container);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(controller.get()).getNextStartedActivity().getAction());
    }

    /**
     * Depth-first search that returns the first NumberPicker under v, or null when there is none.
     */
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
