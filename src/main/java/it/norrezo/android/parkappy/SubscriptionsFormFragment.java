/*
 * Drives a form for buying a parking subscription: the user picks a city (comune), an optional
 * zone and a subscription type, then either a listed validity option or a start date, plus a
 * licence plate, and the filled form goes to PaymentFragment. Server calls go through an
 * activity-scoped ApiViewModel, and their results come back through handleApiResult, which routes
 * them on the action name. Selection state lives in paired id and position fields that hold "" and
 * -1 when nothing is chosen. setZone and setSubscriptionType clear the date and reset the labels
 * below them. A CurrentDayChecker keeps the validity text current while the chosen date is today,
 * and an adapter lists the active subscriptions.
 */
package it.norrezo.android.parkappy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import it.norrezo.android.appengine.library.apiclient.APIClient;
import it.norrezo.android.appengine.library.apiclient.HTTPMethod;
import it.norrezo.android.appengine.library.apiclient.ResponseType;
import it.norrezo.android.appengine.library.common.AlertDialogKt;
import it.norrezo.android.appengine.library.common.BackButtonPressedListener;
import it.norrezo.android.appengine.library.common.BaseActivity;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.BroadcasterObserver;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.appengine.library.common.SessionData;
import it.norrezo.android.parkappy.model.Abbonamento;
import it.norrezo.android.parkappy.model.Comune;
import it.norrezo.android.parkappy.model.MetaAbbonamento;
import it.norrezo.android.parkappy.model.OpzioneAbbonamento;
import it.norrezo.android.parkappy.model.ParkingTicket;
import it.norrezo.android.parkappy.model.Subscription;
import it.norrezo.android.parkappy.model.Targa;
import it.norrezo.android.parkappy.model.api.GetAbbonamenti;
import it.norrezo.android.parkappy.model.api.GetComuniAbbonamenti;
import it.norrezo.android.parkappy.model.api.GetSottoscrizioniAttive;

import app.parking.util.ApiViewModel;
import app.parking.util.ParkingUtils;
import app.parking.util.AppConstants;

