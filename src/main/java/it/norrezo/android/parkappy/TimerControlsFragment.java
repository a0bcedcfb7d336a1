/*
 * Lets the user pick a parking end time on two scrolling wheels, one for hours and one for
 * minutes, and prices it in one of two ways: locally, from a ZonePriceCalculator built on a
 * background task, or from the server through the activity's ApiViewModel "getCostoSosta" request.
 * After the first layout pass, onCreateView builds the wheels, adds the PaymentFragment sheet to
 * the activity's content frame and calls refreshPrices. Each new wheel row rewrites selectedHour,
 * selectedMinute and selectedTimestamp. Locally priced zones reprice from the table at once, while
 * server-priced zones clear the price and send a new request when scrolling stops. Server replies
 * come back through onCostoSostaResult, and CreatePricesTask finishes in onPostExecute; both
 * rebuild the wheels and the payment summary. The pay button leads through onPayConfirm and
 * confirmPayment to the sheet, and onParkingTicketPurchased then stores or extends the saved
 * parking, broadcasts it and schedules reminders.
 */
package it.norrezo.android.parkappy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import it.norrezo.android.appengine.library.apiclient.HTTPMethod;
import it.norrezo.android.appengine.library.apiclient.ResponseType;
import it.norrezo.android.appengine.library.common.BaseActivity;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.BroadcasterObserver;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.appengine.library.common.SessionData;
import it.norrezo.android.parkappy.model.ParkingTicket;
import it.norrezo.android.parkappy.model.ResultGetCostoSosta;
import it.norrezo.android.parkappy.model.Subscription;
import it.norrezo.android.parkappy.model.Targa;
import it.norrezo.android.parkappy.model.Zona;
import it.norrezo.android.parkappy.model.api.GetCostoSosta;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.parking.util.ApiViewModel;
import app.parking.util.AppConstants.ParkingMode;
import app.parking.util.ParkingUtils;

import result.ApiResult;

import response.ApiResponse;

import kotlin.Unit;

/**
 * Acts as the callback target for four sources: the day picker dialog, the plate selection sheet,
 * app-wide Broadcaster notifications and the payment sheet. The hosting screen must supply zone,
 * and for an extension the payment mode and the current parking, before any pricing happens.
 */
