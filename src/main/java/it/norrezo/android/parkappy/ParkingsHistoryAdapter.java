/*
 * Binds ParkingTicket rows for a ListView and tracks which rows the user has checked. getView
 * sorts each ticket into a state: invoiceable, in progress, invoiced, invoice sent or invoice
 * error. From that state it picks the icons, price label and background, and decides whether the
 * row or its checkbox responds. Checked rows are kept in selectedTickets keyed by position, and
 * each change is reported to the SelectionListener. setSelectable and setMode switch between
 * checkbox mode and click mode; this class never calls notifyDataSetChanged, so the list must be
 * refreshed for a change to show.
 */
package it.norrezo.android.parkappy;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import it.norrezo.android.parkappy.model.ParkingTicket;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;

import app.parking.util.ParkingUtils;

public class ParkingsHistoryAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    protected Context context;
    /**
     * When true, rows may show checkboxes and row clicks are off; when false, clickable rows get
     * itemClickListener.
     */
    protected boolean selectable = false;
    /**
     * Only the value receipt is tested; in selectable mode it gives every row a checkbox, not only
     * invoiceable ones.
     */
    protected String mode = "";
    protected ArrayList<ParkingTicket> tickets;
    protected LayoutInflater inflater;
    protected View.OnClickListener itemClickListener;
    /**
     * Keys are positions in the current tickets list, and setTickets leaves existing entries
     * untouched.
     */
    protected HashMap<Integer, ParkingTicket> selectedTickets = new HashMap<>();
    /**
     * Uses the default locale's currency layout and is reconfigured for EUR with exactly two
     * decimals on every getView call.
     */
    protected NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
    protected Currency currency = Currency.getInstance("EUR");
    protected SelectionListener selectionListener;

    /**
     * selListener receives every checkbox change, while clickListener is attached only to
     * clickable rows outside selectable mode.
     */
    public ParkingsHistoryAdapter(Context context, ArrayList<ParkingTicket> parkings, View.OnClickListener clickListener, SelectionListener selListener, boolean select) {
        this.context = context;
        this.tickets = parkings;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.itemClickListener = clickListener;
        this.selectionListener = selListener;
        this.selectable = select;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * A CheckBox toggles before its click listener runs, so isChecked already returns the new
     * state here.
     */
    private void onCheckChanged(int index, View v) {
        Log.d("ParkingsHistoryAdapter", "On item CHECK listener!");

        CheckBox checkbox = (CheckBox) v;
        boolean checked = checkbox.isChecked();
        setItemSelected(index, checked);
    }

    /**
     * Checking adds the ticket under its index and unchecking removes it; the listener is told in
     * both cases, even when the entry was already in that state.
     */
    protected void setItemSelected(Integer index, Boolean checked) {
        // get parking item based on index
        ParkingTicket ticket = tickets.get(index);

        if (checked) {
            // Add ticket to the checked list
            selectedTickets.put(index, ticket);
        } else {
            // Remove from checked list
            selectedTickets.remove(index);
        }

        // Notify listeners
        selectionListener.onSelectionChanged(index, checked, ticket);
    }

    @Override
    public ParkingTicket getItem(int position) {
        return this.tickets.get(position);
    }

    @Override
    public int getCount() {
        return tickets.size();
    }

    public int getSelectedCount() {
        return selectedTickets.size();
    }

    public HashMap<Integer, ParkingTicket> getSelectedTickets() {
        return selectedTickets;
    }

    public void setTickets(ArrayList<ParkingTicket> tickets) {
        this.tickets = tickets;
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids change when the list does.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder v = null;

        // New rows are inflated with a null parent and store a ViewHolder as their tag, while
        // recycled rows reuse theirs. Every view below must therefore be set on each pass, or it
        // keeps a previous row's state.
        if(row == null) {
            row = inflater.inflate(R.layout.parkings_history_row, null);
            v = new ViewHolder();

            v.title = (TextView) row.findViewById(R.id.title);
            v.description = (TextView) row.findViewById(R.id.description);
            v.price = (TextView) row.findViewById(R.id.price);
            v.licensePlate = (TextView) row.findViewById(R.id.license_plate);
            v.cityName = (TextView) row.findViewById(R.id.city_name);
            v.iconActive = row.findViewById(R.id.icon_active);
            v.checkbox = (CheckBox) row.findViewById(R.id.checkbox_selectable);
            v.priceLabel = (TextView) row.findViewById(R.id.price_label);
            v.iconShowInvoice = (ImageView) row.findViewById(R.id.icon_show_invoice);
            v.iconInvoiceError = (ImageView) row.findViewById(R.id.icon_invoice_error);
            v.iconInvoicePending = (ImageView) row.findViewById(R.id.icon_invoice_pending);
            v.parkingId = (TextView) row.findViewById(R.id.parking_id);

            row.setTag(v);
        } else {
            v = (ViewHolder) convertView.getTag();
        }

        // Get the ticket shown in this row
        ParkingTicket ticket = getItem(position);
        // The row id carries the position, so the single itemClickListener shared by all rows can
        // read which row was clicked from the view.
        row.setId(position);

        // Stato del ticket
        boolean unpaidTicket = false;
        boolean showInvoiceBadge = false;
        boolean invoiceLoad = false;
        boolean invoiceError = false;
        boolean clickable = false;
        boolean canCheck = false;

        // Only the first matching branch applies, and a null InCorso or Fatturato counts as false.
        // For example, fatturabile true with in corso true skips the first branch and lands in the
        // second. A non-invoiceable ticket whose status is neither sent nor error leaves every
        // flag false.
        if (ticket.getFatturabile() && (ticket.getInCorso() == null || !ticket.getInCorso()) && (ticket.getFatturato() == null || !ticket.getFatturato())) {
            // Ticket fatturabile: selezionabile per la fattura
            canCheck = true;
        } else if (ticket.getInCorso() != null && ticket.getInCorso()) {
            // Sosta in corso
            unpaidTicket = true;
            clickable = true;
        } else if (ticket.getFatturato() != null && ticket.getFatturato()) {
            // Parcheggio fatturato
            showInvoiceBadge = true;
            clickable = true;
        } else if (!ticket.getFatturabile()) {
            if (ticket.getStatusFattura() != null && ticket.getStatusFattura().equals("sent")) {
                // Invio in corso della fattura
                invoiceLoad = true;
                clickable = true;
            } else if (ticket.getStatusFattura() != null && ticket.getStatusFattura().equals("error")) {
                // Errore nell'invio della fattura
                invoiceError = true;
                clickable = true;
            }
        }

        Log.d("ParkingsHistoryAdapter", "Item fatturabile = " + ticket.getFatturabile());

        // Configure the title
        String datesTitle = "";
        ParkingUtils appUtils = ParkingUtils.instance;

        // Imposta le date
        if (ticket.getDataInizioSosta() != null && ticket.getDataFineSosta() != null) {
            Date parseStartDate = appUtils.parseDateTime(ticket.getDataInizioSosta());
            Date endStartDate = appUtils.parseDateTime(ticket.getDataFineSosta());

            datesTitle = appUtils.buildPriceIntervalHtml(context, parseStartDate, endStartDate);
        }

        v.title.setText(Html.fromHtml(datesTitle));

        // Configure the price
        currencyFormat.setCurrency(currency);
        currencyFormat.setMinimumFractionDigits(2);
        currencyFormat.setMaximumFractionDigits(2);
        String priceLabel = currencyFormat.format(ticket.getCosto());
        v.price.setText(priceLabel);

        // Configura i dati aggiuntivi
        String licensePlate = ticket.getTarga();
        v.licensePlate.setText(licensePlate);
        String city = ticket.getComune();
        v.cityName.setText(city);

        String parkingId = ticket.getIdentificativoSosta();
        v.parkingId.setText(parkingId);

        // Configure the icon
        if (unpaidTicket) {
            v.iconActive.setVisibility(View.VISIBLE);
            // This hidden checkbox is shown again further down when the adapter is selectable and
            // in receipt mode.
            v.checkbox.setVisibility(View.GONE);
            v.iconShowInvoice.setVisibility(View.GONE);
            v.iconInvoicePending.setVisibility(View.GONE);
            v.iconInvoiceError.setVisibility(View.GONE);
            v.priceLabel.setText(context.getResources().getString(R.string.price_estimated_label));
        } else {
            // Every icon is reset first because the row may be recycled; then at most one invoice
            // icon is turned on.
            v.iconActive.setVisibility(View.GONE);
            v.iconShowInvoice.setVisibility(View.GONE);
            v.iconInvoicePending.setVisibility(View.GONE);
            v.iconInvoiceError.setVisibility(View.GONE);

            // Configure invoice badge (fattura o invio in corso)
            if (showInvoiceBadge) {
                v.iconShowInvoice.setVisibility(View.VISIBLE);
            } else if (invoiceLoad) {
                v.iconInvoicePending.setVisibility(View.VISIBLE);
            } else if (invoiceError) {
                v.iconInvoiceError.setVisibility(View.VISIBLE);
            } else {
                v.iconShowInvoice.setVisibility(View.GONE);
            }

            v.priceLabel.setText(context.getResources().getString(R.string.price_label2));
        }

        // Segna come selezionata la riga se l'id e' presente nella lista dei checked
        if (selectable) {
            row.setBackgroundResource(R.drawable.parkings_history_row_bg);
            if (canCheck || mode.equals("receipt")) {
                // Ticket selezionabili o la fattura e' impostata come modalita
                v.checkbox.setChecked(selectedTickets.containsKey(position));
                row.setBackgroundResource(R.drawable.parkings_history_row_bg);
                v.checkbox.setVisibility(View.VISIBLE);
                v.iconShowInvoice.setVisibility(View.GONE);
                v.iconInvoicePending.setVisibility(View.GONE);
                v.iconInvoiceError.setVisibility(View.GONE);
                // The lambda captures this position, so a recycled checkbox reports the row it now
                // shows.
                v.checkbox.setOnClickListener(view -> onCheckChanged(position, view));
            } else {
                v.checkbox.setVisibility(View.GONE);
                v.checkbox.setOnClickListener(null);
            }
            // In selectable mode only the checkbox reacts, and row clicks are disabled.
            row.setOnClickListener(null);
        } else {
            // Background sfondo di base
            if (clickable) {
                row.setBackgroundResource(R.drawable.parkings_history_selectable_row_bg);
            } else {
                row.setBackgroundResource(R.drawable.parkings_history_row_bg);
            }

            // Configure the invoice icon
            if (showInvoiceBadge) {
                v.iconShowInvoice.setVisibility(View.VISIBLE);
            } else if (invoiceLoad) {
                v.iconInvoicePending.setVisibility(View.VISIBLE);
            } else if (invoiceError) {
                v.iconInvoiceError.setVisibility(View.VISIBLE);
            } else {
                v.iconShowInvoice.setVisibility(View.GONE);
            }

            // Disattiva checkbox
            v.checkbox.setVisibility(View.GONE);
            v.checkbox.setOnClickListener(null);

            // Rows that are in progress, invoiced, sent or in error get the shared listener;
            // invoiceable and unclassified rows get none.
            if (itemClickListener != null && clickable) {
                Log.d("ParkingsHistoryAdapter", "Can be clicked! " + ticket.getIdentificativoSosta() + " / " + row.getId());
                row.setOnClickListener(itemClickListener);
            } else {
                Log.d("ParkingsHistoryAdapter", "Cannot be clicked! " + ticket.getIdentificativoSosta()  + " / " + row.getId());
                row.setOnClickListener(null);
            }
        }

        // Configura la descrizione desunta dalla sosta
        String description = (TextUtils.isEmpty(ticket.getZona()) && TextUtils.isEmpty(ticket.getDescrizione()))
                ? "" : String.format("%1$s (%2$s)", ticket.getZona(), ticket.getDescrizione());
        // A zone A1 with description Centro gives A1 (Centro); the text is empty only when both
        // are empty, and then the view is hidden below.
        v.description.setText(description);

        // Nasconde il testo se non presente
        if (description.length() == 0) {
            v.description.setVisibility(View.GONE);
        } else {
            v.description.setVisibility(View.VISIBLE);
        }

        return row;
    }

    /**
     * Leaving selectable mode drops all selections. Both directions reset mode, so receipt mode
     * has to be set again through setMode.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;

        if (!selectable) {
            selectedTickets.clear();
        }

        this.mode = "";
    }

    /**
     * Unlike setSelectable, this keeps existing selections even when selectable is false.
     */
    public void setMode(boolean selectable, String mode) {
        this.selectable = selectable;
        this.mode = mode;
    }

    /**
     * index is the list position, which matches the key used in selectedTickets.
     */
    interface SelectionListener {
        void onSelectionChanged(Integer index, Boolean checked, ParkingTicket item);
    }

    /**
     * Keeps each row's child views, so recycled rows skip the findViewById lookups.
     */
    class ViewHolder {
        TextView title;
        TextView description;
        TextView priceLabel;
        TextView price;
        TextView licensePlate;
        TextView cityName;
        ImageView iconActive;
        ImageView iconShowInvoice;
        ImageView iconInvoiceError;
        ImageView iconInvoicePending;
        CheckBox checkbox;
        TextView parkingId;
        boolean initialized = false;
    }
}