import result.ApiResult;
import response.ApiResponse;
import kotlin.Unit;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubscriptionsFormFragment extends Fragment
        implements ListDialogFragment.DialogCallback,
        ListSelectorFragment.SelectionListener,
        OptionSelectorDialog.OnDialogResultListener,
        ZoneSelectorDialog.ChoiceDialogListener,
        DatePickerSelectorFragment.OnDateChosenListener,
        LicensePlateSelectionFragment.LicensePlateSelectionListener,
        BackButtonPressedListener,
        BroadcasterObserver,
        PaymentFragment.PaymentCallbacks {

    /**
     * Also used as the log tag by CurrentDayChecker and DateCheckThread.
     */
    protected static String TAG = "SubscriptionsFormFragment";

    protected View rootView;

    protected RelativeLayout rootLayout;
    protected RelativeLayout zoneRow;
    protected TextView cityValueView;
    protected TextView subscriptionTypeValueView;
    protected EditTextBackEvent licensePlateText;
    protected TextView validityValueView;
    protected TextView zoneValueView;
    protected TextView priceValueView;
    protected TextView priceDescriptionView;
    private TextView subscriptionTypeAlertView;
    private RelativeLayout subscriptionTypeAlertContainer;
    private LinearLayout vehicleInfoView;
    private View selectedLicensePlateColorView;
    private TextView selectedLicensePlateDescriptionView;
    protected LicensePlateSelectionFragment licensePlateSelectionFragment;
    /**
     * Takes focus each time the plate field gives it up, so focus leaves the EditText after a
     * plate is entered or chosen.
     */
    protected View focusThiefView;
    protected TextView payButton;

    protected TextView activeSubscriptionsTitle;
    protected ListView activeSubscriptionsList;
    protected SubscriptionAdapter subscriptionAdapter;
    protected List<Abbonamento> subscriptionTypes;
    /**
     * This same list instance is handed to subscriptionAdapter in onCreateView. Responses refill
     * it in place rather than replacing it, so the adapter keeps seeing the current rows.
     */
    protected List<Subscription> activeSubscriptions;
    /**
     * Created in onCreateView and added to the activity's content frame after the first layout
     * pass. This form pushes the price, description and request parameters into it.
     */
    private PaymentFragment paymentFragment;
    /**
     * Registered in onCreate; the results of the activity it launches are delivered to
     * onVbvResult.
     */
    private ActivityResultLauncher<Intent> vbvLauncher;


    /**
     * Obtained from the activity in onViewCreated and also handed to paymentFragment, so both
     * fragments' requests report through the same results stream.
     */
    ApiViewModel viewModel = null;
    /**
     * At most one progress dialog is kept. Each creation site first checks for null, and each
     * dismissal sets the field back to null.
     */
    public AlertDialog progressDialog = null;

    /**
     * True while the plate selection sheet is open. backButtonPressed closes the sheet first, and
     * onLicensePlateSelectionClosed clears the flag.
     */
    public boolean licensePlateSelecting;

    /**
     * Set by fetchComuni. A getComuniAbbonamenti success is processed only while this is true, and
     * then the flag is cleared.
     */
    protected boolean comuniRequested = false;
    /**
     * Blocks showComuneSelector from stacking a second city dialog. It is cleared when the dialog
     * returns a selection, is cancelled or closes.
     */
    protected boolean comuneSelectorOpen = false;
    protected boolean subscriptionLoadPending = false;
    protected boolean visible = false;
    /**
     * Self reference passed as the listener to each selector dialog.
     */
    protected SubscriptionsFormFragment formFragment = this;
    protected Comune selectedComune = null;

    /**
     * Rebuilt from each getAbbonamenti response: subscription types are grouped by their zone
     * string and kept in response order within each group.
     */
    protected Map<String, List<Abbonamento>> subscriptionsPerZone = new HashMap<>();
    protected String selectedSubscriptionId = "";
    /**
     * Index into subscriptionTypes; -1 means no type is chosen. getSelectedSubscription reads this
     * field.
     */
    protected int selectedSubscriptionPosition = -1;
    protected String selectedValidityId = "";
    /**
     * Index into the option list of the chosen type, as returned by the option dialog.
     */
    protected int selectedValidityPosition = -1;

    /**
     * Filled by registerFormViews. clearFormElements walks formKeys in insertion order and looks
     * up each view here.
     */
    protected HashMap<String, View> viewsByKey = new HashMap<>();
    protected ArrayList<String> formKeys = new ArrayList<>();
    protected String selectedZoneId = "";
    protected int selectedZonePosition = -1;
    /**
     * Sorted keys of subscriptionsPerZone. The zone dialog's index refers to this order.
     */
    protected ArrayList<String> zones = new ArrayList<>();

    /**
     * The chosen start date as Calendar fields, with MONTH zero-based because it is written
     * straight into Calendar.MONTH; -1 in any of them means no date. validateForm and
     * CurrentDayChecker test these values.
     */
    protected int selectedYear = -1;
    protected int selectedMonth = -1;
    protected int selectedDay = -1;

    /**
     * Built by setDate from the chosen day with the current time of day, and rebuilt by
     * CurrentDayChecker as the minutes pass.
     */
    protected Date selectedDate;
    /**
     * Text of the chosen validity (option description or date interval), used in the confirmation
     * dialog and the payment description.
     */
    protected String summaryText = "";
    protected DateCheckThread dateCheckThread;
    /**
     * Tracks whether a checker thread is live. startDateCheck sets it and stopDateCheck clears it,
     * and setDate and the checker use it to avoid starting twice or stopping twice.
     */
    protected boolean dateCheckRunning;

    /**
     * Cleared with the other payment fields when the purchase fails or the VBV step returns no
     * PARes.
     */
    protected Integer pendingPaymentId = null;
    /**
     * Holds the PARes extra that onVbvResult received from the VBV step.
     */
    protected String paymentPaRes = null;
    protected boolean paymentInProgress = false;
    /**
     * Set when onVbvResult gets a PARes. The next onResume consumes it and reopens the payment
     * sheet instead of refreshing active subscriptions.
     */
    protected boolean vbvCompleted = false;
    /**
     * True between onResume and onPause. onPause leaves it true while paymentInProgress is set.
     * onVbvResult and the plate-list broadcast act only while it is true.
     */
    protected boolean resumed = false;

    public SubscriptionsFormFragment() {
        Log.d(TAG, "SubscriptionsFormFragment Constructor");
    }

    /**
     * Returns the in-memory comune if present. Otherwise it restores the selection from the id
     * saved by setComune, matching it against getComuni. The stored name must be non-empty for the
     * lookup, although only the id is compared. Returns null when nothing matches or the city list
     * is not loaded.
     */
    public Comune getSelectedComune() {
        Integer comuneId = (Integer) SessionData.INSTANCE.get("SD_CurrentComuneAbbonamentoId");
        String comuneName = (String) SessionData.INSTANCE.get("SD_CurrentComuneAbbonamentoName");

        if (selectedComune == null && comuneId != null && comuneName != null && !comuneName.isEmpty()) {
            List<Comune> comuneList = getComuni();
            if (comuneList != null) {
                for (int i = 0; i < comuneList.size(); i++) {
                    Comune tempComune = comuneList.get(i);
                    if (comuneId.equals(tempComune.getId())) {
                        selectedComune = tempComune;
                        break;
                    }
                }
            }
        }
        return selectedComune;
    }

    public Integer getComuneId() {
        if (selectedComune != null) {
            return selectedComune.getId();
        }
        return null;
    }

    public String getComuneName() {
        if (selectedComune != null && selectedComune.getName() != null) {
            return selectedComune.getName();
        }
        return null;
    }

    /**
     * Returns null until a getComuniAbbonamenti response has been stored in SessionData. onResume
     * uses that null to start fetchComuni. An empty stored list gives an empty result, not null.
     * Each stored map contributes its "comune" entry, in the stored order.
     */
    public ArrayList<Comune> getComuni() {
        ArrayList<Comune> visibleComuni;
        List<Map> allComuni = (List<Map>) SessionData.INSTANCE.get("SD_ComuniAbbonamenti");
        if (allComuni != null) {
            visibleComuni = new ArrayList<Comune>();
            for (Map hashComuni : allComuni) {
                Log.d(TAG, "Filtering comuni = " + hashComuni.toString());
                visibleComuni.add((Comune) hashComuni.get("comune"));
            }
            Log.d(TAG, "Filtered comuni = " + visibleComuni.size());
            return visibleComuni;
        }
        return null;
    }

    /**
     * Clears only the selection fields; subscriptionTypes, zones and the on-screen labels are left
     * as they are. Both callers follow with clearFormElements to bring the labels back in line.
     */
    protected void resetSelection() {
        selectedSubscriptionId = "";
        selectedSubscriptionPosition = -1;
        selectedValidityId = "";
        selectedValidityPosition = -1;
        selectedZoneId = "";
        selectedZonePosition = -1;
        selectedDate = null;
        selectedYear = selectedMonth = selectedDay = -1;

    }

    /**
     * With no type chosen the label shows "-". With a type chosen it shows the select prompt
     * unless the type has both options and meta, in which case it also shows "-". The price fields
     * and the payment sheet's price, ratio and description are always emptied, so a later
     * setValidity or setDate must set them again.
     */
    protected void updateValidityDisplay() {
        Abbonamento currentSubscription = getSelectedSubscription(selectedSubscriptionPosition);
        if (currentSubscription != null) {
            if (currentSubscription.getOptions() == null) {
                validityValueView.setText(getResources().getString(R.string.select_label));
            } else if (currentSubscription.getMeta() == null) {
                validityValueView.setText(getResources().getString(R.string.select_label));
            } else {
                validityValueView.setText("-");
            }
        } else {
            validityValueView.setText("-");
        }
        priceValueView.setText("-");
        priceDescriptionView.setText("");
        paymentFragment.setTotalPrice("");
        paymentFragment.setSheetRatio(0);
        paymentFragment.setDescription(null);
    }

    /**
     * Builds the request parameters from the current selection and opens the payment sheet with
     * them. Date-based types send data_inizio as yyyy-MM-dd in Locale.US, so a zero-based
     * selectedMonth of 0 goes out as "01". Option-based types send id_opzione instead. The form is
     * expected to have passed validateForm first, through pay.
     */
    protected void sendSubscriptionForm() {
        HashMap paymentParams = new HashMap<>();
        paymentParams.put("id_comune", String.format("%1$d", getComuneId()));
        paymentParams.put("id_abbonamento", selectedSubscriptionId);
        if (getSelectedValidityType() != null && getSelectedValidityType().equals("date")) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, selectedYear);
            c.set(Calendar.MONTH, selectedMonth);
            c.set(Calendar.DAY_OF_MONTH, selectedDay);
            paymentParams.put("data_inizio", df.format(c.getTime()));
        } else {
            paymentParams.put("id_opzione", selectedValidityId);
        }
        paymentParams.put("targa", licensePlateText.getText().toString());
        paymentFragment.paymentParams = paymentParams;
        paymentFragment.paymentAction = AppConstants.ParkingMode.SUBSCRIPTION;
        paymentFragment.setDetails(getResources().getString(R.string.create_subscription_notice_short), true);
        String desc = getResources().getString(R.string.subscription_summary_payment_view,
                summaryText,
                licensePlateText.getText().toString(),
                getComuneName());
        // Html.fromHtml with a mode flag exists from API 24; older devices use the single-argument
        // form. String.valueOf turns the Spanned into plain text, so the markup only shapes the
        // text and is not kept as styling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            paymentFragment.setDescription(String.valueOf(Html.fromHtml(desc, Html.FROM_HTML_MODE_COMPACT)));
        } else {
            paymentFragment.setDescription(String.valueOf(Html.fromHtml(desc)));
        }
        paymentFragment.showPaymentSheet();
    }

    /**
     * Stops parent scroll containers from taking over the touch stream, so the nested list can
     * scroll itself. Returning false leaves the event for the list's own handling.
     */
    private static boolean disallowParentIntercept(View v, MotionEvent event) {
        v.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    }

    /**
     * Shows the name and mirrors the id and name into SessionData. getSelectedComune reads them
     * back from there when selectedComune is still null.
     */
    protected void setComune(Comune comune) {
        Log.d(TAG, "AWT setting comune");

        selectedComune = comune;
        if (comune.getName() != null) {
            cityValueView.setText(comune.getName());
        }

        SessionData.INSTANCE.set("SD_CurrentComuneAbbonamentoId", getComuneId(), false);
        SessionData.INSTANCE.set("SD_CurrentComuneAbbonamentoName", getComuneName(), false);
    }

    /**
     * Choosing a zone swaps subscriptionTypes to that zone's list and clears the type (or takes
     * the zone's only type) and the date. An out-of-range index such as -1 keeps the current subscriptionTypes and only resets
     * the labels.
     */
    protected void setZone(int index) {

        selectedZonePosition = index;
        selectedDate = null;
        selectedDay = -1;
        selectedMonth = -1;
        selectedYear = -1;

        Log.i(TAG, "setSubscriptionZone");
        if (zones != null) {

            // Out-of-range indexes, including the -1 used by initZones and clearFormElements, take
            // the else branch.
            if (index >= 0 && index < zones.size()) {
                Log.i(TAG, "setSubscriptionZone position = " + index + " AND zones = " + zones.size());
                subscriptionTypes = subscriptionsPerZone.get(zones.get(index));

                if (subscriptionTypes == null) {
                    Log.i(TAG, "setSubscriptionZone() - mSubscriptions IS NULL");
                } else {
                    Log.i(TAG, "setSubscriptionZone() - mSubscriptions IS NOT NULL");
                }
                zoneValueView.setText(zones.get(index));
                selectedZoneId = zones.get(index);

                // Resets the type label and alert before initSubscriptionType runs. With a single
                // type, initSubscriptionType then calls setSubscriptionType(0) on the new list.
                setSubscriptionType(-1);
                // A zone with a single type has no type selector to open: that type is taken.
                initSubscriptionType();
                updateValidityDisplay();

            } else {
                Log.i(TAG, "setSubscriptionZone position = " + index + " IS < zones = " + zones.size());
                zoneValueView.setText(getResources().getString(R.string.select_label));
                setSubscriptionType(-1);
                updateValidityDisplay();
            }

        } else {
            Log.i(TAG, "setSubscriptionType, subscriptions are NULL");
            zoneValueView.setText("-");
            setSubscriptionType(-1);
        }
    }


    /**
     * Stores the index and clears the chosen date. For an index that is in range it shows the type
     * name, records its id and shows or hides the HTML alert. updateValidityDisplay then resets
     * validity and price on every path. selectedValidityId is not cleared here.
     */
    protected void setSubscriptionType(int position) {
        this.selectedSubscriptionPosition = position;

        selectedDate = null;
        selectedDay = -1;
        selectedMonth = -1;
        selectedYear = -1;

        Log.i(TAG, "setSubscriptionType");
        if (subscriptionTypes != null) {

            if (position >= 0 && position < subscriptionTypes.size()) {
                Log.i(TAG, "setSubscriptionType position = " + position + " AND subsizes = " + subscriptionTypes.size());
                Abbonamento subscription = subscriptionTypes.get(position);
                subscriptionTypeValueView.setText(subscription.getName());
                this.selectedSubscriptionId = subscription.getId();

                // The alert is HTML. LinkMovementMethod makes its links clickable inside the
                // TextView.
                if (subscription.getAlert() != null && !subscription.getAlert().isEmpty()) {
                    subscriptionTypeAlertContainer.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        subscriptionTypeAlertView.setText(Html.fromHtml(subscription.getAlert(), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        subscriptionTypeAlertView.setText(Html.fromHtml(subscription.getAlert()));
                    }
                    subscriptionTypeAlertView.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    subscriptionTypeAlertContainer.setVisibility(View.GONE);
                }

            } else {
                Log.i(TAG, "setSubscriptionType position = " + position + " IS < subsizes = " + subscriptionTypes.size());
                subscriptionTypeAlertContainer.setVisibility(View.GONE);
                // For example, with zones ["A","B"] and no zone chosen yet, the label shows "-"
                // because a type can only be picked after the zone. With a single zone, or once a
                // zone is chosen, it shows the select prompt instead.
                if (position == -1 && zones.size() > 1 && selectedZonePosition == -1) {
                    subscriptionTypeValueView.setText("-");
                } else {
                    subscriptionTypeValueView.setText(getResources().getString(R.string.select_label));
                }
            }
            updateValidityDisplay();
        } else {
            Log.i(TAG, "setSubscriptionType, subscriptions are NULL");
            subscriptionTypeValueView.setText("-");
            updateValidityDisplay();
        }
    }

    /**
     * Reads the option list of the chosen type through getSubscriptionValidities2. For an index in
     * range it fills the label, id, price text, price description and summaryText, and sends the
     * numeric price to the payment sheet. An out-of-range index shows the select prompt and
     * empties the price fields and the sheet. When no type is chosen, only the label changes, to
     * "-".
     */
    protected void setValidity(int position) {
        selectedValidityPosition = position;
        if (getSubscriptionValidities2() != null) {
            Log.i(TAG, "getSubscriptionValidities IS NOT NULL");
            List<OpzioneAbbonamento> validities = getSubscriptionValidities2();
            if (position >= 0 && position < validities.size()) {
                OpzioneAbbonamento validity = validities.get(position);
                validityValueView.setText(validity.getDescrizione());
                selectedValidityId = validity.getId();
                priceValueView.setText(validity.getTariffa());
                String validityDescription = validity.getDescrizioneTariffa();
                if (validityDescription != null && !validityDescription.equals("")) {
                    priceDescriptionView.setText(String.valueOf(validityDescription));
                } else {
                    priceDescriptionView.setText("");
                }

                summaryText = validity.getDescrizione();

                float price;
                NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
                Currency euro = Currency.getInstance("EUR");
                format.setCurrency(euro);


                if (validity.getTariffa() != null) {
                    // Every character except digits and dots is removed before parsing. For
                    // example, "€ 25.00" becomes "25.00", which parses to 25.0 and is then shown
                    // as a EUR amount in the device locale.
                    price = Float.parseFloat(validity.getTariffa().replaceAll("[^\\d.]", ""));
                    paymentFragment.setTotalPrice(getResources().getString(R.string.price_label2) + ": <b>" + format.format(price) + "</b>");
                    paymentFragment.setSheetRatio(price);
                }


            } else {
                validityValueView.setText(getResources().getString(R.string.select_label));
                priceValueView.setText("-");
                priceDescriptionView.setText("");
                paymentFragment.setTotalPrice("");
                paymentFragment.setSheetRatio(0);
                paymentFragment.setDescription(null);
            }

        } else {
            Log.i(TAG, "getSubscriptionValidities IS  NULL");
            validityValueView.setText("-");
        }
    }

    /**
     * Stores the chosen day and builds selectedDate with the current time of day. A checker thread
     * is started only when that day is today and none is running; for any other day a running
     * checker is stopped. updateValidityText then recomputes label, price and summary, and it
     * expects the chosen type to carry meta.
     */
    protected void setDate(int year, int month, int day) {
        selectedYear = year;
        selectedMonth = month;
        selectedDay = day;

        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, selectedYear);
        c.set(Calendar.MONTH, selectedMonth);
        c.set(Calendar.DAY_OF_MONTH, selectedDay);
        selectedDate = c.getTime();
        if (ParkingUtils.instance.formatDate(selectedDate)
                .equals(ParkingUtils.instance.formatDate(Calendar.getInstance().getTime()))) {
            if (!dateCheckRunning) {
                startDateCheck();
            }
        } else {
            if (dateCheckRunning) {
                stopDateCheck();
            }
        }

        updateValidityText();
    }

    /**
     * Restores the plate field and the colour and description strip, in three cases. With a saved
     * login token and saved plate info, a logged-in user's plate is found by stored id and its
     * data is written back to storage; without the user object, the stored colour and description
     * are shown as they are. With no token or no saved info, the typed text is matched against the
     * user's plates.
     */
    void loadLastLicensePlate() {
        HashMap<String, String> lastLicenseInfo = ParkingUtils.instance.getLastLicensePlateInfo(requireContext());

        Log.d(TAG, "LAST INFO " + lastLicenseInfo);

        if (PrefsHelper.INSTANCE.read(requireContext(), "user_data", "LOGIN_TOKEN", null) != null && lastLicenseInfo != null) {

            if (SessionData.INSTANCE.get("SD_LoggedUser") != null) {
                boolean licensePlateFound = false;

                /* Carico le info della targa da UserLicensePlateNumbers */
                List<Targa> numbers = (List<Targa>) SessionData.INSTANCE.get("SD_UserLicensePlateNumbers");
                Log.d(TAG, "NUMBERS " + numbers);
                if (numbers != null && numbers.size() > 0) {
                    for (int i = 0; i < numbers.size(); i++) {
                        Targa p = numbers.get(i);
                        // The match is by the numeric id saved with the last plate info.
                        // Integer.parseInt expects that stored "id" value to be numeric.
                        if (p.getId() == Integer.parseInt(lastLicenseInfo.get("id"))) {
                            licensePlateText.setText(p.getNumeroTarga());
                            licensePlateText.clearFocus();
                            focusThiefView.requestFocus();
                            licensePlateFound = true;

                            String color = p.getColore();
                            String description = p.getDescrizione();

                            if (color != null) {
                                // The six hex digits get an opaque alpha prefix and are parsed as
                                // a long, because a value like 0xFF1A2B3C is larger than
                                // Integer.MAX_VALUE and Integer.parseInt would throw. The cast to
                                // int keeps the ARGB bits: "FFFFFF" gives 0xFFFFFFFF, which is -1
                                // as an int and means opaque white.
                                int colorInt = (int) Long.parseLong("FF" + color, 16);
                                // mutate() gives this view its own drawable state, so recolouring
                                // it does not change other views that share the same background
                                // resource.
                                Drawable background = selectedLicensePlateColorView.getBackground().mutate();
                                if (background instanceof ShapeDrawable) {
                                    // cast to 'ShapeDrawable'
                                    ShapeDrawable shapeDrawable = (ShapeDrawable) background;
                                    shapeDrawable.getPaint().setColor(colorInt);
                                } else if (background instanceof GradientDrawable) {
                                    // cast to 'GradientDrawable'
                                    GradientDrawable gradientDrawable = (GradientDrawable) background;
                                    gradientDrawable.setColor(colorInt);

                                    // A white swatch gets a 2 px dark grey border so it stays
                                    // visible on a light background. Any other colour has its
                                    // stroke removed, which clears a border left from an earlier
                                    // white plate.
                                    if (color.toUpperCase().equals("FFFFFF")) {
                                        ((GradientDrawable) background).setStroke(2, Color.DKGRAY);
                                    } else {
                                        ((GradientDrawable) background).setStroke(0, 0);
                                    }
                                } else if (background instanceof ColorDrawable) {
                                    ((ColorDrawable) background).setColor(colorInt);
                                }
                                selectedLicensePlateColorView.setBackground(background);
                                selectedLicensePlateColorView.setVisibility(View.VISIBLE);
                            }

                            if (description != null) {
                                selectedLicensePlateDescriptionView.setText(description);
                            }

                            // Saves the matched plate as the last one, together with its id,
                            // colour and description, so later calls find the same plate again.
                            ParkingUtils.instance.setLastLicensePlate(requireContext(), p.getNumeroTarga());
                            HashMap<String, String> targaInfo = new HashMap<>();
                            targaInfo.put("id_targa", String.valueOf(p.getId()));
                            if (p.getColore() != null) {
                                targaInfo.put("colore", p.getColore());
                            }
                            if (p.getDescrizione() != null) {
                                targaInfo.put("descrizione", p.getDescrizione());
                            }
                            ParkingUtils.instance.saveLicensePlateInfo(requireContext(), targaInfo);

                            vehicleInfoView.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }
                // None of the user's plates carries the saved id, so the stored plate and its info
                // are erased and the field and strip are emptied.
                if (!licensePlateFound) {
                    /* Azzero i vecchi dati */
                    ParkingUtils.instance.clearLastLicensePlate(requireContext());
                    ParkingUtils.instance.clearLastLicensePlateInfo(requireContext());
                    licensePlateText.setText("");
                    licensePlateText.clearFocus();
                    focusThiefView.requestFocus();
                    vehicleInfoView.setVisibility(View.GONE);
                }

            } else { /* Se non ho l'oggetto utente ma ho le informazioni le setto provvisoriamente*/
                // Without the user object the saved info is shown as it stands; no stored data is
                // changed on this path.
                String color = lastLicenseInfo.get("color");
                String description = lastLicenseInfo.get("description");

                if (color != null) {
                    int colorInt = (int) Long.parseLong("FF" + color, 16);
                    Drawable background = selectedLicensePlateColorView.getBackground().mutate();
                    if (background instanceof ShapeDrawable) {
                        // cast to 'ShapeDrawable'
                        ShapeDrawable shapeDrawable = (ShapeDrawable) background;
                        shapeDrawable.getPaint().setColor(colorInt);
                    } else if (background instanceof GradientDrawable) {
                        // cast to 'GradientDrawable'
                        GradientDrawable gradientDrawable = (GradientDrawable) background;
                        gradientDrawable.setColor(colorInt);
                        if (color.equalsIgnoreCase("FFFFFF")) {
                            ((GradientDrawable) background).setStroke(2, Color.DKGRAY);
                        } else {
                            ((GradientDrawable) background).setStroke(0, 0);
                        }
                    } else if (background instanceof ColorDrawable) {
                        ((ColorDrawable) background).setColor(colorInt);
                    }
                    selectedLicensePlateColorView.setBackground(background);
                    selectedLicensePlateColorView.setVisibility(View.VISIBLE);
                }

                if (description != null) {
                    selectedLicensePlateDescriptionView.setText(description);
                }

                /* Le visualizzo */
                vehicleInfoView.setVisibility(View.VISIBLE);
            }
        } else {
            /**
             *  Se l'utente NON è nuovamente loggato ma ha ancora una targa scritta nella edittext
             *  controllo se è fra quelle attribuite
             *
             */
            List<Targa> numbers = (List<Targa>) SessionData.INSTANCE.get("SD_UserLicensePlateNumbers");
            boolean licensePlateSelected = false;
            // Only runs for a logged-in user who has plates while the field is non-empty. The
            // typed text is compared without regard to case and is then replaced by the stored
            // spelling.
            if (SessionData.INSTANCE.get("SD_LoggedUser") != null && numbers != null && numbers.size() > 0 && licensePlateText.getText().toString().length() > 0) {
                for (int i = 0; i < numbers.size(); i++) {
                    Targa p = numbers.get(i);
                    if (p.getNumeroTarga().equalsIgnoreCase(licensePlateText.getText().toString())) {
                        licensePlateSelected = true;
                        licensePlateText.setText(p.getNumeroTarga());
                        licensePlateText.clearFocus();
                        focusThiefView.requestFocus();

                        HashMap<String, String> targaInfo = new HashMap<>();
                        targaInfo.put("id_targa", String.valueOf(p.getId()));
                        if (p.getColore() != null) {
                            targaInfo.put("colore", p.getColore());
                        }
                        if (p.getDescrizione() != null) {
                            targaInfo.put("descrizione", p.getDescrizione());
                        }
                        ParkingUtils.instance.saveLicensePlateInfo(requireContext(), targaInfo);

                        String color = p.getColore();
                        String description = p.getDescrizione();
                        if (color != null) {
                            int colorInt = (int) Long.parseLong("FF" + color, 16);
                            Drawable background = selectedLicensePlateColorView.getBackground().mutate();
                            if (background instanceof ShapeDrawable) {
                                // cast to 'ShapeDrawable'
                                ShapeDrawable shapeDrawable = (ShapeDrawable) background;
                                shapeDrawable.getPaint().setColor(colorInt);
                            } else if (background instanceof GradientDrawable) {
                                // cast to 'GradientDrawable'
                                GradientDrawable gradientDrawable = (GradientDrawable) background;
                                gradientDrawable.setColor(colorInt);
                                if (color.toUpperCase().equals("FFFFFF")) {
                                    ((GradientDrawable) background).setStroke(2, Color.DKGRAY);
                                } else {
                                    ((GradientDrawable) background).setStroke(0, 0);
                                }
                            } else if (background instanceof ColorDrawable) {
                                ((ColorDrawable) background).setColor(colorInt);
                            }
                            selectedLicensePlateColorView.setBackground(background);
                            selectedLicensePlateColorView.setVisibility(View.VISIBLE);
                        }
                        selectedLicensePlateDescriptionView.setText(description);
                        vehicleInfoView.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }

            // No matching plate was found, or the preconditions were not met, so the colour and
            // description strip is hidden.
            if (!licensePlateSelected)
                vehicleInfoView.setVisibility(View.GONE);

        }
    }

    /**
     * Called from onResume after a completed VBV step. It rebuilds the parameters from the current
     * selection and shows the payment sheet again.
     */
    protected void refreshValidityView() {
        sendSubscriptionForm();

    }

    /**
     * The title and list are shown only while there is at least one active subscription.
     */
    protected void updateActiveSubscriptionsVisibility() {
        if (activeSubscriptions.size() > 0) {
            activeSubscriptionsTitle.setVisibility(View.VISIBLE);
            activeSubscriptionsList.setVisibility(View.VISIBLE);
        } else {
            activeSubscriptionsTitle.setVisibility(View.GONE);
            activeSubscriptionsList.setVisibility(View.GONE);
        }
    }

    private void resizeActiveSubscriptionsList() {
        setListViewHeight(activeSubscriptionsList);

    }

    /**
     * Routes each result from the view model. A result whose data is not an ApiResponse is only
     * reported when it carries an error. An "ok" status is dispatched on the action to store
     * cities, group types by zone, or refill the active list. Failed statuses are handled only for
     * getComuniAbbonamenti and purchaseSubscription; other failed actions are just logged.
     */
    private void handleApiResult(ApiResult apiResult) {
        if (!(apiResult.getData() instanceof ApiResponse)) {
            if (apiResult.getError() != null) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                ((MainActivity) getActivity()).showAlertDialog(getActivity().getResources().getString(R.string.error_generic), apiResult.getError().toString(), false, getActivity().getResources().getString(R.string.ok_label), null, null, null, null, null);
            }
        } else {
            if (apiResult.getData() != null && ((ApiResponse) apiResult.getData()).getStatus().equals("ok")) {

                if (apiResult.getAction() != null) {
                    if (apiResult.getAction().equals("getComuniAbbonamenti")) {
                        // Ignores city lists this fragment did not ask for through fetchComuni.
                        if (comuniRequested) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            if (((GetComuniAbbonamenti) apiResult.getData()).getResults() != null && ((GetComuniAbbonamenti) apiResult.getData()).getResults().getComuni() != null) {
                                SessionData.INSTANCE.set("SD_ComuniAbbonamenti", ((GetComuniAbbonamenti) apiResult.getData()).getResults().getComuni(), false);
                            }
                            // While the activity is paused, the list is stored but the form is not
                            // updated from it.
                            if (!((BaseActivity) getActivity()).getPaused()) {
                                checkComuni();
                            }
                            comuniRequested = false;
                        }

                    } else if (apiResult.getAction().equals("getAbbonamenti")) {

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // Example: types with zones "B", "A", "B" give {"B": [first, third], "A":
                        // [second]}.
                        subscriptionsPerZone.clear();
                        for (Abbonamento abbonamento : ((GetAbbonamenti) apiResult.getData()).getResults().getAbbonamenti()) {
                            String zone = abbonamento.getZone();
                            List<Abbonamento> list = new ArrayList<Abbonamento>();
                            if (subscriptionsPerZone.containsKey(zone)) {
                                list = subscriptionsPerZone.get(zone);
                            }
                            list.add(abbonamento);
                            subscriptionsPerZone.put(zone, list);

                        }
                        // The grouped map is filled even when the activity is paused, but the zone
                        // and type widgets are only refreshed while it is active.
                        if (!((BaseActivity) getActivity()).getPaused()) {
                            Log.i(TAG, "mSubscriptionsPerZone size = " + subscriptionsPerZone.size());
                            // With one zone, the whole response list becomes subscriptionTypes and
                            // a single type is picked at once. With several zones, types stay
                            // unset until a zone is chosen, because initZones resets the zone with
                            // setZone(-1).
                            if (subscriptionsPerZone.size() == 1) {
                                subscriptionTypes = ((GetAbbonamenti) apiResult.getData()).getResults().getAbbonamenti();
                                initZones();
                                initSubscriptionType();

                            } else if (subscriptionsPerZone.size() > 1) {
                                initZones();
                            }
                        }

                    } else if (apiResult.getAction().equals("getSottoscrizioniAttive")) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        activeSubscriptions.clear();
                        // Cleared and refilled in place because subscriptionAdapter holds this
                        // same list object.
                        ArrayList<Subscription> activeSubscriptionsList = (ArrayList<Subscription>) ((GetSottoscrizioniAttive) apiResult.getData()).getResults();
                        activeSubscriptions.addAll(activeSubscriptionsList);
                        // Posted to the main looper 200 ms later, so the list is measured after
                        // notifyDataSetChanged below has been called.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> resizeActiveSubscriptionsList(), 200);
                        subscriptionAdapter.notifyDataSetChanged();
                        Log.i(TAG, "MSG_ACTIVE_SUBSCRIPTIONS_RECEIVED, subscriptions = " + activeSubscriptions);
                        updateActiveSubscriptionsVisibility();
                    }

                }

            } else {
                Log.e(TAG, "Status not ok");
                if (apiResult.getAction() != null && apiResult.getAction().equals("getComuniAbbonamenti")) {
                    paymentInProgress = false;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    Log.d(TAG, "NOK, ERROR WHILE SENDING FORM ");
                    String errMessage;
                    // The message comes from the server's message first, then the error's text,
                    // then a generic string.
                    if (apiResult.getData() == null || ((ApiResponse) apiResult.getData()).getMessage() == null) {
                        if (apiResult.getError() != null) {
                            errMessage = apiResult.getError().toString();
                        } else {
                            errMessage = getString(R.string.error_generic);
                        }
                    } else {
                        errMessage = ((ApiResponse) apiResult.getData()).getMessage();
                    }
                    ((MainActivity) getActivity()).showAlertDialog(getActivity().getResources()
                                    .getString(R.string.error_generic), errMessage, true,
                            getActivity().getResources().getString(R.string.ok_label), null, null,
                            null, null, null);

                    // After a failed city request the active subscriptions are still refreshed.
                    fetchActiveSubscriptions();
                } else if (apiResult.getAction() != null && apiResult.getAction().equals("purchaseSubscription")) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    String errMessage;
                    if (apiResult.getData() == null || ((ApiResponse) apiResult.getData()).getMessage() == null) {
                        if (apiResult.getError() != null) {
                            errMessage = apiResult.getError().toString();
                        } else {
                            errMessage = getString(R.string.error_generic);
                        }
                    } else {
                        errMessage = ((ApiResponse) apiResult.getData()).getMessage();
                    }
                    // Clears the payment state so a new attempt starts from scratch.
                    paymentInProgress = false;
                    pendingPaymentId = null;
                    vbvCompleted = false;
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).showAlertDialog(getActivity().getResources().getString(R.string.error_generic), errMessage, true, getActivity().getResources().getString(R.string.ok_label), null, null, null, null, null);
                    }
                }
            }
        }
    }

    /**
     * Gives a ListView a fixed height that fits all its rows, so it can sit inside a scrolling
     * parent without scrolling on its own. One row view is reused as convertView and measured for
     * each position. Example: three rows of 100 px with a 2 px divider give 300 + 2 × 2 = 304 px.
     * With no adapter set, nothing changes.
     */
    public static void setListViewHeight(ListView listView) {
        ListAdapter listAdapter = (BaseAdapter) listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int desiredWidth = MeasureSpec.makeMeasureSpec(listView.getWidth(), MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        Log.d(TAG, "set List view height, list element = " + listAdapter.getCount());
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, view, listView);
            // The first inflated row may have no layout params, and measure needs them, so they
            // are set on it.
            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            view.measure(
                    MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            totalHeight += view.getMeasuredHeight();
        }
        Log.d(TAG, "set List view height, totalHeight= " + totalHeight);
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = (totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1)));
        listView.setLayoutParams(params);
    }

    /**
     * The id_comune value goes in a GET query string built by buildQueryKey, next to the device
     * id; the result comes back under "getAbbonamenti".
     */
    protected void fetchSubscriptions() {
        HashMap parameters = new HashMap();
        parameters.put("device_id", ParkingUtils.instance.getAndroidId(requireContext()));
        parameters.put("id_comune", String.valueOf(getComuneId()));
        viewModel.request("getAbbonamenti", GetAbbonamenti.class, ResponseType.JSON, null, HTTPMethod.GET, "parkappy", false, null, null, "?" + ParkingUtils.instance.buildQueryKey(parameters));
    }

    /**
     * The device id is the only parameter; results refill activeSubscriptions in handleApiResult.
     */
    protected void fetchActiveSubscriptions() {
        HashMap parameters = new HashMap();
        parameters.put("device_id", ParkingUtils.instance.getAndroidId(requireContext()));
        viewModel.request("getSottoscrizioniAttive", GetSottoscrizioniAttive.class, ResponseType.JSON, parameters, HTTPMethod.POST, "parkappy", false, null, null);
    }

    protected void fetchComuni() {
        Log.d("COMUNI", ">> Start task GET COMUNI ABBONAMENTI");
        // Set before the request is sent, so handleApiResult accepts the result when it arrives.
        comuniRequested = true;
        viewModel.request("getComuniAbbonamenti", GetComuniAbbonamenti.class, ResponseType.JSON, null, HTTPMethod.GET, "parkappy", false, null, null);

    }

    /**
     * A fresh thread is created on each start, because a Java Thread cannot be started a second
     * time.
     */
    protected void startDateCheck() {
        dateCheckThread = new CurrentDayChecker(this);
        dateCheckRunning = true;
        dateCheckThread.start();
    }

    /**
     * Only sets the flag. The thread leaves its loop after its current wait, so one more UI check
     * can still run.
     */
    protected void stopDateCheck() {
        dateCheckRunning = false;
        dateCheckThread.requestStop();
    }

    /**
     * Returns the option list of the chosen type. It is null when no type is chosen, when the
     * index is out of range, or when that type has no options.
     */
    protected List<OpzioneAbbonamento> getSubscriptionValidities2() {
        if (subscriptionTypes != null && selectedSubscriptionPosition >= 0 && selectedSubscriptionPosition < subscriptionTypes.size()) {
            if (getSelectedSubscription(selectedSubscriptionPosition) != null) {
                Log.i(TAG, "getSubscriptionValidities() - getSubscriptionType(" + selectedSubscriptionPosition + ") NOT NULL");
                return getSelectedSubscription(selectedSubscriptionPosition).getOptions();
            } else {
                Log.i(TAG, "getSubscriptionValidities() - getSubscriptionType(" + selectedSubscriptionPosition + ") IS NULL");
                return null;
            }
        } else {
            Log.i(TAG, "getSubscriptionValidities() - mScubscriptions ARE NULL OR mSelectedSubscriptionTypePosition OUT OF RANGE");
            return null;
        }
    }

    /**
     * Asks for confirmation only when validateForm passes. The dialog's confirm action calls
     * onPaymentRequested, which sends the form to the payment sheet.
     */
    public void pay() {
        if (validateForm()) {
            Resources res = getActivity().getApplicationContext().getResources();

            String title = res.getString(R.string.summary_label);
            String message = res.getString(R.string.create_subscription_summary, summaryText, licensePlateText.getText(), getComuneName());
            SubscriptionsFormFragment thisFragment = this;
            ((MainActivity) getActivity()).showAlertDialog(title, message, false,
                    getActivity().getResources().getString(R.string.cancel_label), null,
                    getActivity().getResources().getString(R.string.price_review_pay_label),
                    () -> thisFragment.onPaymentRequested(),
                    null, null);

        }
    }

    /**
     * Builds parallel lists of names and ids. The dialog returns the chosen id string to
     * onItemSelected2. It cannot be cancelled, and comuneSelectorOpen stays set until the dialog
     * reports back.
     */
    public void showComuneSelector() {
        if (!comuneSelectorOpen) {
            List<Comune> currentList = getComuni();
            ArrayList<String> values = new ArrayList<String>();
            ArrayList<String> ids = new ArrayList<String>();

            if (currentList != null) {
                Iterator i = currentList.iterator();
                while (i.hasNext()) {
                    Comune comune = (Comune) i.next();
                    values.add(comune.getName());
                    ids.add(String.valueOf(comune.getId()));
                }
            }

            ListDialogFragment newFragment = ListDialogFragment.newInstance(String.valueOf(getComuneId()), values, ids);
            comuneSelectorOpen = true;
            newFragment.setListener(formFragment);
            newFragment.setCancelable(false);
            newFragment.show(getActivity().getSupportFragmentManager(), "FilteredComuniSelectorFragmentDialog");
        }
    }

    /**
     * The flag is set before the sheet opens, so a back press during the sheet closes it rather
     * than leaving the form.
     */
    protected void openLicensePlateSelection() {
        licensePlateSelecting = true;
        licensePlateSelectionFragment.show();
    }

    protected void hideLicensePlateSelection() {
        licensePlateSelectionFragment.hide();
    }

    /**
     * The dialog gets type names and ids with the current type preselected, and returns the chosen
     * index to onSelected.
     */
    public void showSubscriptionTypeSelector() {
        ArrayList<String> values = new ArrayList<String>();
        ArrayList<String> ids = new ArrayList<String>();


        if (subscriptionTypes != null) {
            for (Abbonamento abbonamento : subscriptionTypes) {
                values.add(abbonamento.getName());
                ids.add(abbonamento.getId());
            }
        }

        Log.d(TAG, "showValiditiesSelector selected id = " + selectedValidityId);
        ListSelectorFragment newFragment = ListSelectorFragment.newInstance(selectedSubscriptionId, values, ids);
        newFragment.setListener(formFragment);
        newFragment.setCancelable(false);
        newFragment.show(getActivity().getSupportFragmentManager(), "ValiditiesSelectorFragmentDialog");
    }

    /**
     * The choice depends on getSelectedValidityType: "options" opens the option dialog, whose
     * index goes to onDialogOption; "date" opens a date picker whose result goes to onDateChosen.
     * When no type is chosen nothing opens.
     */
    public void showValiditySelector() {
        Log.i(TAG, "showValiditiesSelector");

        if (getSelectedValidityType() != null) {
            Log.i(TAG, "getSelectedSubscriptionValidityType = " + getSelectedValidityType());
        } else {
            Log.i(TAG, "getSelectedSubscriptionValidityType  NULL");
        }

        if (getSelectedValidityType() != null && getSelectedValidityType().equals("options")) {
            ArrayList<String> values = new ArrayList<String>();
            ArrayList<String> ids = new ArrayList<String>();

            List<OpzioneAbbonamento> currentList = getSubscriptionValidities2();
            if (currentList != null) {
                Iterator i = currentList.iterator();
                while (i.hasNext()) {
                    OpzioneAbbonamento validity = (OpzioneAbbonamento) i.next();
                    values.add(validity.getDescrizione());
                    ids.add(validity.getId());
                }
            }

            Log.d(TAG, "showValiditiesSelector selected id = " + selectedValidityId);
            OptionSelectorDialog newFragment = OptionSelectorDialog.newInstance(selectedValidityId, values, ids);
            newFragment.setListener(formFragment);
            newFragment.setCancelable(false);
            newFragment.show(getActivity().getSupportFragmentManager(), "ValiditiesSelectorFragmentDialog");

        } else if (getSelectedValidityType() != null && getSelectedValidityType().equals("date")) {
            // Stays 0 when the type has no meta or no max_data, and is passed to the date picker
            // that way.
            long maxDateMillis = 0;
            Abbonamento a = getSelectedSubscription(selectedSubscriptionPosition);
            if (a != null && a.getMeta() != null) {
                MetaAbbonamento meta = a.getMeta();
                if (meta.getMaxData() != null) {
                    Calendar maxDate = Calendar.getInstance();
                    String max_data = meta.getMaxData();
                    Log.i(TAG, "max_data = " + max_data);
                    // max_data is expected as year-month-day joined by dashes. The month part is
                    // lowered by one because Calendar months are zero-based, so "03" becomes MONTH
                    // 2. The time of day stays the current one.
                    String tmp[] = max_data.split("-");
                    maxDate.set(Calendar.YEAR, Integer.valueOf(tmp[0]));
                    maxDate.set(Calendar.MONTH, Integer.valueOf(tmp[1]) - 1);
                    maxDate.set(Calendar.DAY_OF_MONTH, Integer.valueOf(tmp[2]));

                    maxDateMillis = maxDate.getTimeInMillis();
                    Log.i(TAG, "maxDateMillis = " + maxDateMillis);
                }
            }

            Log.i(TAG, "max_data in millis = " + maxDateMillis);


            Log.d(TAG, "showValiditiesSelector selected id = " + selectedValidityId);
            DatePickerSelectorFragment newFragment = DatePickerSelectorFragment.newInstance(selectedYear, selectedMonth, selectedDay, maxDateMillis);
            newFragment.setDateListener(formFragment);
            newFragment.setCancelable(false);
            newFragment.show(getActivity().getSupportFragmentManager(), "DatePickerSelectorFragmentDialog");
        }
    }

    /**
     * Opens only when there are at least two zones. The sorted zone names serve as both labels and
     * ids, and the chosen index goes to onItemSelected and then setZone.
     */
    public void showZoneSelector() {
        if (zones.size() > 1) {
            Log.d(TAG, "showZoneSelector selected id = " + selectedZoneId);
            ZoneSelectorDialog newFragment = ZoneSelectorDialog.newInstance(selectedZoneId, zones, zones);
            newFragment.setListener(formFragment);
            newFragment.setCancelable(false);
            newFragment.show(getActivity().getSupportFragmentManager(), "ZoneSelectorFragmentDialog");
        }

    }

    /**
     * Picks a city once the list is loaded. It restores the saved one first; if none is saved and
     * there is exactly one city, it takes that one. With several cities and none chosen, it waits
     * for the user to tap the city row. Once a city is set, types are fetched when none are
     * loaded, otherwise the type widgets are initialised.
     */
    public void checkComuni() {
        Comune comuneToSet = null;

        Log.d(TAG, "Check comuni...");
        List<Comune> comuni = getComuni();
        if (comuni != null) {
            if (getSelectedComune() != null) {
                comuneToSet = getSelectedComune();
                setComune(comuneToSet);
            }
            if (comuni.size() == 1 && comuneToSet == null) {
                comuneToSet = comuni.get(0);
                setComune(comuneToSet);
            }
            if ((comuni.size() > 1) && (comuneToSet == null)) {
                Log.d(TAG, "Comuni size is " + comuni.size() + " showSelector");
            } else {
                if (comuneToSet != null) {
                    if (subscriptionTypes == null && getComuneId() != null) {
                        if (progressDialog == null) {
                            progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, null, true);
                        }
                        Log.i(TAG, "checkComuni, no subscriptions found, start task");
                        fetchSubscriptions();
                    } else {
                        Log.i(TAG, "checkComuni, subscriptions found init form");
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        initSubscriptionType();
                    }
                }
            }
        } else {
            Log.i(TAG, "checkComuni, comuni is null");
        }
    }


    /**
     * The order is: close the plate sheet, then hide the payment sheet if it is showing, then pop
     * this fragment's back stack. When that stack is empty it returns to the first section.
     */
    @Override
    public void backButtonPressed() {
        Log.d(TAG, "BACK BUTTON PRESSED!!");
        if (licensePlateSelecting) {
            hideLicensePlateSelection();
        } else if (paymentFragment.sheetVisible) {
            paymentFragment.hidePaymentSheetIfAllowed(true);
        } else {
            if (getParentFragmentManager().getBackStackEntryCount() == 0) {
                if (getActivity() != null && getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).openFirstSection();
                }
            } else {
                getParentFragmentManager().popBackStack();
            }
        }
    }

    /**
     * With several types, none is chosen, so the user must pick one. With exactly one, the current
     * index is kept if set, otherwise index 0 is taken. An empty list leaves nothing chosen, and a
     * null list changes nothing.
     */
    protected void initSubscriptionType() {
        if (subscriptionTypes != null) {

            if (subscriptionTypes.size() > 1) {
                setSubscriptionType(-1);
            } else if (subscriptionTypes.size() == 1) {
                Log.i(TAG, "initSubscriptionType subscriptions.size = " + subscriptionTypes.size());
                if (selectedSubscriptionPosition >= 0) {
                    setSubscriptionType(selectedSubscriptionPosition);
                } else {
                    setSubscriptionType(0);
                }

            } else {
                Log.i(TAG, "initSubscriptionType subscriptions.size is 0");
                setSubscriptionType(-1);
            }
        }

    }

    /**
     * Options win when a type has both options and meta. The returned "options", "date" or null
     * decides the selector opened, the parameter sent and the check applied in validateForm.
     */
    @Nullable
    protected String getSelectedValidityType() {
        Abbonamento selectedSubscription = getSelectedSubscription(selectedSubscriptionPosition);
        if (selectedSubscription != null) {
            if (selectedSubscription.getOptions() != null) {
                Log.i(TAG, "getSelectedSubscriptionValidityType() has opzioni");
                return "options";
            } else if (selectedSubscription.getMeta() != null) {
                Log.i(TAG, "getSelectedSubscriptionValidityType() has meta");
                return "date";
            }
        }
        Log.i(TAG, "getSelectedSubscriptionValidityType()  meta and opzioni not found");
        return null;
    }

    /**
     * Returns the type at selectedSubscriptionPosition, or null when that index is outside
     * subscriptionTypes.
     */
    protected Abbonamento getSelectedSubscription(int position) {
        if (selectedSubscriptionPosition >= 0 && selectedSubscriptionPosition < subscriptionTypes.size()) {
            return subscriptionTypes.get(selectedSubscriptionPosition);
        }
        return null;
    }

    /**
     * Resets the registered views in formKeys order. The plate field is skipped, so a typed or
     * chosen plate survives a city change or a purchase. Zone, type and validity go through their
     * setters, so linked state and the payment sheet reset too. Any other TextView, such as the
     * price, is set to "-".
     */
    protected void clearFormElements() {
        Log.i(TAG, "CLEARING FORM ELEMENTS");
        for (String key : formKeys) {
            View view = viewsByKey.get(key);
            if (key.equals("license_plate")) {
                continue;
            }
            if (view instanceof EditText) {
                ((EditText) view).setText("");
            } else if (view instanceof TextView) {
                switch (key) {
                    case "zone_value":
                        setZone(-1);
                        break;
                    case "subscription_type":
                        setSubscriptionType(-1);
                        break;
                    case "subscription_validity":
                        updateValidityDisplay();
                        break;
                    default:
                        ((TextView) view).setText("-");
                        break;
                }
            }
        }
    }

    /**
     * Fixes the keys that clearFormElements walks, and in which order.
     */
    protected void registerFormViews() {
        formKeys.add("subscription_type");
        formKeys.add("zone_value");
        formKeys.add("subscription_validity");
        formKeys.add("price");
        formKeys.add("license_plate");

        viewsByKey.put("subscription_type", subscriptionTypeValueView);
        viewsByKey.put("zone_value", zoneValueView);
        viewsByKey.put("subscription_validity", validityValueView);
        viewsByKey.put("price", priceValueView);
        viewsByKey.put("license_plate", licensePlateText);
    }


    /**
     * Checks in order: city, type, validity (option id or full date, depending on the type), then
     * plate. The first failure is shown in an alert, and its OK action goes to
     * onLicensePlateErrorAction, which acts only on the plate error. Returns true when nothing
     * failed.
     */
    protected boolean validateForm() {
        String errMessage;
        Abbonamento selectedSubscription = getSelectedSubscription(selectedSubscriptionPosition);
        Log.d(TAG, "first check form");
        if (getSelectedComune() == null) {
            errMessage = getResources().getString(R.string.error_city);
        } else if (selectedSubscriptionId.equals("")) {
            errMessage = getResources().getString(R.string.error_subscription_type);
        } else if (selectedSubscription != null && selectedSubscription.getOptions() != null
                && selectedValidityId.equals("")) {
            errMessage = getResources().getString(R.string.error_subscription_validity);
        } else if (selectedSubscription != null && selectedSubscription.getMeta() != null
                && (selectedYear == -1 || selectedMonth == -1 || selectedDay == -1)) {
            errMessage = getResources().getString(R.string.error_subscription_validity);
        } else if (licensePlateText.getText().toString().length() == 0) {
            Log.d(TAG, "first check form, license plate is null");
            errMessage = getResources().getString(R.string.error_license_plate);
        } else {
            errMessage = null;
        }

        Log.d(TAG, "first check form, license plate length = " + licensePlateText.getText().toString().length());
        if (errMessage != null) {
            SubscriptionsFormFragment thisFragment = this;
            ((MainActivity) getActivity()).showAlertDialog(getActivity().getResources().getString(R.string.error_generic), errMessage, false, getActivity().getResources().getString(R.string.ok_label), () -> thisFragment.onLicensePlateErrorAction(errMessage), null, null, null, null);
            return false;
        } else {
            return true;
        }
    }

    /**
     * A tap does nothing with one city or none, since checkComuni has already set the only city.
     */
    private void onCityClick(View v) {
        Log.d(TAG, "mCityValue onClick");
        List<Comune> comuni = getComuni();
        if (comuni != null) {
            if (comuni.size() > 1) {
                Log.d(TAG, "mCityValue onClick - cities are not null");
                showComuneSelector();
            }
        }
    }

    private void onZoneClick(View view) {
        showZoneSelector();
    }

    /**
     * With a single type, the tap does nothing; initSubscriptionType has already chosen that type.
     */
    private void onSubscriptionTypeClick(View view) {
        Log.d(TAG, "mSubscriptionTypeValue onClick");
        if (subscriptionTypes != null) {
            if (subscriptionTypes.size() > 1) {
                Log.d(TAG, "mSubscriptionTypeValue onClick - validities are not null");
                showSubscriptionTypeSelector();
            }
        }
    }

    private void onValidityClick(View view) {
        Log.d(TAG, "mSubscriptionValidityValue onClick");
        showValiditySelector();
    }

    private void onPayClick(View view) {
        Log.d(TAG, "Pay onClick");
        pay();
    }

    /**
     * The field starts non-focusable. A logged-in user gets the plate selection sheet; anyone else
     * makes it focusable by touch, so the keyboard can be used. Returning false lets the EditText
     * handle the touch as usual.
     */
    private boolean onLicensePlateTouch(View v, MotionEvent event) {
        if (SessionData.INSTANCE.get("SD_LoggedUser") != null) {
            openLicensePlateSelection();
        } else {
            v.setFocusableInTouchMode(true);
        }
        return false;
    }

    /**
     * DONE saves the typed plate and moves focus away; NEXT only saves it. Returning false keeps
     * the default IME handling.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
        Log.d(TAG, "onEditor ACTION ID = " + actionId + " e ACTION DONE = " + EditorInfo.IME_ACTION_DONE);
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            Log.d(TAG, "ACTION DONE - Clear focus thanks");
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    clearAndHideFocus();
                });
            }

        } else if ((actionId == EditorInfo.IME_ACTION_NEXT)) {
            Log.d(TAG, "ACTION NEXT - Save license plate");
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    saveLicensePlate();
                });
            }
        }
        return false;
    }

    private void clearAndHideFocus() {
        ParkingUtils.instance.setLastLicensePlate(requireContext(), licensePlateText.getText().toString());
        licensePlateText.clearFocus();
        focusThiefView.requestFocus();
    }

    private void saveLicensePlate() {
        ParkingUtils.instance.setLastLicensePlate(requireContext(), licensePlateText.getText().toString());
    }

    /**
     * Acts only while resumed is true. A PARes extra is stored and flags the VBV step as complete
     * for the next onResume. Without it, the payment state is cleared, and an alert appears only
     * when the "error" extra equals "yes". A cancelled result is only logged.
     */
    private void onVbvResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Log.i(TAG, "VBV completed");
            final Intent data = result.getData();
            if (resumed) {
                if (data != null && data.getStringExtra("PARes") != null) {
                    paymentPaRes = data.getStringExtra("PARes");
                    vbvCompleted = true;
                } else {
                    if (data != null && data.getStringExtra("error") != null && data.getStringExtra("error").equals("yes")) {
                        ((MainActivity) getActivity()).showAlertDialog(null, getResources().getString(R.string.error_generic), true, getResources().getString(R.string.ok_label), null, null, null, null, null);
                    }
                    paymentInProgress = false;
                    pendingPaymentId = null;
                    vbvCompleted = false;
                }
            }

        } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
            Log.i(TAG, "VBV canceled");
        }
    }

    /**
     * The keyboard's back key saves the typed plate and moves focus off the field, as DONE does.
     */
    private void onLicensePlateBack(EditTextBackEvent editText, String text) {
        ParkingUtils.instance.setLastLicensePlate(requireContext(), licensePlateText.getText().toString());
        licensePlateText.clearFocus();
        focusThiefView.requestFocus();
    }

    /**
     * The confirmation dialog's Kotlin callback expects a Unit result; null is returned for it.
     */
    private Unit onPaymentRequested() {
        sendSubscriptionForm();
        return null;
    }

    /**
     * Only the plate error gets a follow-up. Logged-in users get the plate sheet; others get a
     * focused field with the soft keyboard shown.
     */
    private Unit onLicensePlateErrorAction(String errorMessage) {
        if (errorMessage.equals(getResources().getString(R.string.error_license_plate))) {
            if (SessionData.INSTANCE.get("SD_LoggedUser") != null) {
                openLicensePlateSelection();
            } else {
                licensePlateText.setFocusableInTouchMode(true);
                licensePlateText.setFocusable(true);
                licensePlateText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(licensePlateText, InputMethodManager.SHOW_IMPLICIT);
            }
        }

        return null;
    }

    /**
     * Result of the city dialog. The city whose id string equals the selection is applied, and the
     * previous choices and labels are cleared. Types are then fetched for the current city, even
     * when no id matched. The flag is cleared on every path, so the dialog can open again.
     */
    @Override
    public void onItemSelected2(DialogFragment dialog, String selection, int index) {
        List<Comune> comuni = getComuni();

        boolean found = false;
        if (comuni != null) {
            Log.d(TAG, "Looking for comuneid  = " + selection);
            Iterator i = comuni.iterator();
            while (i.hasNext() && !found) {
                Comune comune = (Comune) i.next();
                if (comune != null && selection.equals(String.valueOf(comune.getId()))) {
                    found = true;
                    Log.d(TAG, "FOUND comuneid  = " + selection);
                    setComune(comune);
                    resetSelection();
                    clearFormElements();
                } else {
                    if (comune == null) {
                        Log.e(TAG, "comune IS NULL");
                    }
                }
            }
            if (!found) {
                Log.d(TAG, "NOT FOUND comuneid  = " + selection);
            }

            if (progressDialog == null) {
                progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, null, true);
            }
            fetchSubscriptions();
        }

        dialog.dismiss();
        comuneSelectorOpen = false;
    }

    /**
     * index points into the sorted zones list.
     */
    @Override
    public void onItemSelected(DialogFragment dialog, String selection, int index) {
        setZone(index);

    }

    @Override
    public void onSelected(DialogFragment dialog, String selection, int index) {
        setSubscriptionType(index);
    }

    @Override
    public void onDialogOption(DialogFragment dialog, String selection, int index) {
        setValidity(index);
    }

    @Override
    public void onDateChosen(DialogFragment dialog, int year, int month, int day) {
        Log.d(TAG, "DATE SELECTED = " + year + " - " + month + " - " + day);
        setDate(year, month, day);
    }

    @Override
    public void onDialogCancel(DialogFragment dialog) {
        comuneSelectorOpen = false;
    }

    @Override
    public void onCancel(DialogFragment arg0) {

    }

    @Override
    public void onCancelled(DialogFragment dialog) {
    }

    @Override
    public void onDialogClosed(DialogFragment dialog) {
        comuneSelectorOpen = false;
    }

    /**
     * Sorts the zone names, so keys {"B","A"} become ["A","B"]. With two or more zones the row is
     * shown and reset to "no zone". Otherwise it is hidden, and types come straight from the
     * single-zone path in handleApiResult.
     */
    protected void initZones() {
        zones = new ArrayList<String>(subscriptionsPerZone.keySet());

        Collections.sort(zones);

        if (zones.size() > 1) {
            zoneRow.setVisibility(View.VISIBLE);
            setZone(-1);
        } else {
            zoneRow.setVisibility(View.GONE);
            zoneValueView.setText("-");
        }

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hideTimerViews();
        }
        // These names must match the strings compared in onReceiveBroadcast character for
        // character, leading space included. Observers are removed again in onDetach.
        Broadcaster.INSTANCE.addObserver(" Notification_UserLicensePlateNumbersDownloaded", this);
        Broadcaster.INSTANCE.addObserver("Notification_RefreshActiveSubscriptions", this);
        if (getActivity() != null) {
            // Clears every view model in the activity's store, so the ApiViewModel obtained in
            // onViewCreated is a new instance.
            getActivity().getViewModelStore().clear();
        }

    }

    @Override
    public void onDetach() {
        Broadcaster.INSTANCE.removeObserver(this);

        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SubscriptionsFormFragment thisFragment = this;
        // Activity-result launchers have to be registered while the fragment is being created,
        // before it is started, so this happens in onCreate.
        vbvLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> thisFragment.onVbvResult(result));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, TAG + " onCreateView!");
        rootView = inflater.inflate(R.layout.fragment_subscription_form, container, false);
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.subscription_root);
        zoneRow = rootView.findViewById(R.id.zone_row);
        cityValueView = rootView.findViewById(R.id.city_value);
        subscriptionTypeValueView = rootView.findViewById(R.id.subscription_type_value);
        zoneValueView = rootView.findViewById(R.id.zone_value);
        validityValueView = rootView.findViewById(R.id.subscription_validity_value);
        priceValueView = rootView.findViewById(R.id.price_value);
        priceDescriptionView = rootView.findViewById(R.id.price_description);
        subscriptionTypeAlertView = rootView.findViewById(R.id.subscription_type_alert);
        subscriptionTypeAlertContainer = rootView.findViewById(R.id.subscription_type_alert_container);
        focusThiefView = rootView.findViewById(R.id.focus_thief);
        licensePlateText = rootView.findViewById(R.id.license_plate_text);
        // Typed characters are turned to upper case as they are entered.
        licensePlateText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        licensePlateText.setText(ParkingUtils.instance.getLastLicensePlate(requireContext()));
        licensePlateText.setFocusable(false);
        SubscriptionsFormFragment thisFragment = this;
        licensePlateText.setOnTouchListener((view, event) -> thisFragment.onLicensePlateTouch(view, event));

        licensePlateText.setOnEditorActionListener((view, actionId, event) -> thisFragment.onEditorAction(view, actionId, event));
        licensePlateText.setEditTextBackListener((view, keyCode) ->
                thisFragment.onLicensePlateBack(view, keyCode)
        );
        vehicleInfoView = rootView.findViewById(R.id.vehicle_info);
        selectedLicensePlateColorView = rootView.findViewById(R.id.selected_license_plate_color);
        selectedLicensePlateDescriptionView = rootView.findViewById(R.id.selected_license_plate_description);


        // The plate sheet is added as a child fragment only once per fragment instance, because
        // the field keeps its value when the view is recreated.
        if (licensePlateSelectionFragment == null) {
            licensePlateSelectionFragment = LicensePlateSelectionFragment.newInstance();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(rootLayout.getId(), licensePlateSelectionFragment, "license_plate_selection_view");
            transaction.commit();
            licensePlateSelectionFragment.setContainerFragment(this);
            licensePlateSelectionFragment.setListener(this);
        }

        payButton = rootView.findViewById(R.id.pay);

        activeSubscriptionsTitle = rootView.findViewById(R.id.active_subscriptions_title);

        activeSubscriptionsList = (ListView) rootView.findViewById(R.id.active_subscriptions_list);
        activeSubscriptionsList.setOnTouchListener((v, event) -> disallowParentIntercept(v, event));
        setListViewHeight(activeSubscriptionsList);

        // A fresh list on each view creation; the adapter and handleApiResult share this one
        // instance.
        activeSubscriptions = new ArrayList<>();
        subscriptionAdapter = new SubscriptionAdapter(getActivity(), activeSubscriptions, null);
        activeSubscriptionsList.setAdapter(subscriptionAdapter);
        Log.d(TAG, "mActiveSubscriptionListAdapter IS CREATED");

        registerFormViews();

        dateCheckRunning = false;

        cityValueView.setOnClickListener(v -> thisFragment.onCityClick(v));
        zoneValueView.setOnClickListener(v -> thisFragment.onZoneClick(v));
        subscriptionTypeValueView.setOnClickListener(v -> thisFragment.onSubscriptionTypeClick(v));
        validityValueView.setOnClickListener(v -> thisFragment.onValidityClick(v));
        payButton.setOnClickListener(
                v -> {
                    thisFragment.onPayClick(v);
                }
        );

        // The payment fragment is added to the activity's content frame only after the first
        // layout pass, when the activity's toolbar root can be looked up. Each layout listener
        // removes itself on its first call, so it runs just once.
        paymentFragment = new PaymentFragment();
        paymentFragment.setCallbacks(this);
        /* used to add the payment fragment once the layout is ready */
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        FrameLayout frameLayout = (FrameLayout) ((MainActivity) getActivity()).toolbar.getRootView().findViewById(R.id.content_frame);


                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.add(frameLayout.getId(), paymentFragment);
                        transaction.commit();

                        frameLayout.getViewTreeObserver()
                                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                    }
                                });
                    }
                }
        );


        return rootView;
    }

    /**
     * The back-key listener is detached while paused. resumed stays true if a payment is in
     * progress, so a VBV result that arrives before onResume is still taken.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "OnPause");
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setBackButtonListener(null);

        }

        if (!paymentInProgress) {
            resumed = false;
        }
    }

    @Override
    public void onPaymentSheetHidden() {
    }

    @Override
    public void onPaymentSheetShown() {
    }

    @Override
    public void onPaymentFailed() {
    }

    public void onPaymentCancelled() {
    }

    @Override
    public void onLicensePlateSelectionClosed() {
        licensePlateSelecting = false;
    }


    /**
     * A downloaded plate list refreshes the active subscriptions, and while resumed it also
     * reloads the plate strip. A refresh request is skipped while a getSottoscrizioniAttive call
     * is already running.
     */
    @Override
    public void onReceiveBroadcast(@NonNull String name, @Nullable HashMap<String, Object> data) {
        if (name.equals(" Notification_UserLicensePlateNumbersDownloaded")) {
            fetchActiveSubscriptions();
           if (resumed) {
               loadLastLicensePlate();
           }
        } else if (name.equals("Notification_RefreshActiveSubscriptions")) {
            if (!APIClient.INSTANCE.isPerformingAction("getSottoscrizioniAttive")) {
                fetchActiveSubscriptions();
            }
        }
    }

    /**
     * Takes the back key, loads the cities when they are not in the session, and then, if the VBV
     * step finished, reopens the payment sheet after 500 ms; otherwise it refreshes the active
     * subscriptions. The plate field and strip are reloaded each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setBackButtonListener(this);
        }
        if (getActivity() != null) {
            Log.i(TAG, "onResume, activity is not null");
            resumed = true;
            if (getComuni() != null) {
                Log.i(TAG, "onResume, comuni is not null");
            } else {
                Log.i(TAG, "onResume, comuni IS NULL start get comuni task");
                if (progressDialog == null) {
                    progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, null, true);
                }
                fetchComuni();
            }
            if (vbvCompleted) {
                vbvCompleted = false;
                SubscriptionsFormFragment thisFragment = this;
                new Handler(Looper.getMainLooper()).postDelayed(() -> thisFragment.refreshValidityView(), 500);

            } else {
                fetchActiveSubscriptions();
            }
            loadLastLicensePlate();
        }
    }

    /**
     * The observer is tied to the view lifecycle, so it is removed when the view is destroyed and
     * not added twice when the view is recreated.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (viewModel == null) {
            viewModel = new ViewModelProvider(requireActivity()).get(ApiViewModel.class);
        }
        // The plate sheet clears the activity's view models when it attaches, after this point:
        // the payment sheet is handed this one, so the purchase results reach handleApiResult.
        paymentFragment.viewModel = viewModel;
        SubscriptionsFormFragment thisFragment = this;
        viewModel.getResults().observe(getViewLifecycleOwner(), result -> {
            thisFragment.handleApiResult(result);
        });
    }

    /**
     * After the text is set, loadLastLicensePlate fills in colour and description from the stored
     * plate info and the user's plates.
     */
    @Override
    public void onPlateSelected(LicensePlateSelectionFragment fragment, final String selected, final String color, final String description) {
        licensePlateText.setText(selected);
        licensePlateText.clearFocus();
        focusThiefView.requestFocus();
        loadLastLicensePlate();
    }

    /**
     * Hides the sheet and clears the choices. initSubscriptionType then re-picks the only type
     * when there is exactly one, and the active list is fetched again.
     */
    @Override
    public void onSubscriptionPurchased(Subscription subscription) {
        paymentFragment.hidePaymentSheet();
        resetSelection();
        clearFormElements();
        initSubscriptionType();
        fetchActiveSubscriptions();

    }

    @Override
    public void onParkingTicketPurchased(ParkingTicket ticket) {

    }

    /**
     * Base for CurrentDayChecker. requestStop only sets the flag that the run loop reads between
     * ticks.
     */
    class DateCheckThread extends Thread {
        boolean stopRequested = false;

        public void requestStop() {
            Log.d(TAG, "stop check current day timer...");
            stopRequested = true;
        }

    }

    /**
     * Works only when the chosen type carries meta. It shows the chosen day in long form and sets
     * price and sheet from the meta tariff. When meta has rules, they move a copy of the start day
     * to an end date and produce an interval label and summaryText from string templates.
     * Otherwise the label and summaryText are the long date alone.
     */
    protected void updateValidityText() {
        String validityString = "";
        SimpleDateFormat df = new SimpleDateFormat("EEEE, dd MMMM yyyy");
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, selectedYear);
        c.set(Calendar.MONTH, selectedMonth);
        c.set(Calendar.DAY_OF_MONTH, selectedDay);
        validityString = df.format(c.getTime());


        float price;
        summaryText = validityString;
        MetaAbbonamento meta = getSelectedSubscription(selectedSubscriptionPosition).getMeta();
        if (meta.getTariffa() != null) {
            priceValueView.setText(meta.getTariffa());
            priceDescriptionView.setText("");
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
            Currency euro = Currency.getInstance("EUR");
            format.setCurrency(euro);

            if (meta.getTariffa() != null) {
                price = Float.parseFloat(meta.getTariffa().replaceAll("[^\\d.]", ""));
                paymentFragment.setTotalPrice(getResources().getString(R.string.price_label2) + ": <b>" + format.format(price) + "</b>");
                paymentFragment.setSheetRatio(price);
            }
        }

        if (meta.getRegole() != null) {
            Date currentDate = c.getTime();
            // The end calendar is put at 10:00 AM on the chosen day. Only its date reaches the
            // output, where the end time is printed as 23:59.
            c.set(Calendar.HOUR, 10);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.AM_PM, Calendar.AM);

            String rules = meta.getRegole();
            Log.i(TAG, "RULES: " + rules);
            // Rules are tokens such as "+1 month", "-1 day" or "last day of this month", applied
            // left to right. Example: starting on the 15th, "+1 month -1 day" ends on the 14th of
            // the next month, and "+1 month last day of this month" ends on the last day of the
            // next month.
            String regex = "([+|-])([0-9]*)(?:[\\s]|^)(day|week|month|year)(?=[\\s]|$)|(?:[\\s]|^)(last day of this month)(?=[\\s]|$)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(rules);
            while (matcher.find()) {
                if (matcher.group(4) != null && matcher.group(4).equals("last day of this month")) {
                    c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                } else {
                    String sign = matcher.group(1);
                    Integer value = Integer.parseInt(matcher.group(2));
                    String field = matcher.group(3);

                    if (sign.equals("-")) {
                        // A minus sign negates the amount, so "-2 week" moves the end back two
                        // weeks.
                        value = -value;
                    }

                    switch (field) {
                        case "day":
                            c.add(Calendar.DAY_OF_YEAR, value);
                            break;
                        case "week":
                            c.add(Calendar.WEEK_OF_YEAR, value);
                            break;
                        case "month":
                            c.add(Calendar.MONTH, value);
                            break;
                        case "year":
                            c.add(Calendar.YEAR, value);
                            break;
                    }
                }
            }
            Date nextDate = c.getTime();
            String priceInterval = getActivity().getResources().getString(R.string.price_interval);
            summaryText = getActivity().getResources().getString(R.string.price_interval_notime);
            SimpleDateFormat sdfHour = new SimpleDateFormat("HH:mm");
            SimpleDateFormat sdfDate = new SimpleDateFormat("EEEE, dd MMMM yyyy");


            /* Se l'ora inizio è uguale ad oggi, con l'ora corretta, oppure 00:00*/
            if (ParkingUtils.instance.formatDate(currentDate).
                    equals(ParkingUtils.instance.formatDate(Calendar.getInstance().getTime()))) {
                // The start time is the current time only when the start day is today, since
                // selectedDate carries the clock time; any later day starts at 00:00.
                priceInterval = priceInterval.replace("{ORA_INIZIO}", sdfHour.format(currentDate));
            } else {
                priceInterval = priceInterval.replace("{ORA_INIZIO}", "00:00");
            }
            // Fills the placeholders of the interval template. summaryText below uses a template
            // without times that receives only the two dates.
            priceInterval = priceInterval.replace("{DATA_INIZIO}", sdfDate.format(currentDate)).
                    replace("{ORA_FINE}", "23:59").replace("{DATA_FINE}", sdfDate.format(nextDate));
            summaryText = summaryText.replace("{DATA_INIZIO}", sdfDate.format(currentDate));
            summaryText = summaryText.replace("{DATA_FINE}", sdfDate.format(nextDate));

            validityString = priceInterval;
        }
        validityValueView.setText(validityString);
        if (meta.getDescrizione() != null) {
            String validityDescription = meta.getDescrizione();
            if (validityDescription != null && !validityDescription.equals("")) {
                priceDescriptionView.setText(String.valueOf(validityDescription));
            } else {
                priceDescriptionView.setText("");
            }
        }
    }

    /**
     * Row adapter for the active subscriptions. It shares its list with the fragment's
     * activeSubscriptions, and a ViewHolder kept in each row's tag lets recycled rows skip the
     * findViewById calls.
     */
    public class SubscriptionAdapter extends BaseAdapter {
        protected List<Subscription> subscriptions;
        private LayoutInflater inflater;
        private Context context;
        protected View.OnClickListener clickListener;

        class ViewHolder {
            TextView titleView;
            TextView cityNameView;
            TextView priceView;
            TextView licensePlateView;
            TextView subscriptionTypeLabelView;
            TextView subscriptionTypeView;
            TextView descriptionView;
        }

        public SubscriptionAdapter(Context context, List<Subscription> subscriptions, View.OnClickListener clickListener) {
            this.context = context;
            this.subscriptions = subscriptions;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.clickListener = clickListener;
        }

        @Override
        public Subscription getItem(int position) {
            return subscriptions.get(position);
        }

        @Override
        public int getCount() {
            if (subscriptions != null) {
                return subscriptions.size();
            }

            return -1;
        }

        @Override
        public long getItemId(int position) {
            if (subscriptions != null) {
                // Row ids come from the subscription's numeric idAbbonamento string.
                return Long.parseLong(getItem(position).getIdAbbonamento());
            }

            return 0;
        }

        @Override
        public View getView(int index, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.active_subscription_row, null);
                holder = new ViewHolder();
                holder.titleView = view.findViewById(R.id.title);
                holder.priceView = view.findViewById(R.id.price);
                holder.licensePlateView = view.findViewById(R.id.license_plate);
                holder.cityNameView = view.findViewById(R.id.city_name);
                holder.subscriptionTypeLabelView = view.findViewById(R.id.subscription_type_label);
                holder.subscriptionTypeView = view.findViewById(R.id.subscription_type);
                holder.descriptionView = view.findViewById(R.id.subscription_description);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Subscription subscription = getItem(index);
            String priceInterval = "";
            // The title is an HTML interval only when both dates are present; otherwise it stays
            // empty.
            if (subscription.getDataInizio() != null && subscription.getDataFine() != null) {
                Date startDate = ParkingUtils.instance.parseDateTime(subscription.getDataInizio());
                Date endDate = ParkingUtils.instance.parseDateTime(subscription.getDataFine());
                priceInterval = ParkingUtils.instance.buildPriceIntervalHtml(requireContext(), startDate, endDate);
            }
            holder.titleView.setText(Html.fromHtml(priceInterval));
            String price = "";
            if (subscription.getCosto() != null) {
                // Formats with the euro sign and two decimals in the default locale, so 25.5
                // becomes "€25.50", or "€25,50" where the comma is the decimal separator.
                price = String.format("\u20ac%1$.2f", subscription.getCosto());
            }
            holder.priceView.setText(price);
            String targa = "";
            if (subscription.getTarga() != null) {
                targa = subscription.getTarga();
            }
            holder.licensePlateView.setText(targa);
            String cityName = "";
            if (subscription.getComune() != null) {
                cityName = subscription.getComune();
            }
            holder.cityNameView.setText(cityName);
            // A description, when present, replaces the type label and value. Otherwise the type
            // is shown and the description text is emptied, because recycled rows may still hold
            // an earlier one.
            if (subscription.getDescrizione() != null) {
                holder.subscriptionTypeLabelView.setVisibility(View.GONE);
                holder.subscriptionTypeView.setVisibility(View.GONE);
                holder.descriptionView.setVisibility(View.VISIBLE);
                holder.descriptionView.setText(subscription.getDescrizione());
            } else {
                holder.descriptionView.setVisibility(View.GONE);
                holder.subscriptionTypeLabelView.setVisibility(View.VISIBLE);
                holder.subscriptionTypeView.setVisibility(View.VISIBLE);
                String type = "";
                if (subscription.getTipologia() != null) {
                    type = subscription.getTipologia();
                }
                holder.subscriptionTypeView.setText(type);
                holder.descriptionView.setText("");
            }
            view.setOnClickListener(clickListener);
            return view;
        }
    }

}