public class TimerControlsFragment extends Fragment
        implements DaySelectorFragment.DateSelectionListener, LicensePlateSelectionFragment.SelectionListener, BroadcasterObserver, PaymentFragment.PaymentCallbacks {

    protected static String TAG = "TimerControlsFragment";

    /**
     * Stays null until onViewCreated fetches the activity-scoped instance. The layout listener in
     * onCreateView hands it to the payment fragment on a later layout pass, so both fragments post
     * results to the same LiveData.
     */
    ApiViewModel viewModel = null;
    /**
     * Dismissed and cleared when a purchaseParkingTicket or extendParkingTicket request fails; it
     * is not assigned anywhere in this class.
     */
    public AlertDialog alertDialog = null;

    /**
     * Set by confirmPayment and cleared when the sheet hides. onParkingTicketPurchased checks it
     * to decide whether to write a stored parking record or only send the broadcasts.
     */
    protected boolean paymentStarted = false;
    /**
     * Passed to DaySelectorFragment, so onDateSelected gets the picked day.
     */
    protected TimerControlsFragment dateListener = this;

    // Picker data
    protected ArrayList<PickerItem> hourItems;
    /**
     * The minute wheel rows: 300 entries that run 00 to 59 five times, each with the same key and
     * label.
     */
    protected ArrayList<PickerItem> minuteItems;
    /**
     * Key of the hour row last reached by scrolling. createHourPickers falls back to it on a
     * rebuild when there is no server reply, no preset and no selectedDate.
     */
    protected String hourTimestamp = null;
    /**
     * Two-digit key of the minute row last reached by scrolling, used the same way by
     * createMinutePickers.
     */
    protected String minuteKey = null;

    /**
     * Mirrors the plate field through afterTextChanged. This value goes into the "targa" payment
     * parameter, the summary text and the stored parking record.
     */
    protected String licensePlate = "";

    // Prices
    private Date selectedDate = null;
    /**
     * Start of the interval that gets priced. countMinutes and CreatePricesTask fall back to the
     * current time with offset while this is null.
     */
    private Date priceStartDate = null;
    /**
     * Selects the request parameters, the summary wording, the ticket handling, and whether
     * already paid amounts are subtracted from local prices.
     */
    private ParkingMode paymentMode = ParkingMode.NEW_PARKING;
    /**
     * The parking being extended. Its sessionId, receiptCode, amount and fee are read on the
     * EXTEND_PARKING paths.
     */
    private Parking currentParking = null;
    /**
     * Fee already paid on the parking being extended. CreatePricesTask sets it, and setFeeValue
     * subtracts it for locally priced extensions.
     */
    private float lastPayedFee = 0;
    /**
     * The amount to charge: totalCost rounded to cents by roundPrice, less the amount already paid
     * when a locally priced parking is extended.
     */
    protected float price = 0;
    /**
     * Unrounded cost as given by the price table or the server reply, before any amount already
     * paid is subtracted.
     */
    protected float totalCost = 0;
    /**
     * Surcharge shown in the fee row and sent as "fee". Already-paid fees are removed first for
     * local extensions.
     */
    protected float feeAmount = 0;

    // Parameters for payment
    protected boolean readyToPay = false;

    // Selected values
    protected String selectedMinute = "";
    /**
     * Two-digit hour-of-day label of the selected hour row, for example "09".
     */
    protected String selectedHour = "";
    /**
     * Usually the 12-character key of the selected hour row, yyyyMMddHH followed by "00". On first
     * load it can briefly hold a full minute key chosen by CreatePricesTask. The first eight
     * characters give the selected day.
     */
    protected String selectedTimestamp = "";

    // Components
    protected View rootView;
    /**
     * Inflates the picker rows in createHourPickers and createMinutePickers.
     */
    protected LayoutInflater layoutInflater;
    /**
     * Plays the standard key-press sound each time a wheel settles on a different row.
     */
    protected AudioManager audioManager;

    protected RelativeLayout timerContainer;
    /**
     * Custom scroll view that reports which row index sits under the selection and how tall one
     * row is.
     */
    protected ScrollViewExt hoursScroller;
    protected LinearLayout hoursList;
    protected TextView hoursSelected;
    protected ScrollViewExt minutesScroller;
    protected LinearLayout minutesList;
    protected TextView minutesSelected;
    /**
     * Shows the selected day in bold; tapping it opens the day picker.
     */
    protected TextView timeInfoRow;
    protected RelativeLayout pickersRow;
    protected TextView priceLabel;
    protected TextView priceValue;
    protected TextView feeLabel;
    protected TextView feeValue;

    protected ViewGroup pricesInfoRow;
    protected TextView payConfirmButton;
    /**
     * Starts non-focusable. A guest touch or an empty-plate pay attempt makes it editable, while
     * logged-in users pick plates from the selection sheet.
     */
    protected EditTextBackEvent licensePlateText;
    private TextView licensePlateLabel;
    private View plateColorView;
    private Fragment fragmentContainer;
    /**
     * Takes focus whenever the plate field must lose it, so the caret and keyboard leave the plate
     * field.
     */
    protected View focusThief;

    /**
     * Covers the controls while a price is computed or requested. makeLoaderVisible shows it; the
     * server reply, a failed request or CreatePricesTask hides it.
     */
    protected ViewGroup loaderLayer;
    protected ProgressBar loaderSpinner;

    /**
     * Every pricing path does nothing, or shows the compact layout, while this is null.
     */
    protected Zona zone = null;
    /**
     * Local price table for the zone. CreatePricesTask installs it only if the zone is unchanged,
     * and resetPrices clears it. It also limits the hour wheel and the day picker to the last
     * priced timestamp.
     */
    protected ZonePriceCalculator priceTable = null;
    /**
     * Remembers the flag last passed to createPricesList so the scroll-stop handlers can repeat
     * it. It is also logged as "zones" or "map" when a purchase fails.
     */
    protected Boolean zonePositioning = false;
    /**
     * True while resetTimePickers rebuilds the wheels, so checkTimePickers does not move rows that
     * are being recreated.
     */
    protected boolean updatingPickers = false;

    /**
     * Payment sheet placed in the activity's content frame, which is outside this fragment's own
     * view. onDetach removes it.
     */
    private PaymentFragment paymentFragment;
    /**
     * Last successful getCostoSosta reply. While it is set, the rebuilt wheels land on its end
     * time. clearPricing drops it once the user drags a wheel.
     */
    protected ResultGetCostoSosta costoSostaResult;

    /**
     * Supplied through setLicensePlateFragment, which also registers this fragment as its
     * listener.
     */
    protected LicensePlateSelectionFragment licensePlateFragment;

    protected boolean showPrice = true;
    protected Integer savedMinuteIndex = null;
    /**
     * While true, recreatePrices does nothing and onPause keeps resumed set. A failed request
     * resets it to false.
     */
    protected boolean pricesLocked = false;
    /**
     * Broadcasts refresh the plate only while this is true. onResume sets it, and onPause clears
     * it unless prices are locked.
     */
    protected boolean resumed = false;
    /**
     * Tracks whether a finger is on a wheel. Haptic feedback and clearing of server prices apply
     * to user drags, not to programmatic scrolls.
     */
    protected boolean userTouching = false;
    /**
     * Copied from the zone's server-pricing flag in createPricesList. It selects the
     * server-request path over the local price table everywhere in the class.
     */
    protected boolean zonePricesDefined = false;
    /**
     * True until the first CreatePricesTask finishes. During that window the task may preset an
     * end time, and the wheels open on it.
     */
    private boolean firstLoad = true;
    /**
     * Set when the plate selection sheet opens and cleared by onHidden.
     */
    public boolean licensePlateOpen = false;

    /**
     * Recorded by setPickersActive when attached.
     */
    protected boolean pickersActive = false;

    public static TimerControlsFragment newInstance() {
        return new TimerControlsFragment();
    }

    /**
     * Registers for plate-download and logout notifications, then clears the activity's
     * ViewModelStore. Clearing it drops every activity-scoped ViewModel, so onViewCreated gets a
     * fresh ApiViewModel rather than one left over from an earlier screen.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        // The same two action strings are checked again in onReceiveBroadcast; onDetach removes
        // this observer.
        Broadcaster.INSTANCE.addObserver(" Notification_UserLicensePlateNumbersDownloaded", this);
        Broadcaster.INSTANCE.addObserver("Notification_UserLoggedOut", this);

        if (getActivity() != null) {
            getActivity().getViewModelStore().clear();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates and wires the controls. Building the wheels waits until minutesScroller has been
     * laid out, because createHourPickers and createMinutePickers size their spacer rows from the
     * scrollers' measured heights.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView!");

        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.fragment_timer_controls, container, false);
        // This inflater builds each picker row from timer_picker_element.
        layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Get components
        timerContainer = rootView.findViewById(R.id.timer_controls_container);
        pickersRow = rootView.findViewById(R.id.pickers_list_row);
        loaderLayer = rootView.findViewById(R.id.loader_layer);
        loaderSpinner = rootView.findViewById(R.id.loader_spinner);
        hoursScroller = rootView.findViewById(R.id.hours_scroller);
        // Tags that tell the two ScrollViewExt instances apart.
        hoursScroller.setTag("HOURS_SCROLLER");
        hoursList = rootView.findViewById(R.id.hours_scroll_list);
        hoursSelected = rootView.findViewById(R.id.hours_selected);
        minutesScroller = timerContainer.findViewById(R.id.minutes_scroller);
        minutesScroller.setTag("MINUTES_SCROLLER");
        minutesList = timerContainer.findViewById(R.id.minutes_scroll_list);
        minutesSelected = rootView.findViewById(R.id.minutes_selected);

        // Row showing the selected day, opens the day picker
        timeInfoRow = rootView.findViewById(R.id.time_info_row);
        timeInfoRow.setOnClickListener(this::openDatePicker);

        focusThief = rootView.findViewById(R.id.focus_thief);

        pricesInfoRow = rootView.findViewById(R.id.prices_info_row);

        licensePlateText = rootView.findViewById(R.id.license_plate_text);
        // Letters typed into the plate are stored in upper case.
        licensePlateText.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        // Restores the last plate saved on the device. refreshLicensePlate may replace it with the
        // matching plate from the user's list.
        licensePlate = ParkingUtils.INSTANCE.getLastLicensePlate(this.requireContext());
        licensePlateText.setText(licensePlate);
        licensePlateText.setFocusable(false);

        // Touch decides between free typing for guests and the selection sheet for logged-in
        // users; see onLicensePlateTouch.
        licensePlateText.setOnTouchListener(this::onLicensePlateTouch);
        licensePlateText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keeps the field value available to the payment parameters without reading the
                // view again.
                licensePlate = editable.toString();
            }
        });
        licensePlateText.setOnEditorActionListener(this::onPlateEditorAction);
        licensePlateText.setOnFocusChangeListener(TimerControlsFragment::onPlateFocusChange);
        licensePlateText.setEditTextBackListener(this::onPlateBackEvent);

        licensePlateLabel = rootView.findViewById(R.id.license_plate_label);
        plateColorView = rootView.findViewById(R.id.selected_license_plate_color);

        // Confirm button
        payConfirmButton = rootView.findViewById(R.id.pay_confirm_button);
        // Tapping pay does nothing unless readyToPay was set by updatePriceState or setShowPrice.
        payConfirmButton.setOnClickListener(this::onPayConfirm);

        // Price
        priceLabel = rootView.findViewById(R.id.price_label);
        priceValue = rootView.findViewById(R.id.price_value);
        // Starts at zero cost, which leaves the button inactive and prints a zero amount in the
        // price label.
        setTotalCost(0F);

        // Fee
        feeLabel = rootView.findViewById(R.id.fee_label);
        feeValue = rootView.findViewById(R.id.fee_value);
        // Starts with a zero fee so the fee label has text before any price is known.
        setFeeValue(0F);

        // Payment fragment
        paymentFragment = new PaymentFragment();
        // The sheet reports shown, hidden, failed and purchased events back to this fragment.
        paymentFragment.setCallbacks(this);

        // Runs once, after the first layout pass, when the scrollers have real heights to size the
        // spacers and row offsets.
        minutesScroller.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so later layout passes do not rebuild the
                // wheels again.
                minutesScroller.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                Log.d(TAG, "Start creating time pickers");
                // Hours are built before minutes. createHourPickers restores a preset minute key
                // into selectedTimestamp, and createMinutePickers reads it from there.
                createHourPickers();
                createMinutePickers();

                // Add payment fragment to the content frame
                final FrameLayout frame = (FrameLayout) ((MainActivity) getActivity()).toolbar.getRootView().findViewById(R.id.content_frame);
                final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

                // The payment results go to this fragment's view model too, so its observer sees them.
                paymentFragment.viewModel = viewModel;
                // Added to the activity's fragment manager rather than this fragment's child
                // manager, so the sheet can sit over the whole content frame.
                ft.add(frame.getId(), paymentFragment);
                ft.commit();

                // Runs once after the frame lays out with the sheet inside, so that refreshPrices
                // can fill a sheet that already exists.
                frame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        frame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        TimerControlsFragment.this.refreshPrices();
                    }
                });

            }
        });

        // Draws the plate colour and label from the stored plate info and session data.
        refreshLicensePlate();

        return rootView;
    }

    /**
     * Stops broadcast delivery. Because the sheet is outside this fragment, it is removed
     * explicitly. commitAllowingStateLoss is used because detaching can happen after the activity
     * has saved its state, when a plain commit would throw.
     */
    @Override
    public void onDetach() {
        Broadcaster.INSTANCE.removeObserver(this);
        // The payment sheet sits in the activity's content frame, outside these controls: it goes
        // with them, or it would take the payment results of the next controls.
        if (paymentFragment.isAdded() && !paymentFragment.getParentFragmentManager().isDestroyed()) {
            paymentFragment.getParentFragmentManager().beginTransaction().remove(paymentFragment).commitAllowingStateLoss();
        }
        super.onDetach();
    }

    @Override
    public void onPaymentSheetShown() {
    }

    @Override
    public void onPaymentSheetHidden() {
        // From here on a purchase callback only broadcasts and writes no stored record; see
        // onParkingTicketPurchased.
        paymentStarted = false;
    }

    @Override
    public void onPaymentFailed() {
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "OnPause");

        // A locked price keeps resumed true across a pause, so broadcasts can still refresh the
        // plate.
        if (!pricesLocked) {
            resumed = false;
        }
    }

    @Override
    public void onReceiveBroadcast(@NonNull String action, @Nullable HashMap<String, Object> data) {
        // Notifications that arrive while paused are ignored; onResume calls refreshLicensePlate
        // anyway.
        if ((action.equals(" Notification_UserLicensePlateNumbersDownloaded") ||
                action.equals("Notification_UserLoggedOut")) && resumed)
            refreshLicensePlate();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "OnResume");

        // Set before refreshPrices so that broadcasts arriving during the refresh are acted on.
        resumed = true;
        // Does nothing when zone is null.
        TimerControlsFragment.this.refreshPrices();
        savedMinuteIndex = null;

        refreshLicensePlate();
    }

    /**
     * Binds the result observer to the view lifecycle, so replies stop arriving once the view is
     * destroyed and a recreated view gets a new observer.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A view model already assigned is kept; otherwise the activity-scoped one is fetched.
        if (viewModel == null) {
            viewModel = new ViewModelProvider(requireActivity()).get(ApiViewModel.class);
        }

        viewModel.getResults().observe(getViewLifecycleOwner(), this::onCostoSostaResult);
    }

    /**
     * Decides readyToPay. Nothing is payable when prices are hidden or there is no zone. A
     * positive price is payable. A zero price is payable only when the zone's free-parking rule
     * starts with "1-" or "0-"; any other non-empty rule, or no rule at all, leaves it unpayable.
     * Example: price 0 with rule "1-…" is payable, and updatePriceDetails then takes the
     * free-parking branch.
     */
    protected void updatePriceState() {
        if (showPrice && zone != null) {
            if (price > 0) {
                setPayable(true);
            } else if (zone.getFreeParkingRule() != null && !zone.getFreeParkingRule().isEmpty()) {
                if (price > 0) {
                    if (priceTable.getPrice(getSelectedTimestamp()).doubleValue() == 0.0) {
                        setPayable(false);
                    } else {
                        setPayable(true);
                    }
                } else if (!zone.getFreeParkingRule().startsWith("1-") && !zone.getFreeParkingRule().startsWith("0-")) {
                    setPayable(false);
                } else {
                    setPayable(true);
                }
            } else {
                setPayable(false);
            }
        } else {
            setPayable(false);
        }
    }

    /**
     * A new parking resets and rebuilds prices unless they are locked. An extension calls
     * createPricesList directly, without resetPrices, and passes false as the positioning flag.
     */
    protected void refreshPrices() {
        if (zone != null) {
            if (paymentMode == ParkingMode.NEW_PARKING) {
                recreatePrices();
            } else if (paymentMode == ParkingMode.EXTEND_PARKING) {
                createPricesList(false);
            }
        }
    }

    /**
     * The chosen plate's colour and description are not used here. refreshLicensePlate redraws
     * them from the stored plate info and the session's plate list.
     */
    @Override
    public void onPlateSelected(LicensePlateSelectionFragment dialog, String licensePlate, String plateColor, String plateDescription) {
        // Setting the text also updates licensePlate through the text watcher.
        licensePlateText.setText(licensePlate);
        licensePlateText.clearFocus();
        focusThief.requestFocus();
        refreshLicensePlate();
    }

    /**
     * Shows the fee row only when the zone has fees; CreatePricesTask calls this once the local
     * table is ready.
     */
    protected void updateFeeLayout() {
        Log.d(TAG, "CheckFee() ");
        if (zone != null) {
            if (ParkingZone.hasFees(zone)) {
                Log.d(TAG, "CheckFee() zone has field fees");
                useExpandedLayout();
            } else {
                Log.d(TAG, "CheckFee() zone has NOT field fees");
                setCompactLayout();
            }
        }
    }

    /**
     * Clears the old table and amounts before asking for new ones, so a stale price is never shown
     * while the new one is computed.
     */
    public void recreatePrices() {
        if (!pricesLocked) {
            Log.d(TAG, "---RECREATE PRICES---");

            resetPrices();
            createPricesList(zonePositioning);
        }
    }

    /**
     * Receives the picked day as yyyyMMdd. It keeps the hour and minute of the current end time
     * and replaces only year, month and day. For example, a current end at 14:30 moved to another
     * day gives that day at 14:30. The result is capped at the last priced timestamp and then
     * selected on the wheels.
     */
    @Override
    public void onDateSelected(DialogFragment fragment, String date) {
        // Strings that are not exactly eight digits fail to match and are ignored.
        Pattern pattern = Pattern.compile("([0-9]{4})([0-9]{2})([0-9]{2})");
        Matcher matcher = pattern.matcher(date);

        if (matcher.matches()) {
            Date newDate;
            Calendar cal = Calendar.getInstance();

            // Starts from the current end so the time of day carries over to the picked day.
            cal.setTime(getEndDate());
            cal.set(Calendar.YEAR, Integer.valueOf(matcher.group(1)));
            // The picker sends months 1 to 12; Calendar months start at 0.
            cal.set(Calendar.MONTH, Integer.valueOf(matcher.group(2)) - 1);
            cal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(matcher.group(3)));

            newDate = cal.getTime();
            Log.d(TAG, "New date found = " + newDate);

            if (priceTable != null) {
                // A day past the table's last priced minute would have no price, so the end is
                // moved back to that last minute.
                Date lastDate = ParkingUtils.INSTANCE.parseMinuteTimestamp(priceTable.getLastTimestamp());
                if (newDate.after(lastDate)) {
                    Log.d(TAG, "New date is after the max date, so update with = " + lastDate);
                    newDate = lastDate;
                }
            }

            // selectTime scrolls both wheels, and their listeners then update prices.
            selectTime(newDate);
        }
    }

    @Override
    public void onDateCancelled(DialogFragment fragment) {
    }

    /**
     * Must be set before CreatePricesTask runs, because the table is built from this start. It
     * also sets where countMinutes starts counting.
     */
    public void setPriceStartDate(Date date) {
        Log.d(TAG, "SET START DATE = " + date);
        this.priceStartDate = date;
    }

    @Override
    public void onShown() {
    }

    @Override
    public void onHidden() {
        // Lets the host know the plate selection sheet is closed.
        licensePlateOpen = false;
    }

    /**
     * When this fragment started the payment, a new parking is stored with analytics, broadcasts
     * and reminder notifications, while an extension updates the stored record and reschedules its
     * reminders. When no payment was started here, only the start or extension broadcasts are
     * sent.
     */
    @Override
    public void onParkingTicketPurchased(ParkingTicket ticket) {
        if (paymentStarted) {
            Log.d(TAG, "PAYMENT COMPLETED! " + ticket);

            if (paymentMode == ParkingMode.NEW_PARKING) {
                // Inserts the new record at the front of the stored list and returns it.
                Parking delta = createParkingRecord(ticket);

                if (delta != null) {
                    Bundle eventDetails = new Bundle();
                    eventDetails.putString("city", String.valueOf(SessionData.INSTANCE.get("SD_CurrentComuneId")));
                    eventDetails.putString("fare", ticket.getFareId());

                    // Duration in whole minutes between the ticket's start and end, as logged for
                    // analytics.
                    eventDetails.putString("duration", String.valueOf(ParkingUtils.INSTANCE.minutesBetween(ParkingUtils.INSTANCE.parseDateTime(ticket.getStartDate()), ParkingUtils.INSTANCE.parseDateTime(ticket.getEndDate()))));
                    // Price with two decimals in the default locale, used only in the analytics
                    // event.
                    eventDetails.putString("price", String.format("%1$.2f", ticket.getPrice().floatValue()));

                    ((ParkAppBaseActivity) getActivity()).logEvent("add_parking", eventDetails);

                    // Sent both as an app broadcast and to the home-screen widget.
                    ParkingUtils.INSTANCE.sendBroadcastAction(this.requireContext(), "it.norrezo.android.parkappy.intent.action.PARKING_STARTED", null);
                    ParkingUtils.INSTANCE.sendWidgetBroadcast(this.requireContext(), "it.norrezo.android.parkappy.intent.action.PARKING_STARTED", null);

                    int id = delta.sessionId;

                    // Start notification scheduler for a parking just started
                    Context context = this.requireContext();
                    // A zero here means too little time was left for the early reminder (see
                    // createParkingRecord), so only the end-of-parking notice may be scheduled.
                    if (delta.minutes > 0) {
                        // The last argument picks the notification slot: 0 for the early reminder,
                        // 1 for the end notice. cancelParkingNotification uses the same slots.
                        ParkingUtils.INSTANCE.scheduleParkingNotification(context, delta.endDate, delta.minutes, id, 0);
                    }

                    if (ParkingUtils.INSTANCE.isNotifyWhenParkingEnd(context)) {
                        ParkingUtils.INSTANCE.scheduleParkingNotification(context, delta.endDate, 0, id, 1);
                    }
                }
            } else if (paymentMode == ParkingMode.EXTEND_PARKING) {
                // Returns null when no stored record has the ticket's id; in that case nothing is
                // broadcast or rescheduled.
                Parking delta = extendParkingRecord(ticket);

                if (delta != null) {
                    Bundle eventDetails = new Bundle();
                    eventDetails.putString("city", String.valueOf(SessionData.INSTANCE.get("SD_CurrentComuneId")));
                    eventDetails.putString("fare", ticket.getFareId());
                    eventDetails.putString("price", String.format("%1$.2f", ticket.getPrice().floatValue()));

                    ((ParkAppBaseActivity) getActivity()).logEvent("extend_parking", eventDetails);

                    Context context = this.requireContext();
                    HashMap<String, Object> data = new HashMap<>();
                    // Receivers use this id to find the extended parking.
                    data.put("id", String.valueOf(delta.sessionId));

                    ParkingUtils.INSTANCE.sendBroadcastAction(context, "it.norrezo.android.parkappy.intent.action.PARKING_EXTENDED", data);
                    ParkingUtils.INSTANCE.sendWidgetBroadcast(context, "it.norrezo.android.parkappy.intent.action.WIDGET_PARKING_EXTENDED", data);

                    // Cancel notification
                    ParkingUtils.INSTANCE.cancelParkingNotification(context, delta.sessionId, 0);
                    // Both slots are cancelled before rescheduling, so reminders tied to the old
                    // end time do not fire.
                    ParkingUtils.INSTANCE.cancelParkingNotification(context, delta.sessionId, 1);

                    // Start notification scheduler
                    ParkingUtils.INSTANCE.scheduleParkingNotification(context, delta.endDate, delta.minutes, delta.sessionId, 0);

                    if (ParkingUtils.INSTANCE.isNotifyWhenParkingEnd(context)) {
                        ParkingUtils.INSTANCE.scheduleParkingNotification(context, delta.endDate, 0, delta.sessionId, 1);
                    }
                }
            }
        } else {
            // The sheet was not opened by this fragment, or was hidden before the ticket arrived,
            // so no record is written here.
            if (paymentMode == ParkingMode.NEW_PARKING) {
                ParkingUtils.INSTANCE.sendBroadcastAction(this.requireContext(), "it.norrezo.android.parkappy.intent.action.PARKING_STARTED", null);
                ParkingUtils.INSTANCE.sendWidgetBroadcast(this.requireContext(), "it.norrezo.android.parkappy.intent.action.PARKING_STARTED", null);
            } else if (paymentMode == ParkingMode.EXTEND_PARKING) {
                ParkingUtils.INSTANCE.sendBroadcastAction(this.requireContext(), "it.norrezo.android.parkappy.intent.action.PARKING_EXTENDED", null);
                ParkingUtils.INSTANCE.sendWidgetBroadcast(this.requireContext(), "it.norrezo.android.parkappy.intent.action.WIDGET_PARKING_EXTENDED", null);
            }
        }
    }

    /**
     * The selected start day or, when none is set, the current time with ParkingUtils' offset.
     */
    public Date getStartDate() {
        if (selectedDate == null) {
            return ParkingUtils.INSTANCE.getNowWithOffset();
        }

        return selectedDate;
    }

    /**
     * Parses the 12-digit key built by getSelectedTimestamp. With no selection the key is empty,
     * and parseMinuteTimestamp gets an empty string.
     */
    public Date getEndDate() {
        return ParkingUtils.INSTANCE.parseMinuteTimestamp(getSelectedTimestamp());
    }

    /**
     * Extensions keep the plate of the current parking, so the field is locked. The view must
     * already exist when this is called.
     */
    public void setPaymentMode(ParkingMode paymentMode) {
        Log.i(TAG, "setPaymentMode - " + paymentMode);
        this.paymentMode = paymentMode;
        licensePlateText.setEnabled(false);
    }

    /**
     * The first eight characters of the selected key (yyyyMMdd), or "" before any hour is
     * selected.
     */
    public String getSelectedDay() {
        if (selectedTimestamp.equals(""))
            return "";

        return selectedTimestamp.substring(0, 8);
    }

    /**
     * Builds the minute key from the selected day, the hour label and the minute label. For
     * example, a day part D with hour "14" and minute "30" gives D + "1430".
     */
    public String getSelectedTimestamp() {
        return getSelectedDay() + getSelectedHour() + getSelectedMinute();
    }

    public String getSelectedHour() {
        return selectedHour;
    }

    public String getSelectedMinute() {
        return selectedMinute;
    }

    /**
     * True for a preset end (CreatePricesTask's first-load choice), a minute key that the selected
     * hour and minute spell, not for the hour key that selectHour leaves.
     */
    private boolean isPresetSelected() {
        return !selectedTimestamp.equals("") && selectedTimestamp.equals(getSelectedTimestamp());
    }

    /**
     * Returns -1 when no minute is selected; otherwise the label as a number, so "07" gives 7.
     */
    public Integer getSelectedMinuteValue() {
        if (selectedMinute.equals(""))
            return -1;

        return Integer.valueOf(selectedMinute);
    }

    /**
     * Also sets readyToPay directly; later calls to updatePriceState can override it.
     */
    public void setShowPrice(boolean value) {
        showPrice = value;
        setPayable(value);

        setPickersActive(value);
    }

    /**
     * Builds the hour wheel rows from the start hour. With a price table, rows run through the
     * hour of the last priced minute, or only the start hour when that hour is not later. Without
     * a table there are 24 consecutive hours. Each key is yyyyMMddHH plus "00", and the label is
     * the hour of day. Example: start 22:10 with the last priced minute at 01:45 the next day
     * gives labels 22, 23, 00, 01.
     */
    protected ArrayList<PickerItem> buildHourItems() {
        int value = 0;
        String maxHourTimestamp = "";
        String timestamp;
        Date currentDate = getStartDate();
        DateFormat df = new SimpleDateFormat("yyyyMMddHH");
        ArrayList<PickerItem> result = new ArrayList<>();

        Calendar loopCalendar = Calendar.getInstance();
        loopCalendar.setTime(currentDate);

        if (priceTable != null) {
            if (priceTable.getLastTimestamp() != null) {
                // The first ten characters of the last priced minute key give its hour key in
                // yyyyMMddHH.
                maxHourTimestamp = priceTable.getLastTimestamp().substring(0, 10);
            }

            // value counts hours from the start hour of day; value % 24 wraps it into a label, so
            // 24 becomes "00".
            value = ParkingUtils.INSTANCE.getHour(getStartDate());
            Log.d(TAG, "Create time hours = " + value + " zone prices defined");
            Log.d(TAG, "getTimePickerHours - maxHourTimestamp = " + maxHourTimestamp);

            boolean isMaxHour = false;
            // The two yyyyMMddHH strings are compared as numbers. A last hour at or before the
            // start hour gives a single row.
            if (maxHourTimestamp.equals("") || Integer.parseInt(maxHourTimestamp) <= Integer.parseInt(df.format(loopCalendar.getTime()))) {

                String hourText = String.valueOf(value % 24);
                if (hourText.length() < 2)
                    hourText = "0" + hourText;

                timestamp = df.format(loopCalendar.getTime()) + "00";
                result.add(new PickerItem(timestamp, hourText, null));
            } else {
                // The row for the last priced hour is added before isMaxHour is set, so the loop
                // stops on the next pass with that hour included. The value cap ends the loop at
                // hour count 1000 in any case.
                do {
                    if (isMaxHour)
                        break;

                    String hourText = String.valueOf(value % 24);
                    if (hourText.length() < 2)
                        hourText = "0" + hourText;

                    timestamp = df.format(loopCalendar.getTime()) + "00";
                    result.add(new PickerItem(timestamp, hourText, null));

                    isMaxHour = df.format(loopCalendar.getTime()).equals(maxHourTimestamp);

                    loopCalendar.add(Calendar.HOUR, 1);
                    value++;
                } while (value <= 1000);
            }
        } else {
            value = ParkingUtils.INSTANCE.getHour(getStartDate());
            Log.d(TAG, "Create time hours = " + value + " zone prices NOT defined");
            int loop = value + 24;
            for (int i = value; i < loop; i++) {
                String hourText = String.valueOf(i % 24);
                if (hourText.length() < 2)
                    hourText = "0" + hourText;

                timestamp = df.format(loopCalendar.getTime()) + "00";
                result.add(new PickerItem(timestamp, hourText, null));
                loopCalendar.add(Calendar.HOUR, 1);
            }
        }

        return result;
    }

    /**
     * Repeats 00 to 59 five times, giving 300 rows. Lookups by key in selectTime,
     * createMinutePickers and checkTimePickers land in the first cycle, because they take the
     * first match or use the minute value itself as the row index.
     */
    protected ArrayList<PickerItem> buildMinuteItems() {
        ArrayList<PickerItem> result = new ArrayList<>();

        for (int i = 0; i < 300; i++) {
            int index = i % 60;
            String value = String.valueOf(index);
            if (value.length() < 2) value = "0" + value;

            result.add(new PickerItem(value, value, null));
        }

        return result;
    }

    /**
     * Scrolls both wheels to the given date. The hour row is the first whose key is not earlier
     * than the date's hour key, and the last row when every key is earlier. The minute row is
     * found the same way in the first 00 to 59 cycle, so with a non-empty list a row is always
     * found.
     */
    protected void selectTime(Date date) {
        String hourTimestampToFind = ParkingUtils.INSTANCE.formatHourKey(date);
        String minuteToFind = String.format("%02d", ParkingUtils.INSTANCE.getMinute(date));
        Log.d(TAG, "HourTimestampToFind = " + hourTimestampToFind);

        int hourPosition = -1;
        for (int i = 0; i < hourItems.size(); i++) {
            // Keys are fixed-width digit strings, so string order matches time order.
            if (hourPosition == -1 && hourTimestampToFind != null && (hourTimestampToFind.compareTo(hourItems.get(i).key) <= 0 || i == hourItems.size() - 1)) {
                hourPosition = i;
            }
        }

        Log.d(TAG, "Hour position found = " + hourPosition);
        if (hourPosition == -1) {
            selectHour(0);
            hoursSelected.setText(hourItems.get(0).label);
        } else {
            selectHour(hourPosition);
            hoursSelected.setText(hourItems.get(hourPosition).label);
        }
        // Moving the scroller makes its listener select the row again, which also reprices and
        // updates the day label.
        scrollHoursTo(hourPosition);

        Log.d(TAG, "MinuteToFind = " + minuteToFind);
        int minutePosition = -1;
        for (int i = 0; i < minuteItems.size(); i++) {
            // Two-digit keys compare as strings in numeric order, so "05" comes before "30".
            if (minutePosition == -1 && minuteToFind != null && (minuteToFind.compareTo(minuteItems.get(i).key) <= 0 || i == minuteItems.size() - 1)) {
                minutePosition = i;
            }
        }

        Log.d(TAG, "Minute position found = " + minutePosition);
        if (minutePosition == -1) {
            selectMinute(0);
            minutesSelected.setText(minuteItems.get(0).label);
        } else {
            selectMinute(minutePosition);
            minutesSelected.setText(minuteItems.get(minutePosition).label);
        }
        scrollMinutesTo(minutePosition);
    }

    /**
     * price takes the rounded value, and readyToPay is recomputed from it before the label is
     * refreshed on the UI thread.
     */
    protected void setTotalCost(Float total) {
        totalCost = total;
        price = roundPrice(total);
        updatePriceState();

        if (getActivity() != null) {
            getActivity().runOnUiThread(this::setPriceText);
        }
    }

    /**
     * Rounds to cents. The tiny nudge keeps halves that are stored just below .5 from rounding
     * down: 1.525f is held as about 1.5249999, which formats as 1.52 without the nudge and 1.53
     * with it. ENGLISH formatting guarantees a dot for parseFloat. For a locally priced extension,
     * the amount already paid is then subtracted, with a floor of zero. Example: table cost 3.00
     * with 2.00 already paid gives 1.00.
     */
    protected float roundPrice(float price) {
        float result = 0;
        String formattedPrice = String.format(Locale.ENGLISH, "%.2f", price + 0.00001F);
        result = Float.parseFloat(formattedPrice);

        if (paymentMode == ParkingMode.EXTEND_PARKING && !zonePricesDefined) {
            result -= currentParking.amount;

            if (result < 0)
                result = 0;
        }

        return result;
    }

    private void setPriceText() {
        // The amount is formatted as euros using the device locale's separators and symbol
        // position.
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        format.setCurrency(Currency.getInstance("EUR"));
        priceValue.setText(format.format(this.price));
    }

    private void setFeeText(String feeText) {
        feeValue.setText(feeText);
    }

    private void setTimeInfoText(String timeInfo) {
        // The label contains bold markup from updateTimeInfo.
        timeInfoRow.setText(Html.fromHtml(timeInfo));
    }

    protected void setPickersActive(boolean active) {
        if (getActivity() == null)
            return;

        pickersActive = active;
    }

    /**
     * Ignored while detached. The button colour is updated on the UI thread because this can be
     * reached from background callbacks.
     */
    protected void setPayable(boolean payable) {
        if (getActivity() == null)
            return;

        readyToPay = payable;
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                updatePayButtonColor();
            });
        }
    }

    protected void updatePayButtonColor() {
        // A hidden button is not recoloured.
        if (payConfirmButton.getVisibility() == View.VISIBLE) {
            if (readyToPay) {
                payConfirmButton.setTextColor(getActivity().getResources().getColor(R.color.active_button));
            } else {
                payConfirmButton.setTextColor(getActivity().getResources().getColor(R.color.non_active_button));
            }
        }
    }

    /**
     * Opens the day picker with enough days to reach the last priced minute, or 2 days when there
     * is no local price table. The current end day is preselected.
     */
    private void openDatePicker(View sender) {
        int days = 2;
        if (priceTable != null) {
            String lastTimestamp = priceTable.getLastTimestamp();
            Date lastDate = ParkingUtils.INSTANCE.parseMinuteTimestamp(lastTimestamp);
            // See countDays: for example, 2000 minutes from now to the last price gives 2 days.
            days = countDays(ParkingUtils.INSTANCE.getNowWithOffset(), lastDate);

            Log.d(TAG, "LAST DATE IS = " + lastDate + " days to show = " + days);
        }

        DateFormat df = new SimpleDateFormat("yyyyMMdd");
        String currentDate = "";
        if (getEndDate() != null) {
            currentDate = df.format(getEndDate());
        }

        DaySelectorFragment dialog = DaySelectorFragment.newInstance(currentDate, days);
        // The chosen day comes back through onDateSelected on this fragment.
        dialog.setListener(dateListener);
        dialog.show(getActivity().getSupportFragmentManager(), "DateSelectorFragmentDialog");
    }

    /**
     * Returning false lets the scroller handle the touch and scroll normally; only the drag state
     * is recorded.
     */
    private boolean onHoursTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            userTouching = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            userTouching = false;
        }
        return false;
    }

    private boolean onMinutesTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            userTouching = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            userTouching = false;
        }
        return false;
    }

    /**
     * Runs when a locally priced wheel stops, and moves the wheels back into the allowed range. A
     * selection in a later hour than the first allowed one has its minute capped at the last
     * priced minute when it falls in the last priced hour. A selection in an earlier hour is
     * scrolled forward to the first allowed hour. In the first allowed hour itself, the minute
     * must be at least one past the current minute.
     */
    protected void checkTimePickers() {
        if (selectedDate != null) {
            Log.d("CHECK_TIME", "Checking time");
        }

        // While resetTimePickers is rebuilding, the rows and selection are not yet consistent.
        if (updatingPickers)
            return;

        // At least next minute available
        String nextTimestamp = ParkingUtils.INSTANCE.formatHourKeyAfterMinutes(getStartDate(), 1);

        // Only a selection not after the first available hour is checked against the minutes
        if (selectedTimestamp.equals("") || selectedTimestamp.compareTo(nextTimestamp) > 0) {
            // The table's last minute key splits into its hour key and its minute, for example …17
            // and 45.
            if (priceTable != null) {
                String lastTimestamp = priceTable.getLastTimestamp();
                String lastHourTimestamp = lastTimestamp.substring(0, 10);
                int lastMinute = Integer.parseInt(lastTimestamp.substring(10, 12));

                // The 12-character selection starts with the 10-character hour key, so this is
                // true for that hour and for later ones.
                if (selectedTimestamp.compareTo(lastHourTimestamp) >= 0) {
                    int selectedMinutes = getSelectedMinuteValue();
                    int modLast = lastMinute % 60;

                    // Example: last priced minute 45 with minute 50 selected scrolls back to row
                    // 45, which is the first-cycle 45.
                    if (selectedMinutes - modLast > 0) {
                        scrollMinutesTo(modLast);
                    }
                }
            }
        } else {
            if (selectedDate != null) {
                Log.d("CHECK_TIME", "SelectedTimestamp = " + selectedTimestamp + " < " + nextTimestamp);
            }
            int selected = -1;

            if (selectedTimestamp.compareTo(nextTimestamp) < 0) {
                // Find first item of min hour
                for (int i = 0; i < hourItems.size(); i++) {
                    // The hour keys are compared exactly here, so only the row for the first
                    // allowed hour matches.
                    if (hourItems.get(i).key.equals(nextTimestamp)) {
                        selected = i;
                        break;
                    }
                }

                if (selected >= 0) {
                    scrollHoursTo(selected);
                }
            }

            // Passes for a later hour, or for the first allowed hour when the minute is at least
            // one past the current one. At 10:20, for example, minute 21 or later passes in the 10
            // o'clock hour.
            if ((selectedTimestamp.compareTo(nextTimestamp) >= 0) &&
                    (selectedTimestamp.compareTo(nextTimestamp) != 0 || (getSelectedMinuteValue() - ((ParkingUtils.INSTANCE.getMinute(getStartDate()) + 1) % 60) >= 0))) {
                if (selectedDate != null) {
                    Log.d("CHECK_TIME", "Minutes correct");
                }
            } else {
                // Example: at 10:58 the wheel moves to 59; at 10:59 the allowed hour is 11 and (59
                // + 1) % 60 puts the wheel on row 0.
                scrollMinutesTo((ParkingUtils.INSTANCE.getMinute(getStartDate()) + 1) % 60);
            }
        }
    }

    /**
     * The offset is the row index times ScrollViewExt's row height; smoothScrollTo animates the
     * move, and the scroll listener selects the row as it arrives.
     */
    protected void scrollHoursTo(int value) {
        int position = value * hoursScroller.getRowHeight();
        hoursScroller.smoothScrollTo(0, position);
    }

    protected void scrollMinutesTo(int value) {
        int position = value * minutesScroller.getRowHeight();
        minutesScroller.smoothScrollTo(0, position);
    }

    /**
     * Fills the hour wheel and selects the target hour. Sources are taken in this order: the
     * server reply's end time; on first load, the preset minute key; the selected start day plus
     * one minute; the last scrolled hour key; and finally the start plus one minute. The wheel's
     * scroll listener is attached at the end.
     */
    @SuppressLint("ClickableViewAccessibility")
    protected void createHourPickers() {
        String firstMinuteTimestamp = null;
        hourItems = buildHourItems();

        // Compute correct date position
        String hourTimestampToFind;

        // The reply's end time, shaped yyyy-MM-dd HH:mm:ss, loses its dashes, colons and spaces.
        // Its first ten digits plus "00" form the hour key.
        if (costoSostaResult != null) {
            hourTimestampToFind = costoSostaResult.getEndDateTime().replaceAll("[-: ]+", "").substring(0, 10) + "00";
        } else if (firstLoad && isPresetSelected()) {
            // The preset chosen by CreatePricesTask is kept here so it can be put back after
            // selectHour overwrites selectedTimestamp.
            firstMinuteTimestamp = selectedTimestamp;
            hourTimestamp = firstMinuteTimestamp;
            hourTimestampToFind = firstMinuteTimestamp;
        } else {
            if (selectedDate != null) {
                hourTimestampToFind = ParkingUtils.INSTANCE.formatHourKey(ParkingUtils.INSTANCE.addMinutes(selectedDate, 1));
            } else if (hourTimestamp != null) {
                hourTimestampToFind = hourTimestamp;
            } else {
                hourTimestampToFind = ParkingUtils.INSTANCE.formatHourKey(ParkingUtils.INSTANCE.addMinutes(getStartDate(), 1));
            }
        }

        Log.d("LOOKING_FOR_LAST_MINUTE", "HOUR TIMESTAMP TO FIND " + hourTimestampToFind);
        Log.d("LOOKING_FOR_LAST_MINUTE", "HOUR TIMESTAMP TO FIND " + firstMinuteTimestamp);

        // Update view
        int position = -1;
        // Rows are added in item order, so row index equals index in hourItems before the spacers
        // go in.
        for (int i = 0; i < hourItems.size(); i++) {
            // Create and add item to list
            TextView item = (TextView) layoutInflater.inflate(R.layout.timer_picker_element, hoursList, false);
            // Each row shows the hour-of-day label.
            item.setText(hourItems.get(i).label);
            hoursList.addView(item);

            // Compute hour position
            if (position == -1 && hourTimestampToFind != null && (hourTimestampToFind.substring(0, 10).compareTo(hourItems.get(i).key.substring(0, 10)) <= 0 || i == hourItems.size() - 1)) {
                // Only the yyyyMMddHH parts are compared, so a full minute key finds its hour row.
                // When none matches, the last row is used.
                position = i;
            }
        }

        // If the fragment is detached, the rows stay but no spacers, selection or listeners are
        // added.
        if (getActivity() == null) {
            return;
        }

        // Create top and bottom margins
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, hoursScroller.getHeight() / 2);

        // Spacer views of half the scroller's height go above and below the rows, so the first and
        // last rows can scroll to the middle.
        View topMargin = new View(getActivity().getApplicationContext());
        topMargin.setLayoutParams(layoutParams);
        hoursList.addView(topMargin, 0);

        View bottomMargin = new View(getActivity().getApplicationContext());
        bottomMargin.setLayoutParams(layoutParams);
        hoursList.addView(bottomMargin);

        // Select correct item
        if (position == -1) {
            // A position of -1 cannot occur with a non-empty list, but falls back to the first
            // row.
            selectHour(0);
            hoursSelected.setText(hourItems.get(0).label);
        } else {
            selectHour(position);
            hoursSelected.setText(hourItems.get(position).label);
        }

        // Like the minutes, the wheel turns to the selected row once the rows have their height.
        final int selectedIndex = Math.max(position, 0);
        // Scrolling waits for the next layout pass, because the row height is not known until the
        // new rows are measured.
        hoursScroller.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                hoursScroller.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                TimerControlsFragment.this.scrollHoursTo(selectedIndex);
            }
        });

        hoursScroller.setOnTouchListener(this::onHoursTouch);
        // A new listener is created on each rebuild. lastSelected starts at -10 so that the first
        // scroll callback always counts as a change.
        hoursScroller.setScrollViewListener(new ScrollViewExtListener() {
            private int selectedElement;
            private int lastSelected = -10;

            @Override
            public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy) {
                // Ignores scroll events while the list is empty, for example between
                // removeAllViews and the rebuild.
                if (((LinearLayout) hoursScroller.getChildAt(0)).getChildCount() == 0)
                    return;

                selectedElement = hoursScroller.getSelectedElement();

                if (selectedElement != lastSelected) {
                    selectHour(selectedElement);
                    hoursSelected.setText(hourItems.get(selectedElement).label);
                    // Remembered for later rebuilds of the hour wheel.
                    hourTimestamp = hourItems.get(selectedElement).key;

                    if (userTouching) {
                        hoursScroller.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    }

                    if (audioManager != null) {
                        audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
                    }
                    // The day label changes when the hour rolls past midnight.
                    updateTimeInfo();
                    lastSelected = selectedElement;

                    // For server-priced zones, a user drag makes the shown price stale, so it is
                    // cleared and a new one is requested when scrolling stops. Programmatic
                    // scrolls keep it. Local zones reprice at once from the table for the new key,
                    // and a key missing from the table leaves the previous amounts.
                    if (zone != null && zonePricesDefined) {
                        if (userTouching) {
                            clearPricing();
                        }
                    } else if (priceTable != null) {
                        if (priceTable.getPrice(getSelectedTimestamp()) != null) {
                            setTotalCost(priceTable.getPrice(getSelectedTimestamp()).floatValue());
                            setFeeValue(priceTable.getSurcharge(getSelectedTimestamp()).floatValue());
                        }
                    }
                }
            }

            // When the wheel comes to rest, a server-priced zone sends a new price request, and a
            // locally priced one gets its wheels corrected.
            @Override
            public void onScrollStopped(ScrollViewExt scrollView) {

                if (zone != null && zonePricesDefined) {
                    createPricesList(zonePositioning);
                } else {
                    checkTimePickers();
                }
            }
        });

        // Puts back the preset minute key that selectHour replaced with an hour key, so
        // createMinutePickers can read its minute.
        if (firstLoad) {
            if (firstMinuteTimestamp != null) {
                selectedTimestamp = firstMinuteTimestamp;
            }
        }
    }

    /**
     * Fills the minute wheel and selects the target minute. Sources are taken in this order: the
     * server reply's end minute; on first load, the preset minute; the selected start day plus one
     * minute; the last scrolled minute key; and finally now plus one minute.
     */
    @SuppressLint("ClickableViewAccessibility")
    protected void createMinutePickers() {
        minuteItems = buildMinuteItems();

        String minuteToFind = "";
        if (costoSostaResult != null) {
            // After stripping, the end time is yyyyMMddHHmmss, so characters 10 and 11 are the
            // minutes.
            minuteToFind = costoSostaResult.getEndDateTime().replaceAll("[-: ]+", "").substring(10, 12);
        } else if (firstLoad && isPresetSelected()) {
            minuteToFind = selectedTimestamp.substring(10, 12);
            minuteKey = minuteToFind;
        } else {
            if (selectedDate != null) {
                minuteToFind = String.format("%02d", ParkingUtils.INSTANCE.getMinute(ParkingUtils.INSTANCE.addMinutes(selectedDate, 1)));
            } else if (minuteKey != null) {
                minuteToFind = minuteKey;
            } else {
                minuteToFind = String.format("%02d", ParkingUtils.INSTANCE.getMinute(ParkingUtils.INSTANCE.addMinutes(ParkingUtils.INSTANCE.getNowWithOffset(), 1)));
            }
        }

        Log.d("LOOKING_FOR_LAST_MINUTE", "HOURS " + selectedTimestamp);
        Log.d("LOOKING_FOR_LAST_MINUTE", "MINUTE TO FIND " + minuteToFind);
        Log.d("LOOKING_FOR_LAST_MINUTE", "lastPicker = " + minuteKey);

        // Update view
        int position = -1;
        // Row index equals the index in minuteItems, which the scroll listener and scrollMinutesTo
        // rely on.
        for (int i = 0; i < minuteItems.size(); i++) {
            // Create and add item to list
            TextView item = (TextView) layoutInflater.inflate(R.layout.timer_picker_element, minutesList, false);
            item.setText(minuteItems.get(i).label);
            minutesList.addView(item);

            // Compute minute position
            if (position == -1 && (minuteToFind.compareTo(minuteItems.get(i).key) <= 0 || i == minuteItems.size() - 1)) {
                // Takes the first row whose key is at least the target, which lies in the first 00
                // to 59 cycle; the last row is the fallback.
                position = i;
            }
        }

        if (position == -1) {
            selectMinute(0);
            minutesSelected.setText(minuteItems.get(0).label);
        } else {
            Log.d("LOOKING_FOR_LAST_MINUTE", "SCROLL TO " + position);
            selectMinute(position);
            minutesSelected.setText(minuteItems.get(position).label);
        }

        // The scroll to this row runs after the next layout pass, when row heights are known.
        // Unlike the hour wheel, it is registered even when the fragment is detached.
        final int selectedIndex = position;
        minutesScroller.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                minutesScroller.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                TimerControlsFragment.this.scrollMinutesTo(selectedIndex);
            }
        });

        // Once detached, the minute wheel keeps its rows but gets no spacers or scroll listener.
        if (getActivity() == null) {
            return;
        }

        // Create top and bottom margins
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, minutesScroller.getHeight() / 2);

        // Half-height spacers, as on the hour wheel, let the first and last minute rows reach the
        // middle.
        View topMargin = new View(getActivity().getApplicationContext());
        topMargin.setLayoutParams(layoutParams);
        minutesList.addView(topMargin, 0);

        View bottomMargin = new View(getActivity().getApplicationContext());
        bottomMargin.setLayoutParams(layoutParams);
        minutesList.addView(bottomMargin);

        minutesScroller.setOnTouchListener(this::onMinutesTouch);
        minutesScroller.setScrollViewListener(new ScrollViewExtListener() {
            private int selectedElement;
            private int lastSelected = -10;

            @Override
            public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy) {
                if (((LinearLayout) minutesScroller.getChildAt(0)).getChildCount() == 0)
                    return;

                selectedElement = minutesScroller.getSelectedElement();

                if (selectedElement != lastSelected) {
                    selectMinute(selectedElement);
                    minutesSelected.setText(minuteItems.get(selectedElement).label);
                    // Remembered for later rebuilds of the minute wheel.
                    minuteKey = minuteItems.get(selectedElement).key;

                    if (userTouching) {
                        minutesScroller.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    }

                    if (audioManager != null) {
                        audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
                    }
                    updateTimeInfo();
                    lastSelected = selectedElement;

                    // Same rule as the hour wheel: a user drag clears server prices, and local
                    // zones look up the new key in the table.
                    if (zone != null && zonePricesDefined) {
                        if (userTouching) {
                            clearPricing();
                        }
                    } else if (priceTable != null) {
                        if (priceTable.getPrice(getSelectedTimestamp()) != null) {
                            setTotalCost(priceTable.getPrice(getSelectedTimestamp()).floatValue());
                            setFeeValue(priceTable.getSurcharge(getSelectedTimestamp()).floatValue());
                        }
                    }
                }
            }

            // Same handling as the hour wheel when scrolling stops.
            @Override
            public void onScrollStopped(ScrollViewExt scrollView) {
                if (zone != null && zonePricesDefined) {
                    createPricesList(zonePositioning);
                } else {
                    checkTimePickers();
                }
            }
        });
    }

    /**
     * Sets the hour label and replaces selectedTimestamp with the row's hour key. Any minute key
     * held there, such as the first-load preset, is lost until createHourPickers restores it.
     */
    protected void selectHour(int position) {
        if (hourItems.get(position) == null) {
            selectedHour = "";
            selectedTimestamp = "";
        } else {
            selectedHour = hourItems.get(position).label;
            selectedTimestamp = hourItems.get(position).key;
        }
    }

    /**
     * Only the minute label changes; selectedTimestamp keeps the hour key.
     */
    protected void selectMinute(int position) {
        if (minuteItems.get(position) == null) {
            selectedMinute = "";
        } else {
            selectedMinute = minuteItems.get(position).label;
        }
    }

    /**
     * Shows the selected day as a bold weekday, day number and month name in the device locale,
     * inside the timer_info_date text. It returns without change when there is no selected day or
     * the fragment is detached.
     */
    protected void updateTimeInfo() {
        String syncLabel;
        String day = getSelectedDay();
        Date syncDay = ParkingUtils.INSTANCE.parseDate(day);
        DateFormat df = new SimpleDateFormat("EEEE dd MMMM", Locale.getDefault());

        if (syncDay != null && getActivity() != null) {
            String dayText = "<b>" + df.format(syncDay) + "</b>";
            syncLabel = getActivity().getResources().getString(R.string.timer_info_date, dayText);
        } else {
            return;
        }

        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                setTimeInfoText(syncLabel);
            });
        }
    }

    /**
     * A guest, meaning no session user and no non-empty stored login token, can type the plate:
     * the field becomes focusable on touch. Anyone else gets the plate selection sheet. Returning
     * false lets the field handle the touch as usual.
     */
    private boolean onLicensePlateTouch(View v, MotionEvent event) {

        String SIGNEDIN_LOCAL = PrefsHelper.INSTANCE.read(requireContext(), "user_data", "LOGIN_TOKEN", null);
        if (SessionData.INSTANCE.get("SD_LoggedUser") == null && (SIGNEDIN_LOCAL == null || SIGNEDIN_LOCAL.length() <= 0)) {
            v.setFocusableInTouchMode(true);
        } else {
            openLicensePlateSelection();
        }
        return false;
    }

    protected void openLicensePlateSelection() {
        // Set before the sheet shows; onHidden clears it.
        licensePlateOpen = true;
        licensePlateFragment.show();
    }

    protected void closeLicensePlateSelection() {
        licensePlateFragment.hide();
    }

    /**
     * Reports whether the payment sheet is visible; false when there is no payment fragment.
     */
    boolean timePickerVisible() { return paymentFragment != null && paymentFragment.sheetVisible; }

    /**
     * Passes true to hidePaymentSheetIfAllowed; the sheet decides whether it may close.
     */
    void hideTimePicker() { paymentFragment.hidePaymentSheetIfAllowed(true); }

    /**
     * Waits 200 ms on the main thread before clearing focus.
     */
    private void postClearPlateFocus() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            clearPlateFocus();
        }, 200);
    }

    private void clearPlateFocus() {
        // The plate typed so far is saved as the last used plate before focus moves to focusThief.
        ParkingUtils.INSTANCE.setLastLicensePlate(requireContext(), licensePlateText.getText().toString());
        licensePlateText.clearFocus();
        focusThief.requestFocus();
    }

    /**
     * On Done, focus is cleared through the delayed main-thread post. Returning false lets the
     * default Done handling run, which hides the keyboard.
     */
    private boolean onPlateEditorAction(TextView v, int actionId, KeyEvent event) {
        Log.d(TAG, "onEditor ACTION ID = " + actionId + " e ACTION DONE = " + EditorInfo.IME_ACTION_DONE);
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            Log.d(TAG, "ACTION DONE - Clear focus thanks");
            // The new thread only posts the delayed runnable; the focus change itself runs on the
            // main looper.
            Runnable runnable = () -> {
                postClearPlateFocus();
            };
            new Thread(runnable).start();
        }

        return false;
    }

    private static void onPlateFocusChange(View v, boolean hasFocus) {

    }

    /**
     * The back key while editing saves the plate and drops focus at once.
     */
    private void onPlateBackEvent(EditTextBackEvent view, String text) {
        ParkingUtils.INSTANCE.setLastLicensePlate(requireContext(), licensePlateText.getText().toString());
        licensePlateText.clearFocus();
        focusThief.requestFocus();
    }

    /**
     * Does nothing unless readyToPay. A zone alert comes first until the session marks the zone as
     * reviewed. An empty plate then gets focus and the keyboard instead of a payment. Otherwise a
     * guest's plate is saved, the keyboard is hidden and the sheet opens.
     */
    private void onPayConfirm(View view) {
        if (readyToPay) {
            Log.d(TAG, "Alert utente is " + zone.getUserAlert());

            SessionData SD = SessionData.INSTANCE;
            // A missing reviewed flag counts as not reviewed. handleAlertUrl sets it and clicks
            // the button again.
            if (zone.getUserAlert() != null && (SD.get("SD_CurrentParkingZoneReviewed") == null || (Boolean) SD.get("SD_CurrentParkingZoneReviewed") == false)) {
                // The payment waits until the user acts on the alert.
                showZoneAlert(this.zone);
            } else {
                if (licensePlateText.getText().toString().length() == 0) {
                    // The field is made focusable only now, so the keyboard can open on an empty
                    // plate.
                    licensePlateText.setFocusableInTouchMode(true);
                    licensePlateText.setFocusable(true);
                    licensePlateText.requestFocus();

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(licensePlateText, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    // Guests, with no session user and no stored token, keep the plate on the
                    // device.
                    String SIGNEDIN_LOCAL = PrefsHelper.INSTANCE.read(requireContext(), "user_data", "LOGIN_TOKEN", null);
                    if (SessionData.INSTANCE.get("SD_LoggedUser") == null && SIGNEDIN_LOCAL == null) {
                        ParkingUtils.INSTANCE.setLastLicensePlate(requireContext(), licensePlateText.getText().toString());
                    }
                    hideKeyboard();
                    confirmPayment();
                }
            }
        }
    }

    /**
     * paymentStarted is set first, so a ticket that arrives for this sheet writes a stored record.
     * The summary and request parameters are built before the sheet opens, so it shows current
     * values.
     */
    public void confirmPayment() {
        paymentStarted = true;
        paymentFragment.paymentAction = paymentMode;

        updatePriceDetails();

        paymentFragment.showPaymentSheet();
    }

    /**
     * Reloads the payment methods only while a payment is in progress.
     */
    protected void refreshPayment() {
        if (paymentStarted) {
            paymentFragment.populatePaymentMethods();
        }
    }

    /**
     * Rebuilds the sheet's summary: a header with duration, charged time and zone; the price rows;
     * an optional fee row; the totals text; and finally the request parameters. It returns early
     * until the sheet's summary view exists.
     */
    private void updatePriceDetails() {
        Log.d("UPDATE_PRICE", "start update price");

        if (getActivity() == null)
            return;

        if (paymentFragment == null)
            return;

        if (paymentFragment.paymentSummary == null)
            return;

        Resources res = getActivity().getApplicationContext().getResources();

        // Old rows are removed so repeated calls do not stack rows.
        paymentFragment.paymentSummary.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        String summary, zoneLabel = "";
        ArrayList<PriceInterval> intervals = new ArrayList<>();
        int chargedMinutes = 0;
        // Minutes from the price start to the selected end, seconds dropped.
        int totalMinutes = countMinutes();
        String totalDuration = ParkingUtils.INSTANCE.formatDuration(getActivity().getApplicationContext(), totalMinutes);
        LinearLayout addHeader = (LinearLayout) inflater.inflate(R.layout.price_details_header, paymentFragment.paymentSummary, false);

        if (zone != null) {
            TextView zoneNotesView = (TextView) addHeader.findViewById(R.id.price_details_notice);

            zoneLabel = "<b>" + zone.getName() + " (" + zone.getCode() + ")</b>";
            if (zone.getNotice() != null) {
                zoneNotesView.setVisibility(View.VISIBLE);
                zoneNotesView.setText(zone.getNotice());
            } else {
                zoneNotesView.setVisibility(View.GONE);
            }

            // Server pricing takes charged minutes from the reply, and -1 when the reply has none.
            // Local pricing gets both the rows and the charged minutes from a PriceBreakdown over
            // the table.
            if (zonePricesDefined && costoSostaResult != null) {
                if (costoSostaResult.getChargedMinutes() != null)
                    chargedMinutes = costoSostaResult.getChargedMinutes();
                else
                    chargedMinutes = -1;
            } else if (priceTable != null) {
                // Create intervals
                PriceBreakdown priceIntervalBuilder = new PriceBreakdown(priceTable, totalMinutes);
                // Local rows come from the breakdown; server rows are added further down from the
                // reply.
                intervals = priceIntervalBuilder.getIntervals();

                chargedMinutes = priceIntervalBuilder.getChargedMinutes();
            }
        }

        String chargedMinutesText = "<b>" + ParkingUtils.INSTANCE.formatDuration(getActivity().getApplicationContext(), chargedMinutes) + "</b>";
        // The long form applies only when fewer minutes are charged than parked. Example: 90
        // minutes parked and 60 charged names both; -1 or 90 charged gives the short form.
        if (chargedMinutes != -1 && chargedMinutes < totalMinutes) {
            summary = res.getString(R.string.price_description, totalDuration, chargedMinutesText);
        } else {
            summary = res.getString(R.string.price_description_short, totalDuration);
        }

        // The zone name and code are appended on a new line.
        summary = summary + "<br/>" + res.getString(R.string.price_description_zone, zoneLabel);

        TextView descriptionView = (TextView) addHeader.findViewById(R.id.price_details_summary);
        descriptionView.setText(Html.fromHtml(summary));

        float totalStandardAmount;
        float totalParkingAmount;
        float totalUnpayedAmount;

        // Server-priced extension: the full bill is the new price and fee plus the amount paid
        // before, the parking amount is that earlier payment, and what is due now is the new price
        // and fee.
        if (this.paymentMode == ParkingMode.EXTEND_PARKING && zonePricesDefined) {
            // Total bill
            totalStandardAmount = price + feeAmount;
            // Stays zero when the current parking has no recorded amount.
            totalParkingAmount = 0;

            if (currentParking.amount != null) {
                totalStandardAmount += currentParking.amount;
                totalParkingAmount = currentParking.amount;
            }
            totalUnpayedAmount = price + feeAmount;
        } else {
            // Otherwise totalCost minus price is what the table charges but is not due now.
            // Example: a local extension with table cost 3.00 and 2.00 paid gives price 1.00,
            // parking amount 2.00, and 1.00 plus fee due.
            totalStandardAmount = totalCost + feeAmount;
            totalParkingAmount = totalCost - price;
            totalUnpayedAmount = price + feeAmount;
        }

        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        format.setCurrency(Currency.getInstance("EUR"));

        // A zero cost in a zone with a free-parking rule turns the sheet into a free-parking
        // confirmation.
        if (totalCost == 0 && zone.getFreeParkingRule() != null && !zone.getFreeParkingRule().isEmpty()) {
            summary = res.getString(R.string.confirm_free_parking);

            // Tells the sheet the parking is free.
            paymentFragment.freeParking = true;
            paymentFragment.setDescription(summary);

            summary = getResources().getString(R.string.price_label2) + ": <b>" + format.format(totalStandardAmount) + "</b>";
            paymentFragment.setTotalPrice(summary);
            paymentFragment.setSheetRatio(totalCost + feeAmount);
        } else {
            if (paymentMode == ParkingMode.NEW_PARKING) {
                // What is charged: the rounded price, not totalCost (1.525 is charged 1.53).
                paymentFragment.setTotalPrice(getResources().getString(R.string.price_label2) + ": <b>" + format.format(totalUnpayedAmount) + "</b>");
                // The same cost plus fee total is passed as the sheet ratio.
                paymentFragment.setSheetRatio(totalCost + feeAmount);

                // New parking: the note shows the plate and the amount due.
                summary = res.getString(R.string.parking_note_simple, "<b>" + licensePlate + "</b><br />", " <b>" + format.format(totalUnpayedAmount) + "</b>");
            } else if (paymentMode == ParkingMode.EXTEND_PARKING) {
                // Extension: the note lists the amount due, the amount already paid and the full
                // bill.
                summary = getResources().getString(R.string.price_label2) + ": <b>" + format.format(totalUnpayedAmount) + "</b>";
                paymentFragment.setTotalPrice(summary);
                // Extensions pass the amount due now, not the full cost.
                paymentFragment.setSheetRatio(price + feeAmount);

                summary = res.getString(
                        R.string.parking_note,
                        "<b>" + licensePlate + "</b><br />",
                        " <b>" + format.format(totalUnpayedAmount) + "</b>",
                        " <b>" + format.format(totalParkingAmount) + "</b>",
                        " <b>" + format.format(totalStandardAmount) + "</b>"
                );
            } else {
                // Any other mode gets an empty description.
                summary = "";
            }

            paymentFragment.freeParking = false;
            // Converting the Spanned back to a String keeps the text and drops the bold markup.
            paymentFragment.setDescription(String.valueOf(Html.fromHtml(summary)));
        }

        // Server intervals are listed only once a server reply is available.
        if (zonePricesDefined && costoSostaResult != null && costoSostaResult.getIntervals() != null && costoSostaResult.getIntervals().size() > 0) {
            // Each key holds two times, "yyyy-MM-dd HH:mm:ss | yyyy-MM-dd HH:mm:ss", possibly with
            // text around them. Its value is the interval's price as a string.
            for (String key : costoSostaResult.getIntervals().keySet()) {
                String ts = key;

                // Keys that do not match this pattern are skipped.
                Pattern pattern = Pattern.compile(".*([0-9]{4})-([0-9]{2})-([0-9]{2}) ([0-9]{2}):([0-9]{2}):([0-9]{2}) \\| ([0-9]{4})-([0-9]{2})-([0-9]{2}) ([0-9]{2}):([0-9]{2}):([0-9]{2}).*");
                Matcher matcher = pattern.matcher(ts);

                if (matcher.matches()) {
                    // Start and end become yyyyMMddHHmm minute keys; the seconds are dropped.
                    String parsedTs = matcher.group(1) + matcher.group(2) + matcher.group(3) + matcher.group(4) + matcher.group(5);
                    String parsedTs2 = matcher.group(7) + matcher.group(8) + matcher.group(9) + matcher.group(10) + matcher.group(11);

                    // The price string is parsed as a float and shown as euros; the minute counts
                    // are left at zero.
                    intervals.add(new PriceInterval(0, 0, parsedTs, parsedTs2, format.format((double) Float.parseFloat((String) costoSostaResult.getIntervals().get(ts)))));
                }
            }
        }

        // The header goes in first, then one row per interval in list order.
        paymentFragment.paymentSummary.addView(addHeader);

        for (int i = 0; i < intervals.size(); i++) {
            PriceInterval interval = intervals.get(i);

            LinearLayout element = (LinearLayout) inflater.inflate(R.layout.price_details_element, paymentFragment.paymentSummary, false);

            TextView row = (TextView) element.findViewById(R.id.price_details_text);
            TextView minutePrice = (TextView) element.findViewById(R.id.price_details_minute_price);
            // The row text describes the interval from its start and end minute keys.
            String rowText = ParkingUtils.INSTANCE.buildPriceIntervalPlain(requireContext(), ParkingUtils.INSTANCE.parseMinuteTimestamp(interval.start), ParkingUtils.INSTANCE.parseMinuteTimestamp(interval.end));
            Log.d("INTERVALS_COUNTER", "Aggiunge riga = " + rowText + ", minuti =  " + interval.minutes + " e prezzo = " + interval.price);

            row.setText(Html.fromHtml(rowText));
            minutePrice.setText(String.valueOf(interval.price));

            paymentFragment.paymentSummary.addView(element);
        }

        // A fee row is shown only for a positive fee, in euros with two decimals in the default
        // locale.
        if (feeAmount > 0) {
            LinearLayout element = (LinearLayout) inflater.inflate(R.layout.price_details_element, paymentFragment.paymentSummary, false);

            TextView row = (TextView) element.findViewById(R.id.price_details_text);
            TextView minutePrice = (TextView) element.findViewById(R.id.price_details_minute_price);
            row.setText(getString(R.string.fee_label2));
            minutePrice.setText("\u20ac" + String.format("%.2f", feeAmount));

            paymentFragment.paymentSummary.addView(element);
        }

        // Filled last, so the parameters sent match what the summary shows.
        fillPaymentParams();
    }

    @Override
    public void onSubscriptionPurchased(Subscription dto) {

    }

    /**
     * Builds the parameters for the payment request, with times in yyyy-MM-dd HH:mm:ss, seconds
     * cut, and amounts in English number format. Extensions send the parking id, the new end and
     * its auth code; new parkings send start, end, city, client and plate. When zone is null,
     * parameters set earlier stay in place.
     */
    private void fillPaymentParams() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        if (zone != null) {
            // Trim start date
            Date parkStart = ParkingUtils.INSTANCE.truncateSeconds(getStartDate());
            // Seconds are cut from the end as well, so both times fall on whole minutes.
            Date parkEnd = ParkingUtils.INSTANCE.truncateSeconds(getEndDate());

            HashMap<String, String> params = new HashMap<>();
            params.put("id_tariffa", String.format("%1$d", zone.getTariffId()));
            params.put("costo", ParkingUtils.INSTANCE.formatPriceEnglish(price));
            params.put("fee", ParkingUtils.INSTANCE.formatPriceEnglish(feeAmount));

            // Extension or new parking
            if (paymentMode == ParkingMode.EXTEND_PARKING) {
                // The extension is identified by the current parking's id and receipt code.
                params.put("id_sosta", String.valueOf(currentParking.sessionId));
                params.put("dataora_fine_sosta", df.format(parkEnd));
                params.put("auth_code", currentParking.receiptCode);
            } else {
                // A new parking sends both ends of the interval along with its city, client and
                // plate.
                params.put("dataora_inizio_sosta", df.format(parkStart));
                params.put("dataora_fine_sosta", df.format(parkEnd));
                params.put("id_comune", String.valueOf(SessionData.INSTANCE.get("SD_CurrentComuneId")));
                params.put("id_cliente", String.format("%1$d", zone.getClientId()));
                params.put("targa", licensePlate);
            }

            paymentFragment.paymentParams = params;
        }
    }

    /**
     * Also puts the parking's plate in the field, so the view must exist when this is called.
     */
    public void setCurrentParking(Parking currentParking) {
        this.currentParking = currentParking;
        licensePlateText.setText(currentParking.plateNumber);

        Log.i(TAG, "setParking ... ");
    }

    /**
     * The parameter is the positioning flag, kept in zonePositioning. With a zone, the loader is
     * shown and the price is requested from the server or built locally. Without a zone, prices
     * are reset and the compact layout is shown.
     */
    public void createPricesList(Boolean price) {
        Log.d(TAG, "createPricesList");
        zonePositioning = price;

        if (zone != null) {
            Log.d(TAG, "createPricesList ZONE IS NOT NULL");
            if (getActivity() != null) {
                // The loader stays up until onCostoSostaResult or CreatePricesTask hides it, or a
                // failed getCostoSosta does.
                getActivity().runOnUiThread(this::showLoaderView);
            }

            // A missing server-pricing flag counts as false.
            if (zone.getServerPricing() != null && zone.getServerPricing() == true) {
                zonePricesDefined = true;
            } else {
                zonePricesDefined = false;
            }

            if (zonePricesDefined) {
                // Trim start date
                Date requestStartDate = ParkingUtils.INSTANCE.truncateSeconds(getStartDate());
                // New parkings send the selected end with seconds cut. Extensions send it
                // unchanged, or start plus one minute when nothing is selected.
                Date requestEndDate;

                if (paymentMode == ParkingMode.NEW_PARKING) {
                    requestEndDate = ParkingUtils.INSTANCE.truncateSeconds(getEndDate());
                } else if (getEndDate() != null) {
                    requestEndDate = getEndDate();
                } else {
                    // At least 1 minute
                    requestEndDate = ParkingUtils.INSTANCE.addMinutes(getStartDate(), 1);
                }

                // The current plate is saved as the last used plate on every server price request.
                ParkingUtils.INSTANCE.setLastLicensePlate(requireContext(), licensePlate);
                // Build parameters and request the price
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

                // A null zone never reaches this point; this inner check repeats the outer one.
                if (zone != null) {
                    final HashMap<String, String> params = new HashMap<String, String>();
                    params.put("dataora_inizio_sosta", df.format(requestStartDate));
                    params.put("dataora_fine_sosta", df.format(requestEndDate));
                    params.put("id_tariffa", String.valueOf(zone.getTariffId()));
                    params.put("id_comune", String.valueOf(SessionData.INSTANCE.get("SD_CurrentComuneId")));

                    if (paymentMode == ParkingMode.EXTEND_PARKING) {
                        // Extensions name the parking being extended, so the price can take it
                        // into account.
                        params.put("id_sosta", String.valueOf(currentParking.sessionId));
                    }

                    // The reply arrives asynchronously through the LiveData observed in
                    // onViewCreated.
                    viewModel.request("getCostoSosta", GetCostoSosta.class, ResponseType.JSON, params, HTTPMethod.POST, "parkappy", false, null, null);
                }
            } else {
                // The table is built off the main thread; the array contents are ignored by
                // doInBackground.
                new CreatePricesTask(zone).execute(new Void[] {null, null, null});
            }
        } else {
            Log.d(TAG, "createPricesList ZONE IS NULL");
            // Without a zone there is no server pricing, so later callers see local mode.
            zonePricesDefined = false;
            resetPrices();

            if (getActivity() != null) {
                getActivity().runOnUiThread(this::showCompactLayout);
            }
        }
    }

    /**
     * Only ApiResponse payloads are handled. A success is acted on only for getCostoSosta;
     * failures of purchaseParkingTicket, extendParkingTicket and getCostoSosta show an alert.
     */
    private void onCostoSostaResult(ApiResult response) {
        // Payloads of any other type are ignored, and so are successful replies to other actions.
        if (response.getData() instanceof ApiResponse) {
            if (response.getData() != null && ((ApiResponse) response.getData()).getStatus().equalsIgnoreCase("ok")) {
                if (response.getAction() != null && response.getAction().equals("getCostoSosta")) {
                    hideLoader();

                    GetCostoSosta result = (GetCostoSosta) response.getData();
                    // Keeping the reply makes the pickers rebuilt below land on its end time, and
                    // lets updatePriceDetails list its intervals.
                    costoSostaResult = result.getResult();
                    setTotalCost(costoSostaResult.getCost());

                    // A fee in the reply also switches to the layout with the fee row; without one
                    // the fee and layout stay as they were.
                    if (costoSostaResult.getFee() != null) {
                        setFeeValue(costoSostaResult.getFee());
                        useExpandedLayout();
                    }

                    setShowPrice(true);
                    updatePriceState();
                    // Rebuilding the wheels moves them to the reply's end time.
                    resetTimePickers();
                    updatePriceDetails();
                }
            } else {
                Log.e(TAG, "Status not ok");

                // Failures of other actions are only logged.
                if (response.getAction() != null && (response.getAction().equals("purchaseParkingTicket") || response.getAction().equals("extendParkingTicket") || response.getAction().equals("getCostoSosta"))) {
                    Log.e(TAG, "Error during parking start");
                    String message = null;

                    // A failed price request removes the loader; a failed purchase or extension
                    // dismisses its open dialog.
                    if (response.getAction().equals("getCostoSosta")) {
                        hideLoader();
                    } else {
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                            alertDialog = null;
                        }
                    }

                    // Message priority: the server's message, then the transport error, then a
                    // generic text.
                    if (response.getData() != null && ((ApiResponse) response.getData()).getMessage() != null) {
                        message = ((ApiResponse) response.getData()).getMessage();
                    } else if (response.getError() != null) {
                        message = response.getError().toString();
                    } else {
                        message = getString(R.string.error_generic);
                    }

                    // Unlocks prices so the next refresh can rebuild them.
                    pricesLocked = false;

                    if (getActivity() != null) {
                        Log.e(TAG, "Error during parking start");
                        ((MainActivity) getActivity()).showAlertDialog(getActivity().getResources().getString(R.string.error_generic), message, true,
                                getActivity().getResources().getString(R.string.cancel_label),
                                null, null, null, null, null);

                        if (response.getAction().equals("purchaseParkingTicket") || response.getAction().equals("extendParkingTicket")) {
                            Bundle eventDetails = new Bundle();
                            // City and fare for the error event come from the failed request's own
                            // parameters.
                            eventDetails.putString("city", (String) response.getParams().get("id_comune"));
                            eventDetails.putString("fare", (String) response.getParams().get("id_tariffa"));
                            eventDetails.putString("error", message);

                            String action = null;
                            if (response.getAction().equals("purchaseParkingTicket")) {
                                // Only purchases log the positioning method, taken from the last
                                // createPricesList flag.
                                eventDetails.putString("positioning_method", zonePositioning ? "zones" : "map");
                                action = "add_parking_error";
                            } else if (response.getAction().equals("extendParkingTicket")) {
                                action = "extend_parking_error";
                            }

                            if (action != null) {
                                ((ParkAppBaseActivity) getActivity()).logEvent(action, eventDetails);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For a locally priced extension the fee already paid is subtracted, with a floor of zero; for
     * example, 0.50 in the table with 0.30 paid leaves 0.20. The amount is formatted with two
     * decimals in the default locale behind a euro sign and written on the UI thread.
     */
    protected void setFeeValue(Float fee) {
        if (paymentMode == ParkingMode.EXTEND_PARKING && !zonePricesDefined) {
            Log.d(TAG, "setFeeValue remove lastPayedFee = " + lastPayedFee);
            fee -= lastPayedFee;

            if (fee < 0)
                fee = 0F;
        }
        feeAmount = fee;

        final String encoded = String.format("%.2f", fee);
        Log.d(TAG, "setFeeValue encoded = " + encoded);
        String feeText;
        if (!encoded.equals("")) {
            feeText = "\u20ac" + encoded;
        } else {
            feeText = "\u20ac" + String.format("%.2f", 0F);
        }

        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                setFeeText(feeText);
            });
        }
    }

    /**
     * Drops every amount and the server reply, so pickers rebuilt afterwards fall back to the last
     * scrolled keys. The price labels show "-" until a new price arrives.
     */
    protected void clearPricing() {
        totalCost = 0;
        price = 0;
        feeAmount = 0;
        costoSostaResult = null;
        setPayable(false);

        if (getActivity() != null) {
            getActivity().runOnUiThread(this::clearPriceLabels);
        }
    }

    private void clearPriceLabels() {
        priceValue.setText("-");
        feeValue.setText("-");
    }

    /**
     * setTotalCost(0) also recomputes readyToPay, which turns off payment unless a zero price is
     * allowed by the free-parking rule.
     */
    protected void resetPrices() {
        priceTable = null;
        setTotalCost(0F);
        setFeeValue(0F);
    }

    /**
     * Rebuilds both wheels from scratch. The old scroll listeners are detached first, so removing
     * rows does not trigger selection or pricing. updatingPickers blocks checkTimePickers until
     * the new wheels exist. The create methods attach fresh listeners.
     */
    public void resetTimePickers() {
        // Remove listeners
        updatingPickers = true;
        hoursScroller.setScrollViewListener(null);
        minutesScroller.setScrollViewListener(null);

        Log.d(TAG, "ResetTimePickers");
        // Reset
        if (hoursList.getChildCount() > 0) {
            // The spacer views are removed with the rows and added again by the create methods.
            hoursList.removeAllViews();
        }
        hoursSelected.setText("");

        if (minutesList.getChildCount() > 0) {
            minutesList.removeAllViews();
        }
        minutesSelected.setText("");

        // Hours before minutes, for the same reason as in onCreateView.
        createHourPickers();
        createMinutePickers();

        updatingPickers = false;
    }

    /**
     * Reads the stored parkings (an empty list when none), builds a record from the ticket and the
     * current plate and zone, puts it first and saves the list. The ticket id and payment method
     * id must parse as integers.
     */
    protected Parking createParkingRecord(@NonNull ParkingTicket ticket) {
        if (ticket.getPaymentMethodId() == null) {
            Log.d(TAG, "createParking.. paymentMethodId IS NULL");
        }

        ArrayList<Parking> parkings = ParkingUtils.INSTANCE.readParkings(requireContext());
        if (parkings == null) {
            parkings = new ArrayList<>();
        }

        Parking delta = new Parking();
        delta.sessionId = Integer.parseInt(ticket.getId());
        delta.startDate = ParkingUtils.INSTANCE.parseDateTime(ticket.getStartDate());
        delta.endDate = ParkingUtils.INSTANCE.parseDateTime(ticket.getEndDate());
        delta.plateNumber = licensePlate;
        delta.paymentId = ticket.getFareId();
        delta.receiptCode = ticket.getAuthCode();
        // The amount goes through English price formatting and is parsed back as a float.
        delta.amount = Float.valueOf(ParkingUtils.INSTANCE.formatPriceEnglish(ticket.getPrice().floatValue()));

        // Populate fee amount that can be null
        if (ticket.getFee() != null) {
            // The ticket's fee is stored in the record's price field.
            delta.price = ticket.getFee().floatValue();
        } else {
            delta.price = 0F;
        }

        delta.setZone(zone);
        delta.selectedMinutes = Integer.parseInt(ticket.getPaymentMethodId());

        // Set the default value of notification rate
        delta.minutes = 0;
        // The early reminder is set only when enough time is left. Example: with 15 default
        // minutes, a parking with 40 minutes left gets 15; one with 10 minutes left gets 0.
        if (ParkingUtils.INSTANCE.minutesBetween(ParkingUtils.INSTANCE.getNowWithOffset(), delta.endDate) >= ParkingUtils.INSTANCE.getDefaultNotifyMinutes(requireContext())) {
            delta.minutes = ParkingUtils.INSTANCE.getDefaultNotifyMinutes(requireContext());
        }

        // The newest parking goes first in the stored list.
        parkings.add(0, delta);

        ParkingUtils.INSTANCE.saveParkings(requireContext(), parkings);

        return delta;
    }

    /**
     * Replaces, in place, the record whose id matches the ticket and returns it, or null when none
     * matches. The list is saved only when a record matched.
     */
    protected Parking extendParkingRecord(ParkingTicket ticket) {
        // Reset to null after each non-matching record, so it is non-null after the loop only for
        // the match.
        Parking delta = null;

        ArrayList<Parking> parkings = ParkingUtils.INSTANCE.readParkings(requireContext());
        Log.d(TAG, "extendParking, parkings are = " + parkings.size());

        for (int i = 0; i < parkings.size(); i++) {
            Log.d(TAG, "extendParking, index = " + i);

            delta = (Parking) parkings.get(i);
            // Stored records are matched on sessionId against the ticket id parsed as an integer.
            if (delta.sessionId == Integer.parseInt(ticket.getId())) {
                delta.endDate = ParkingUtils.INSTANCE.parseDateTime(ticket.getEndDate());
                delta.receiptCode = ticket.getAuthCode();
                delta.amount = ticket.getPrice().floatValue();

                if (ticket.getFee() != null) {
                    delta.price = ticket.getFee().floatValue();
                } else {
                    // A null fee here makes CreatePricesTask compute the paid fee from the table
                    // on the next extension.
                    delta.price = null;
                }

                // Update record
                parkings.remove(i);
                // The updated record goes back at its old position, so list order is kept.
                parkings.add(i, delta);

                Log.d(TAG, "extendParking, found added at position " + i);
                break;
            }
            delta = null;
        }

        if (delta != null) {
            ParkingUtils.INSTANCE.saveParkings(requireContext(), parkings);
        }

        return delta;
    }

    public void setFragmentContainer(Fragment fragmentContainer) {
        // Only stored; a null value is logged as an error.
        this.fragmentContainer = fragmentContainer;

        if (fragmentContainer != null) {
            Log.d(TAG, "SET FRAGMENT CONTAINER ");
        } else {
            Log.e(TAG, "SET FRAGMENT CONTAINER IS NULL");
        }
    }

    /**
     * Whole minutes from the price start (now with offset when unset) to the selected end, seconds
     * cut; 0 when either date is missing.
     */
    public int countMinutes() {
        int result = 0;
        Date startTrim = ParkingUtils.INSTANCE.truncateSeconds(getEndDate());
        Date endTrim = ParkingUtils.INSTANCE.truncateSeconds(getPriceStartDate());

        Log.d(TAG, "COUNT MINUTES FROM " + endTrim + " TO " + startTrim);
        if (endTrim != null && startTrim != null) {
            result = ParkingUtils.INSTANCE.minutesBetween(endTrim, startTrim);
        }

        return result;
    }

    public Date getPriceStartDate() {
        if (priceStartDate == null) {
            Log.d(TAG, "getPriceStartDate #1 = " + ParkingUtils.INSTANCE.getNowWithOffset());
            return ParkingUtils.INSTANCE.getNowWithOffset();
        }

        Log.d(TAG, "getPriceStartDate #2 = " + priceStartDate);
        return priceStartDate;
    }

    /**
     * Integer division happens before rounding, so partial days are dropped before one day is
     * added. Example: 2000 minutes gives 2000 / 1440 = 1, so 2 days; 4320 minutes gives 4.
     */
    protected int countDays(Date start, Date end) {
        int endTimestamp = ParkingUtils.INSTANCE.minutesBetween(start, end);
        int days = 1 + Math.round(endTimestamp / 1440);

        return days;
    }

    /**
     * Shows the zone's alert with a cancel button. The first action key, in the order the actions
     * map iterates, is the positive button and the second the neutral one, each opening its URL.
     * One action gives one extra button and two give two; with more than two, no dialog is shown.
     * No actions gives a configuration error dialog.
     */
    protected void showZoneAlert(Zona zone) {
        String message = zone.getUserAlert().getMessage();
        String negativeLabel = getActivity().getResources().getString(R.string.cancel_label);
        BaseActivity activity = (MainActivity) getActivity();

        String positiveAction = "";
        String positiveUrl = "";
        String neutralAction = "";
        String neutralUrl = "";

        // The message comes from the alert; the button labels are the action map's keys and the
        // URLs its values.
        if (zone.getUserAlert().getActions() != null && zone.getUserAlert().getActions().size() != 0) {
            if (zone.getUserAlert().getActions() != null) {
                int counter = 0;
                for (String key : zone.getUserAlert().getActions().keySet()) {
                    String value = (String) zone.getUserAlert().getActions().get(key);

                    if (counter == 0) {
                        Log.i(TAG, "POSITIVE key = " + key + " action = " + value);
                        positiveAction = key;
                        positiveUrl = value;
                    }

                    if (counter == 1) {
                        Log.i(TAG, "NEUTRAL key = " + key + " action = " + value);
                        neutralAction = key;
                        neutralUrl = value;
                    }

                    counter++;
                }
            }

            // Final copies let the lambdas capture the URLs.
            final String finalPositiveUrl = positiveUrl;
            final String finalNeutralUrl = neutralUrl;
            if (zone.getUserAlert().getActions().size() == 1) {
                activity.showAlertDialog(null, message, true,
                        negativeLabel,
                        null, positiveAction, () -> this.onAlertSingleAction(finalPositiveUrl), null, null);
            } else if (zone.getUserAlert().getActions().size() == 2) {
                activity.showAlertDialog(null, message, true,
                        negativeLabel,
                        null, positiveAction, () -> this.onAlertPositiveAction(finalPositiveUrl), neutralAction, () -> this.onAlertNeutralAction(finalNeutralUrl));
            }
        } else {
            activity.showAlertDialog(null, "Error zone configuration", true,
                    negativeLabel,
                    null, null, null, null, null);
        }
    }

    /**
     * Returns null as the Kotlin Unit the dialog callback expects. A null URL does nothing;
     * otherwise it is handled on the UI thread.
     */
    private Unit onAlertSingleAction(String url) {
        if (url != null) {
            getActivity().runOnUiThread(() -> {
                this.handleAlertSingle(url);
            });
        }

        return null;
    }

    /**
     * Runs the positive button's URL on the UI thread; the null return satisfies the Kotlin Unit
     * callback type.
     */
    private Unit onAlertPositiveAction(String url) {
        getActivity().runOnUiThread(() -> {
            this.handleAlertPositive(url);
        });

        return null;
    }

    /**
     * Same as the positive handler, for the neutral button's URL.
     */
    private Unit onAlertNeutralAction(String url) {
        getActivity().runOnUiThread(() -> {
            this.handleAlertNeutral(url);
        });

        return null;
    }

    /**
     * Registers this fragment as the sheet's listener, so onPlateSelected, onShown and onHidden
     * arrive here.
     */
    protected void setLicensePlateFragment(LicensePlateSelectionFragment licensePlateFragment) {
        this.licensePlateFragment = licensePlateFragment;
        licensePlateFragment.listener = this;
    }

    private void handleAlertPositive(String positiveUrl) {
        handleAlertUrl(positiveUrl);
    }

    private void handleAlertNeutral(String neutralUrl) {
        handleAlertUrl(neutralUrl);
    }

    private void handleAlertSingle(String singleUrl) {
        handleAlertUrl(singleUrl);
    }

    /**
     * A URL starting with "http" opens in the app's web view. A "parkappy:" link with the action
     * review-parking marks the zone as reviewed in the session and clicks pay again, which now
     * skips the alert. Other actions do nothing.
     */
    protected void handleAlertUrl(String url) {
        if (url.indexOf("http") == 0) {
            ((MainActivity) getActivity()).openWebViewDetails(url);
        } else if (url.indexOf("parkappy:") == 0) {
            String action = url.replace("parkappy://", "");

            if (action.equals("review-parking")) {
                SessionData SD = SessionData.INSTANCE;
                SD.set("SD_CurrentParkingZoneReviewed", Boolean.valueOf(true), false);
                payConfirmButton.performClick();
            }
        }
    }

    /**
     * Shrinks the price text and shows the fee row next to it; setCompactLayout undoes this.
     */
    protected void useExpandedLayout() {
        priceLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        priceValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) priceLabel.getLayoutParams();
        layoutParams.setMargins(0, 0, 3, 0);
        priceLabel.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) priceValue.getLayoutParams();
        layoutParams.setMargins(0, 0, 3, 0);
        priceValue.setLayoutParams(layoutParams);

        feeLabel.setVisibility(View.VISIBLE);
        feeValue.setVisibility(View.VISIBLE);
    }

    /**
     * Larger price text and no fee row, for zones without fees or without a zone.
     */
    protected void setCompactLayout() {
        priceLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        priceValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        android.widget.RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) priceLabel.getLayoutParams();
        layoutParams.setMargins(0, 3, 3, 0);
        priceLabel.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) priceValue.getLayoutParams();
        layoutParams.setMargins(0, 3, 3, 0);
        priceValue.setLayoutParams(layoutParams);

        feeLabel.setVisibility(View.GONE);
        feeValue.setVisibility(View.GONE);
    }

    public void makeLoaderVisible() {
        loaderLayer.setVisibility(View.VISIBLE);
    }

    protected void hideLoader() {
        loaderLayer.setVisibility(View.GONE);
    }

    /**
     * Used as a method reference for runOnUiThread in createPricesList.
     */
    private void showLoaderView() {
        makeLoaderVisible();
    }

    /**
     * Used as a method reference for runOnUiThread when there is no zone.
     */
    private void showCompactLayout() {
        setCompactLayout();
    }

    /**
     * Closes the keyboard for whatever view has focus, if any has a window token.
     */
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && getActivity() != null && getActivity().getCurrentFocus() != null &&
                getActivity().getCurrentFocus().getWindowToken() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * The start day used by getStartDate, and so by the hour wheel, the price requests and the
     * wheel corrections.
     */
    public void setSelectedDate(Date date) {
        Log.d(TAG, "SET START DATE = " + date);
        this.selectedDate = date;
    }

    /**
     * Syncs the plate field, colour swatch and label. With a stored login token and stored plate
     * info, a logged-in user gets the plate whose id matches the stored one, or a cleared field
     * when none matches; without a session user the stored colour and description are drawn.
     * Otherwise a logged-in user's typed plate is matched by number, ignoring case, and its info
     * is saved.
     */
    void refreshLicensePlate() {
        HashMap<String, String> lastPlate = ParkingUtils.INSTANCE.getLastLicensePlateInfo(requireContext());
        String SIGNEDIN_LOCAL = PrefsHelper.INSTANCE.read(requireContext(), "user_data", "LOGIN_TOKEN", null);

        if (SIGNEDIN_LOCAL != null && SIGNEDIN_LOCAL.length() > 0 && lastPlate != null) {
            SessionData SD = SessionData.INSTANCE;
            if (SD.get("SD_LoggedUser") != null) {
                List plates = (List) SD.get("SD_UserLicensePlateNumbers");
                boolean found = false;

                // Restore the last used plate from the user's plates
                if (plates != null && plates.size() > 0) {
                    // Finds the session plate with the stored plate id; only the first match is
                    // used.
                    for (int i = 0; i < plates.size(); i++) {
                        Targa plate = (Targa) plates.get(i);
                        if (String.valueOf(plate.getId()).equals(lastPlate.get("id"))) {
                            licensePlateText.setText(plate.getNumber());
                            licensePlateText.clearFocus();
                            focusThief.requestFocus();

                            String color = plate.getColor();
                            String description = plate.getDescription();
                            if (color != null) {
                                // Prefixing "FF" makes the hex colour fully opaque ARGB; for
                                // example "00FF00" becomes 0xFF00FF00. The long parse and int cast
                                // keep values above Integer.MAX_VALUE.
                                int colorValue = (int) Long.parseLong("FF" + color, 16);
                                Drawable background = plateColorView.getBackground();
                                if (background instanceof ShapeDrawable) {
                                    ((ShapeDrawable) background).getPaint().setColor(colorValue);
                                } else if (background instanceof GradientDrawable) {
                                    // Only gradient backgrounds can take a border, so white plates
                                    // get one only in this case.
                                    GradientDrawable gradient = (GradientDrawable) background;
                                    gradient.setColor(colorValue);
                                    // White plates get a border
                                    if (color.toUpperCase().equals("FFFFFF")) {
                                        gradient.setStroke(2, Color.DKGRAY);
                                    } else {
                                        gradient.setStroke(0, 0);
                                    }
                                } else if (background instanceof ColorDrawable) {
                                    ((ColorDrawable) background).setColor(colorValue);
                                }
                                // Re-setting the background makes the view show the recoloured
                                // drawable.
                                plateColorView.setBackground(background);
                                plateColorView.setVisibility(View.VISIBLE);
                                licensePlateText.setHint(null);
                            } else {
                                if (getActivity() != null && getActivity().getResources() != null) {
                                    licensePlateText.setHint(getActivity().getResources().getString(R.string.insert_license_plate));
                                } else {
                                    licensePlateText.setHint("");
                                }
                                plateColorView.setVisibility(View.GONE);
                            }

                            if (description != null) {
                                licensePlateLabel.setText(description);
                            } else if (getActivity() != null && getActivity().getResources() != null) {
                                licensePlateLabel.setText(getActivity().getResources().getString(R.string.license_plate_label));
                            }

                            // Saves the number and the id, colour and description of the matched
                            // plate, so the next refresh finds the same plate.
                            ParkingUtils.INSTANCE.setLastLicensePlate(requireContext(), plate.getNumber());
                            HashMap<String, String> plateData = new HashMap<>();
                            plateData.put("id_targa", String.valueOf(plate.getId()));
                            if (plate.getColor() != null) {
                                plateData.put("colore", plate.getColor());
                            }
                            if (plate.getDescription() != null) {
                                plateData.put("descrizione", plate.getDescription());
                            }
                            ParkingUtils.INSTANCE.saveLicensePlateInfo(requireContext(), plateData);
                            found = true;
                            break;
                        }
                    }
                }

                // A stored plate missing from the user's list is forgotten on the device and on
                // screen.
                if (!found) {
                    ParkingUtils.INSTANCE.clearLastLicensePlate(requireContext());
                    ParkingUtils.INSTANCE.clearLastLicensePlateInfo(requireContext());
                    licensePlateText.setText("");
                    licensePlateText.clearFocus();
                    focusThief.requestFocus();
                    licensePlateText.setHint(getActivity().getResources().getString(R.string.insert_license_plate));
                    plateColorView.setVisibility(View.GONE);
                    licensePlateLabel.setText(getActivity().getResources().getString(R.string.license_plate_label));
                }
            } else {
                // No session user yet, so the colour and description come only from the stored
                // plate info.
                String color = lastPlate.get("color");
                String description = lastPlate.get("description");
                if (color != null) {
                    int colorValue = (int) Long.parseLong("FF" + color, 16);
                    Drawable background = plateColorView.getBackground();
                    if (background instanceof ShapeDrawable) {
                        ((ShapeDrawable) background).getPaint().setColor(colorValue);
                    } else if (background instanceof GradientDrawable) {
                        GradientDrawable gradient = (GradientDrawable) background;
                        gradient.setColor(colorValue);
                        if (color.toUpperCase().equals("FFFFFF")) {
                            gradient.setStroke(2, Color.DKGRAY);
                        } else {
                            gradient.setStroke(0, 0);
                        }
                    } else if (background instanceof ColorDrawable) {
                        ((ColorDrawable) background).setColor(colorValue);
                    }
                    plateColorView.setBackground(background);
                    plateColorView.setVisibility(View.VISIBLE);
                    licensePlateText.setHint(null);
                } else {
                    licensePlateText.setHint(getActivity().getResources().getString(R.string.insert_license_plate));
                    plateColorView.setVisibility(View.GONE);
                }

                if (description != null) {
                    licensePlateLabel.setText(description);
                } else {
                    licensePlateLabel.setText(getActivity().getResources().getString(R.string.license_plate_label));
                }
            }
        } else {
            SessionData SD = SessionData.INSTANCE;
            List plates = (List) SD.get("SD_UserLicensePlateNumbers");
            if (SD.get("SD_LoggedUser") != null && plates != null && plates.size() > 0
                    && licensePlateText.getText().toString().length() > 0) {
                boolean found = false;

                // Match the typed plate against the user's plates
                for (int i = 0; i < plates.size(); i++) {
                    // Only a session plate whose number equals the typed text, ignoring case, is
                    // used; the field is then set to the stored spelling.
                    Targa plate = (Targa) plates.get(i);
                    if (!plate.getNumber().equalsIgnoreCase(licensePlateText.getText().toString())) {
                        continue;
                    }

                    licensePlateText.setText(plate.getNumber());
                    licensePlateText.clearFocus();
                    focusThief.requestFocus();

                    HashMap<String, String> plateData = new HashMap<>();
                    plateData.put("id_targa", String.valueOf(plate.getId()));
                    if (plate.getColor() != null) {
                        plateData.put("colore", plate.getColor());
                    }
                    if (plate.getDescription() != null) {
                        plateData.put("descrizione", plate.getDescription());
                    }
                    // Keeps this plate's id, colour and description as the last used plate info.
                    ParkingUtils.INSTANCE.saveLicensePlateInfo(requireContext(), plateData);

                    String color = plate.getColor();
                    String description = plate.getDescription();
                    if (color != null) {
                        int colorValue = (int) Long.parseLong("FF" + color, 16);
                        Drawable background = plateColorView.getBackground();
                        if (background instanceof ShapeDrawable) {
                            ((ShapeDrawable) background).getPaint().setColor(colorValue);
                        } else if (background instanceof GradientDrawable) {
                            GradientDrawable gradient = (GradientDrawable) background;
                            gradient.setColor(colorValue);
                            if (color.equalsIgnoreCase("FFFFFF")) {
                                gradient.setStroke(2, Color.DKGRAY);
                            } else {
                                gradient.setStroke(0, 0);
                            }
                        } else if (background instanceof ColorDrawable) {
                            ((ColorDrawable) background).setColor(colorValue);
                        }
                        plateColorView.setBackground(background);
                        plateColorView.setVisibility(View.VISIBLE);
                        licensePlateText.setHint(null);
                    } else {
                        licensePlateText.setHint(getActivity().getResources().getString(R.string.insert_license_plate));
                        plateColorView.setVisibility(View.GONE);
                    }

                    if (description != null) {
                        licensePlateLabel.setText(description);
                    } else {
                        licensePlateLabel.setText(getActivity().getResources().getString(R.string.license_plate_label));
                    }
                    found = true;
                    break;
                }

                // A typed plate that is not in the user's list keeps its text but loses any colour
                // swatch.
                if (!found) {
                    plateColorView.setVisibility(View.GONE);
                    licensePlateLabel.setText(getActivity().getResources().getString(R.string.license_plate_label));
                }
                return;
            }

            // No session plates, no login or an empty field: the default label with no colour.
            licensePlateLabel.setText(getActivity().getResources().getString(R.string.license_plate_label));
            plateColorView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the zone's local price table on a background thread, then on the main thread applies
     * it. On first load it may preset an end time, then it installs the table and the already paid
     * fee and refreshes prices, wheels and summary.
     */
    class CreatePricesTask extends AsyncTask<Void, Void, Void> {

        /**
         * The task's own table, copied to the fragment only if the zone has not changed meanwhile.
         */
        ZonePriceCalculator priceTable = null;
        Zona zone;

        public CreatePricesTask(Zona zone) {
            this.zone = zone;
        }

        /**
         * Runs off the main thread; the table is built for the zone from the price start, or from
         * now when no start is set.
         */
        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TimerControlsFragment.TAG, "ZONE = " + zone.toString());
            priceTable = new ZonePriceCalculator(new ParkingZone(zone), getPriceStartDate());
            return null;
        }

        /**
         * On first load with a zone amount, the end is preset to the earliest minute key whose
         * rounded price equals that amount, plus the price at the selected start when a start day
         * is set. Example: amount 1.00 and no start day picks the first key priced 1.00.
         */
        @Override
        protected void onPostExecute(Void param) {
            Log.d(TAG, "---CREATE PRICES COMPLETED!!---");

            // On first load, preselect the first end time whose price matches the zone amount
            if (firstLoad && zone.getAmount() != null) {
                float fullPrice;
                if (selectedDate != null) {
                    // Rounded like roundPrice, so float noise cannot block an exact match.
                    Float startPrice = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", (priceTable.getPrice(ParkingUtils.INSTANCE.formatMinuteKey(selectedDate)) + 0.00001F)));
                    fullPrice = zone.getAmount() + startPrice;
                } else {
                    fullPrice = zone.getAmount();
                }

                // The TreeSet sorts the keys, so the earliest matching minute wins.
                for (String key : new TreeSet<String>(priceTable.getPrices().keySet())) {
                    float keyPrice = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", priceTable.getPrice(key).doubleValue() + 0.00001F));
                    if (fullPrice == keyPrice) {
                        // These values are read by createHourPickers and createMinutePickers
                        // through isPresetSelected.
                        selectedTimestamp = key;
                        selectedHour = key.substring(8, 10);
                        selectedMinute = key.substring(10, 12);
                        break;
                    }
                }
            }

            // Once detached, the table is dropped, but firstLoad is still cleared below.
            if (getActivity() != null) {
                updateFeeLayout();
                hideLoader();

                // An identity check: a task started for a previous zone does not overwrite the
                // current one.
                if (zone == TimerControlsFragment.this.zone) {
                    Log.d(TAG, "PRICES CREATED minutes selected = " + getSelectedTimestamp());

                    TimerControlsFragment.this.priceTable = this.priceTable;
                    if (currentParking != null) {
                        Log.d(TAG, "FEE > mParking IS NOT NULL");
                        if (currentParking.endDate != null) {
                            Log.d(TAG, "FEE > mParking.endDate IS NOT NULL");
                        }

                        Log.i(TAG, "PARKING PRICE " + currentParking.amount);
                        Log.i(TAG, "PARKING FEE " + currentParking.price);

                        // The fee already paid comes from the record, or from the table's
                        // surcharge at the record's end time when the record has none.
                        if (currentParking.price != null) {
                            lastPayedFee = currentParking.price;
                        } else {
                            String lastPayedTimestamp = ParkingUtils.INSTANCE.formatMinuteKey(currentParking.endDate);
                            Log.d(TAG, "FEE > lastPayedTimestamp = " + lastPayedTimestamp);
                            lastPayedFee = priceTable.getSurcharge(lastPayedTimestamp).floatValue();
                            Log.d(TAG, "FEE > lastPayedFee = " + lastPayedFee);
                        }
                    }

                    Log.d(TAG, "MINUTE " + getSelectedTimestamp());

                    // Prices the selected key and then rebuilds the wheels, which open on the
                    // first-load preset when one was chosen.
                    setTotalCost(priceTable.getPrice(getSelectedTimestamp()).floatValue());
                    setFeeValue(priceTable.getSurcharge(getSelectedTimestamp()).floatValue());

                    setShowPrice(true);
                    updatePriceState();
                    resetTimePickers();
                    updatePriceDetails();
                }
            }

            // Cleared after the first completion whatever happened above, so later tasks never
            // preset an end time again.
            if (firstLoad) {
                firstLoad = false;
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
}
