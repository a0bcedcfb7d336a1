/*
 * Shows one stored parking session as a live countdown page with buttons to stop it, extend it or
 * set a reminder for it. onCreateView picks the session from the locally stored list using the
 * "index" argument. onResume fills in the texts and calls initTimer, which starts a CountDownTimer
 * that redraws the remaining time every half second and switches the page to its expired state
 * when time runs out. Stopping goes through showStopConfirmDialog and sendStopRequest to the
 * shared ApiViewModel, whose result comes back to onStopResponse; the updated session is then
 * written back with saveParking and announced by broadcast. Broadcaster events for config
 * download, extension and widget stop keep the page in step with changes made elsewhere.
 */
package it.norrezo.android.parkappy;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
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
import it.norrezo.android.parkappy.model.ResultStopParkingTicket;
import it.norrezo.android.parkappy.model.Zona;
import it.norrezo.android.parkappy.model.api.StopParkingTicket;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.parking.util.ApiViewModel;
import app.parking.util.ParkingUtils;

import result.ApiResult;

import response.ApiResponse;

import kotlin.Unit;

/**
 * Acts as its own back-button listener, reminder-dialog listener and Broadcaster observer.
 * Broadcaster registration is tied to onAttach and onDetach, and back-button registration is tied
 * to onResume and onPause.
 */
public class ActiveParkFragment extends Fragment implements BackButtonPressedListener,
        NotificationMinutesDialog.OnMinutesSelectedListener, BroadcasterObserver {

    protected static String TAG = "ActiveParkFragment";
    ApiViewModel viewModel = null;

    public AlertDialog progressDialog = null;

    protected CountDownTimer timer;
    protected View rootView;

    protected TimerControlsFragment timerControls = null;
    protected ViewGroup container = null;
    protected JSONArray parkingsArray = null;
    protected JSONObject parkingJsonA = null;
    protected JSONObject parkingJsonB = null;
    /**
     * Session shown by this page. It is replaced by a fresh copy from storage in
     * refreshParkingState and when a PARKING_EXTENDED event with the same sessionId arrives, and
     * it is written back by saveParking.
     */
    protected Parking parking = null;
    /**
     * Position in the stored parking list, taken from the "index" argument; refreshParkingState
     * reloads the session by this position, not by sessionId.
     */
    protected int index = 0;

    protected TextView titleText;
    protected TextView timerText;
    protected TextView residualText;

    protected TextView extendButton;
    protected TextView stopButton;
    protected TextView notifyButton;

    protected TextView descriptionText;
    protected TextView estimatedPriceText;
    protected TextView alertText;
    protected TextView priceInfoText;

    protected RelativeLayout buttonsContainer;
    protected LinearLayout fadeBackground;
    protected ScrollViewExt scrollView;

    protected ProgressBar progressBar;

    /**
     * Guards initTimer so that only one CountDownTimer is created. onPause and the reload paths
     * set it back to false after cancelling the timer, so the next initTimer starts again from the
     * current time.
     */
    protected boolean timerStarted = false;

    /**
     * Loaded from resources in onCreateView and shown in alertText once the session has expired.
     */
    protected String expiredText = "";
    /**
     * Label line from the most recent tick, with localized unit names separated by colons; rebuilt
     * on every tick.
     */
    protected String remainingText = "";

    /**
     * Total length of the session in seconds, used as the progress bar maximum.
     */
    protected int maxSeconds = 0;

    /**
     * Set when the extend button is tapped while a "getConfig" call is still running; the
     * Notification_ConfigDownloaded event then opens the extend screen and clears the flag.
     */
    protected boolean waitingForConfig = false;

    protected boolean showParkingFee = false; // flag for showing or not the fee

    public ActiveParkFragment() {
        Log.d(TAG, " Constructor");
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Observers are removed in onDetach, so events only arrive while the fragment is attached.
        // These event names must match the ones compared in onReceiveBroadcast.
        Broadcaster.INSTANCE.addObserver("Notification_ConfigDownloaded", this);
        Broadcaster.INSTANCE.addObserver("it.norrezo.android.parkappy.intent.action.PARKING_EXTENDED", this);
        Broadcaster.INSTANCE.addObserver("it.norrezo.android.parkappy.intent.action.WIDGET_PARKING_STOPPED", this);

        if (getActivity() != null) {
            // Clearing the activity's ViewModelStore drops every ViewModel held there, so the
            // ViewModelProvider lookup in onViewCreated creates a new ApiViewModel instead of
            // reusing one that may already hold an earlier result.
            getActivity().getViewModelStore().clear();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView!");

        setHasOptionsMenu(true);

        // Get the bundle arguments
        final Bundle args = getArguments();
        // Without an "index" argument, parking stays null and bindViews and onResume skip all
        // session-specific setup. getArguments() must return a Bundle here.
        if (args.containsKey("index")) {
            Log.d(TAG, "FEE >  set bundle data");

            ArrayList<Parking> parkings = ParkingUtils.INSTANCE.readParkings(requireContext());

            index = args.getInt("index");
            Log.d(TAG, "CreateView for page at index = " + index);
            // An index past the end of the stored list (for example index 3 with two stored
            // sessions) leaves parking null instead of throwing.
            if (index < parkings.size()) parking = parkings.get(index);

            if (parking == null) Log.d(TAG, "mParking of " + index + " is null");
            else {
                Log.d(TAG, "mParking of " + index + " is NOT null");

                if (parking.price != null) Log.d(TAG, "FEE > parking fee of " + index + " IS NOT NULL");
                else Log.d(TAG, "FEE > parking fee of " + index + " IS NULL");

                Zona zone = parking.getZone();

                if (zone != null){
                    // The fee line in updateParkingDescription and the fee text in
                    // showParkingExpired depend on this flag, which is only set when the session
                    // has a zone.
                    showParkingFee = ParkingZone.hasFees(zone);
                    Log.d(TAG, "FEE > parking zone of " + index + " is NOT NULL");
                }
                else Log.d(TAG, "FEE > parking zone of " + index + " is NULL");
            }
        }

        // The layout is inflated without attaching it to container; the returned view is the one
        // the fragment manager attaches.
        View v = inflater.inflate(R.layout.fragment_active_park, container, false);

        // Get the root view that was inflated from the XML file
        rootView = v.findViewById(R.id.active_park_container);

        expiredText = getActivity().getResources().getString(R.string.parking_expired);

        // Setup the form with stored values
        bindViews();

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The ViewModel is scoped to the activity, so results from any request made on the same
        // ApiViewModel reach onStopResponse, which filters on the "fineSosta" action.
        if(viewModel == null) {
            viewModel = new ViewModelProvider(requireActivity()).get(ApiViewModel.class);
        }
        // Observation is bound to the view lifecycle, so results are delivered only while this
        // fragment's view exists.
        viewModel.getResults().observe(getViewLifecycleOwner(), this::onStopResponse);
    }

    /*
     * Binds variables to their controls
     */
    protected void bindViews() {

        // Must run after rootView is set in onCreateView, because every lookup below searches
        // inside that container.
        titleText = rootView.findViewById(R.id.timer_progress_title);
        timerText = rootView.findViewById(R.id.timer_progress_text);
        progressBar = rootView.findViewById(R.id.timer_progress_park);
        descriptionText = rootView.findViewById(R.id.parking_description);
        estimatedPriceText = rootView.findViewById(R.id.estimated_price);
        alertText = rootView.findViewById(R.id.timer_progress_alert);
        residualText = rootView.findViewById(R.id.timer_residual);
        priceInfoText = rootView.findViewById(R.id.parking_price_info);

        scrollView = rootView.findViewById(R.id.active_park_scroller);
        buttonsContainer = rootView.findViewById(R.id.active_park_buttons_container);
        fadeBackground = rootView.findViewById(R.id.fade_background);

        // Buttons section declarations
        stopButton = rootView.findViewById(R.id.stop_parking);
        // Click listeners are attached before the null check below, so they are set even when no
        // session was loaded.
        stopButton.setOnClickListener((v) -> onStopClick(v));
        extendButton = rootView.findViewById(R.id.extend_parking);
        extendButton.setOnClickListener((v) -> onExtendClick(v));
        notifyButton = rootView.findViewById(R.id.notify_parking);
        notifyButton.setOnClickListener((v) -> onNotifyClick(v));
        if (parking == null) return;
        updateNotifyButton(parking.minutes);

        // A missing or empty receipt code, which sendStopRequest would send as auth_code, greys
        // out all three buttons.
        if (parking.receiptCode == null || parking.receiptCode.equals("")) {
            disableButtons();
        }
    }

    protected void disableButtons() {
        // Colours and drawables come from the activity's resources; when the fragment is detached
        // the buttons are left unchanged.
        if (getActivity() == null) return;

        extendButton.setEnabled(false);
        extendButton.setTextColor(getActivity().getResources().getColor(R.color.non_active_button));

        Drawable iconD = getActivity().getResources().getDrawable(R.drawable.extend_parking_disabled);
        extendButton.setCompoundDrawablesWithIntrinsicBounds(iconD, null, null, null);

        stopButton.setEnabled(false);
        stopButton.setTextColor(getActivity().getResources().getColor(R.color.non_active_button));

        Drawable iconS = getActivity().getResources().getDrawable(R.drawable.stop_parking_disabled);
        stopButton.setCompoundDrawablesWithIntrinsicBounds(iconS, null, null, null);

        // The notify button also gets the no-notification text, replacing the label set by
        // updateNotifyButton.
        notifyButton.setEnabled(false);
        notifyButton.setTextColor(getActivity().getResources().getColor(R.color.non_active_button));
        notifyButton.setText(getActivity().getResources().getString(R.string.no_notification));

        Drawable iconN = getActivity().getResources().getDrawable(R.drawable.notify_parking_disabled);
        notifyButton.setCompoundDrawablesWithIntrinsicBounds(iconN, null, null, null);

    }

    protected void initTimer() {
        ParkingUtils parkingUtils = ParkingUtils.INSTANCE;

        // Get times in seconds
        Date now = parkingUtils.getNowWithOffset();
        Log.d(TAG, "InitTimer start date = " + parking.startDate);
        Log.d(TAG, "InitTimer Current date = " + now);

        // Elapsed seconds since the start and the total length from start to end are both measured
        // against the offset-adjusted clock from getNowWithOffset.
        int startSeconds  = parkingUtils.secondsBetween(parking.startDate, now);
        int totalSeconds  = parkingUtils.secondsBetween(parking.startDate, parking.endDate);

        Log.d(TAG, "Tot seconds timer = " + totalSeconds + " and seconds allready gone = " + startSeconds);

        // Calls made while a timer is already running do nothing; callers that want a restart
        // cancel the timer and reset timerStarted first.
        if (!timerStarted) startCountdown(totalSeconds, startSeconds); // not called yet
    }

    /**
     * Sets up the progress bar, then either counts down the remaining seconds or goes straight to
     * the expired view. Example: a session from 09:00 to 11:00 checked at 10:30 gives totalSeconds
     * 7200 and startSeconds 5400, so seconds is 1800 and the timer runs for 1,800,000 ms with a
     * tick every 500 ms.
     */
    private void startCountdown(int totalSeconds, int startSeconds) {

        timerStarted = true;

        maxSeconds = totalSeconds;
        progressBar.setMax(totalSeconds);
        progressBar.setProgress(maxSeconds);
        // Secondary progress starts at the elapsed seconds; after that, each tick sets it to the
        // remaining seconds.
        progressBar.setSecondaryProgress(startSeconds);

        int seconds = totalSeconds - startSeconds;

        // Check if parking is not expired and not paid
        if (seconds > 0 && !parking.paid) {

            Log.d(TAG, "Parking NOT expired");

            // Check if is residual
            if (parking.notified) {
                // A residual session still counts down, but it shows the residual summary and
                // disabled buttons instead of the normal description.
                Log.d(TAG, "Parking is residual");
                showParkingResidual();
            }
            Log.d(TAG, "TOT SECONDS TO ELABORATE = " + seconds);

            timer = new CountDownTimer(seconds * 1000L, 500) {

                private void hideButtons() {
                    disableButtons();
                }

                @Override
                public void onFinish() {
                    // On natural expiry the session is marked paid and saved before the UI
                    // changes, so a later reload also shows it as expired. The UI update is
                    // skipped when the fragment has no activity.
                    parking.paid = true;
                    saveParking();

                    if (getActivity() != null) {
                        showParkingExpired();
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {

                    // The remaining milliseconds become whole seconds, which drive both the
                    // progress bar and the text.
                    int seconds = (int) millisUntilFinished / 1000;

                    progressBar.setSecondaryProgress(seconds);

                    // Hiding buttons
                    if (seconds < 60 && getActivity() != null) {
                        // During the last minute every tick disables the buttons again, so stop,
                        // extend and notify cannot be used in the final 60 seconds.
                        getActivity().runOnUiThread(() -> hideButtons());
                    }

                    // Split seconds into days, hours, minutes and seconds
                    int[] durations = ParkingUtils.INSTANCE.splitDuration(seconds);

                    // Builds a template of unit placeholders joined by colons. Hours appear when
                    // there are hours or days; minutes and seconds always appear. Example: 3909
                    // seconds splits into 0 days, 1 hour, 5 minutes and 9 seconds, giving " hours
                    // : minutes : seconds ", which becomes "01:05:09" on the digits line. 309
                    // seconds gives " minutes : seconds " and "05:09".
                    String timeText = "";

                    if (durations[3] > 0) timeText = timeText + " days ";
                    if (durations[2] > 0 || !timeText.equals("")) {
                        if (timeText.length() > 0) timeText = timeText + ":";
                        timeText = timeText + " hours ";
                    }
                    if (timeText.length() > 0) timeText = timeText + ":";
                    timeText = timeText + " minutes ";
                    if (timeText.length() > 0) timeText = timeText + ":";
                    timeText = timeText + " seconds ";

                    // Digits line, e.g. 01:05:09
                    String digitsText = timeText.replace(" days ", String.format("%02d", durations[3]))
                            .replace(" hours ", String.format("%02d", durations[2]))
                            .replace(" minutes ", String.format("%02d", durations[1]))
                            .replace(" seconds ", String.format("%02d", durations[0]));

                    // Labels line, with localized unit names
                    remainingText = timeText.replace(" days ", " " + getActivity().getResources().getString(R.string.days) + " ");
                    // The same template is reused for the label line; each placeholder is replaced
                    // by its localized unit name, keeping the surrounding spaces.
                    remainingText = remainingText.replace(" hours ", " " + getActivity().getResources().getString(R.string.hours) + " ");
                    remainingText = remainingText.replace(" minutes ", " " + getActivity().getResources().getString(R.string.minutes) + " ");
                    remainingText = remainingText.replace(" seconds ", " " + getActivity().getResources().getString(R.string.seconds) + " ");

                    // Digits go on the first line and unit labels on the second.
                    String completeText = digitsText + "\n" + remainingText;

                    RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.4f);
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.light_grey));

                    SpannableString spannable = new SpannableString(completeText);

                    // The label line is found inside the combined text and shrunk to 40% size in
                    // light grey, leaving the digits at full size.
                    int start = completeText.indexOf(remainingText);
                    int end = start + remainingText.length();

                    spannable.setSpan(sizeSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    timerText.setText(spannable);
                }
            }.start();

        } else {

            Log.d(TAG, "Parking expired because..");

            if (parking.paid) Log.d(TAG, "is set as discarded");
            // A session already marked paid is only shown as expired. A session whose end time has
            // passed is also marked paid and saved first.
            if (seconds <= 0) {
                Log.d(TAG, "seconds (" + totalSeconds + ") are less than startSeconds(" + startSeconds + ")");
                parking.paid = true;
                saveParking();
            }

            showParkingExpired();
        }
    }

    protected void saveParking() {
        // The read-modify-write of the stored list is done under a lock on a string literal. Java
        // interns literals, so this is the same lock as any other block in the process that
        // synchronizes on the same literal.
        synchronized("PARKING_MONITOR") {

            int parkingIndex = -1;

            ArrayList<Parking> parkings = ParkingUtils.INSTANCE.readParkings(requireContext());

            // The loop does not stop at the first match, so if several stored entries share the
            // sessionId, the last one is the one replaced.
            for (int i = 0; i < parkings.size(); ++i) {
                Parking parkingAtPosition = parkings.get(i);

                if (parkingAtPosition.sessionId == parking.sessionId){
                    parkingIndex = i;
                }
            }

            // An unknown sessionId is appended instead, so saving always keeps the session in the
            // stored list.
            if (parkingIndex >= 0) {
                parkings.set(parkingIndex, parking);
            } else {
                parkings.add(parking);
            }

            ParkingUtils.INSTANCE.saveParkings(requireContext(), parkings);

        }
    }

    protected void refreshParkingState() {

        ParkingUtils parkingUtils = ParkingUtils.INSTANCE;

        // Reloads the session by list position. If the list has become shorter than index, the
        // session object already held is kept.
        ArrayList<Parking> parkings = parkingUtils.readParkings(requireContext());

        if (index < parkings.size()) {
            parking = parkings.get(index);
        }

        Log.d(TAG, "parking endDate  =  " + parking.endDate + " and current time = " + parkingUtils.getNowWithOffset());

        Date parkingEndDate  = parkingUtils.truncateSeconds(parking.endDate);
        Date nextMinuteDate  = parkingUtils.truncateSeconds(parkingUtils.addMinutes(parkingUtils.getNowWithOffset(), 1));

        Log.d(TAG, "parking endDate  =  " + parkingEndDate.getTime() + " and nextMinuteDate = " + nextMinuteDate.getTime());

        // A paid session stops the countdown and switches to the expired view.
        if (parking.paid) {

            timer.cancel();

            showParkingExpired();

        }
        else {
            Log.d(TAG, "B - parking endDate is after current date");

            // A session now flagged as residual gets a fresh timer, so the residual summary is
            // shown and the countdown still ends in showParkingExpired. An unpaid session without
            // the flag is left as it is.
            if (parking.notified) {
                Log.d(TAG, "B.1 - parking residual is true");

                if (timer != null) {
                    timer.cancel();
                }

                timerStarted = false;
                initTimer(); // Set the timer to endDate and when finish, showParkingExpired works again

            } else Log.d(TAG, "B.1 - parking residual is NOT true");
        }
    }

    protected void updateParkingDescription() {
        ParkingUtils parkingUtils = ParkingUtils.INSTANCE;

        // The start-to-end price interval text comes back as HTML and is rendered with
        // Html.fromHtml.
        String html = parkingUtils.buildPriceIntervalHtml(requireContext(), parking.startDate, parking.endDate);
        descriptionText.setText(Html.fromHtml(html));

        // Estimated price (if not already paid)
        if (!parking.paid) {
            Log.d(TAG, "FEE >  updateParkingDescription and estimated price");
            // The estimated amount is shown in bold after a euro sign; when showParkingFee is set,
            // the fee is added on a second line via <BR/>.
            String estimated = getActivity().getResources().getString(R.string.estimated_price) + " <b>\u20AC" + parkingUtils.formatPrice(parking.amount) + "</b>";

            if (showParkingFee) {
                Log.d(TAG, "FEE >  mShowParkingFee of " + index + " IS TRUE ");
                estimated = estimated + "<BR/>" + getActivity().getResources().getString(R.string.fee_label) + " <b>\u20AC" + parkingUtils.formatPrice(parking.price) + "</b>";
            }
            else Log.d(TAG, "FEE >  mShowParkingFee of " + index + " IS NOT TRUE ");

            estimatedPriceText.setText(Html.fromHtml(estimated));
        }
        else estimatedPriceText.setVisibility(View.GONE);
    }

    /**
     * Replaces the description, price info and estimate with a residual summary, then disables the
     * buttons.
     */
    protected void showParkingResidual() {
        Log.d(TAG, "ShowParkingResidual");
        ParkingUtils parkingUtils = ParkingUtils.INSTANCE;

        String current = parkingUtils.formatDate(parkingUtils.getNowWithOffset());
        String end = parkingUtils.formatDate(parking.endDate);

        String parkingRemaining = "";

        // When now and the end date format to the same string, the shorter same-day text with only
        // the end time is used; otherwise the end's weekday and full date are added. Newlines in
        // the resource strings become <br> because Html.fromHtml treats plain line breaks as
        // spaces.
        if (current.equals(end)) {
            DateFormat formatterHours = new SimpleDateFormat("HH:mm");

            parkingRemaining = String.format((getActivity().getResources().getString(R.string.parking_residual_same_day)).replace("\n", "<br>"),
                    "<b>\u20AC" + parkingUtils.formatPrice(parking.amount) + "</b>",
                    "<b>" + formatterHours.format(parking.endDate) + "</b>");
        } else {
            DateFormat formatterHours = new SimpleDateFormat("HH:mm");
            DateFormat formatterDays = new SimpleDateFormat("EEEE, dd MMMM yyyy");

            parkingRemaining = String.format((getActivity().getResources().getString(R.string.parking_residual)).replace("\n", "<br>"),
                    "<b>\u20AC" + parkingUtils.formatPrice(parking.amount) + "</b>",
                    "<b>" + formatterDays.format(parking.endDate) + "</b>" ,
                    "<b>" + formatterHours.format(parking.endDate) + "</b>");
        }

        residualText.setText(Html.fromHtml(parkingRemaining));
        residualText.setVisibility(View.VISIBLE);
        descriptionText.setVisibility(View.GONE);
        priceInfoText.setVisibility(View.GONE);
        estimatedPriceText.setVisibility(View.GONE);

        disableButtons();
    }

    protected void showParkingExpired() {

        Log.d(TAG, "FEE > showParkingExpired ");

        String ended;

        // The fee variant needs both the flag and a non-null price. Its bold total is amount plus
        // price, followed by each part on its own. Example: amount 2.00 and price 0.50 show a
        // total of 2.50, then 2.00 and 0.50.
        if (showParkingFee && parking.price != null) {
            Log.d(TAG, "FEE > showParkingExpired -  mShowParkingFee IS TRUE ");

            ended = getActivity().getResources().getString(R.string.parking_ended_with_fee,
                    "<b>\u20AC" + ParkingUtils.INSTANCE.formatPrice(parking.amount +
                            parking.price) + "</b>",
                    "\u20AC" + ParkingUtils.INSTANCE.formatPrice(parking.amount),
                    "\u20AC" + ParkingUtils.INSTANCE.formatPrice(parking.price));

        }
        else {
            ended = getActivity().getResources().getString(R.string.parking_ended,
                    "<b>\u20AC" + ParkingUtils.INSTANCE.formatPrice(parking.amount) + "</b>");
            Log.d(TAG, "FEE > showParkingExpired -  mShowParkingFee IS NOT TRUE ");
        }

        // replace new lines with "<br>"
        ended = ended.replace("\n", "<br>");

        Log.d(TAG, "parking ended = " + ended);

        // Hides the countdown and residual text, shows the expired alert and the final price,
        // refreshes the description, and then hides all three buttons.
        timerText.setVisibility(View.GONE);
        residualText.setVisibility(View.GONE);
        alertText.setText(expiredText);
        alertText.setVisibility(View.VISIBLE);
        priceInfoText.setVisibility(View.VISIBLE);

        priceInfoText.setText(Html.fromHtml(ended));

        // Update estimatedPriceText field
        updateParkingDescription();

        // ProgressBar
        progressBar.setSecondaryProgress(0);

        extendButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.GONE);

        notifyButton.setVisibility(View.GONE);
    }

    /**
     * Copies the server's stop result onto the session. Date, amount and fee keep their current
     * values when the response leaves them null; the paid and residual flags are always
     * overwritten.
     */
    protected void applyStopTicket(ResultStopParkingTicket stopParking) {
        Log.d(TAG, "Update parking record");

        if (stopParking.getDataFineSostaEffettiva() != null) {

            String endDate = stopParking.getDataFineSostaEffettiva();
            Log.d(TAG, "UPDATE parking record with data_fine_sosta_effettiva = " + endDate);

            // The actual end time reported by the server replaces the planned endDate, so the
            // description and any later timer use it.
            parking.endDate = ParkingUtils.INSTANCE.parseDateTime(endDate);
        }
        else Log.d(TAG, "CAN'T UPDATE parking record with data_fine_sosta_effettiva , IS NULL");

        if (stopParking.getCosto() != null) {
            parking.amount = stopParking.getCosto();
        }

        // A true residuo keeps the session open as residual (not paid, notified); false or missing
        // closes it as paid.
        if (stopParking.getResiduo() != null) {
            Log.d(TAG, "Residuo FOUND");
            if (!stopParking.getResiduo()) {
                Log.d(TAG, "Parking is not Residuo so discard it!");
                parking.paid = true;
                parking.notified = false;
            }
            else {
                Log.d(TAG, "Parking is Residuo so set it as residual");
                parking.paid = false;
                parking.notified = true;
            }
        }
        else {
            Log.d(TAG, "Residuo NOT FOUND so do nothing");
            parking.paid = true;
            parking.notified = false;
        }

        if (stopParking.getFee() != null) {
            Log.d(TAG, "FEE > Update parking, fee FOUND in json");
            parking.price = stopParking.getFee();
        }
        else Log.d(TAG, "FEE > Update parking, fee NOT FOUND in json");
    }


    /**
     * Fragment Primary Methods
     */

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "OnResume");

        // Remove local notifications of this parking
        if (parking != null) {

            // Cancels posted notifications with tags "0" and "1" for this sessionId, so alerts for
            // this session are cleared once its page is visible.
            Log.d(TAG, "try to remove local notifications");

            NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel("0", parking.sessionId);
            mNotificationManager.cancel("1", parking.sessionId);

            String title = getActivity().getResources().getString(R.string.active_parking_title,
                    "<b>" + parking.plateNumber + "</b>");

            titleText.setText(Html.fromHtml(title));

            updateParkingDescription();

            // Setup the notification button
            updateNotifyButton(parking.minutes);

            // Starts the countdown from the current time; onPause has already cancelled the
            // previous timer and cleared timerStarted.
            initTimer();
        }

        // Back presses reach backButtonPressed only while this page is resumed, because onPause
        // removes the listener.
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setBackButtonListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "OnPause");

        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setBackButtonListener(null);
        }

        // Cancelling here stops ticks from touching views while the page is not visible;
        // timerStarted is cleared so the next onResume builds a new timer.
        if (timer != null) {
            timer.cancel();
            timerStarted = false;
        }
    }

    @Override
    public void onDetach() {
        // Unregisters this fragment from every Broadcaster event it subscribed to in onAttach.
        Broadcaster.INSTANCE.removeObserver(this);
        super.onDetach();
    }

    //
    // Listener from Back Button
    //
    @Override
    public void backButtonPressed() {
        Log.d(TAG, "BACK BUTTON PRESSED!!");
        // With nothing on this manager's back stack the app returns to its first section;
        // otherwise the top entry, such as the extend screen, is popped.
        if (getParentFragmentManager().getBackStackEntryCount() == 0) {
            if (getActivity() != null && getActivity() instanceof MainActivity) {

                MainActivity activity = (MainActivity) getActivity();

                activity.openFirstSection();
            }
        }
        else getParentFragmentManager().popBackStack();
    }

    public void showNotifyMinutesSelector() {
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

        // On Android 12 (API 31) and later, if exact alarms are not allowed, the user is offered a
        // shortcut to system settings instead of the minutes picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                alarmManager != null &&
                !alarmManager.canScheduleExactAlarms()) {

            ((MainActivity)getActivity()).showAlertDialog(null, getResources().getString(R.string.allow_alarms_reminders), false,
                    getResources().getString(R.string.close_action),
                    null,
                    getResources().getString(R.string.go_to_settings_button),
                    () -> requestExactAlarmPermission(),
                    null, null);

        } else {
            // The picker receives the currently chosen minutes and the minutes left until the
            // session ends (for example 45 for 10:15 to 11:00); the choice comes back through
            // onMinuteSelected.
            int durationInMinutes = ParkingUtils.INSTANCE.minutesBetween(ParkingUtils.INSTANCE.getNowWithOffset(), parking.endDate);
            NotificationMinutesDialog ndf  = NotificationMinutesDialog.newInstance(parking.minutes, durationInMinutes);

            ndf.setListener(this);
            ndf.show(getActivity().getSupportFragmentManager(), "NotifyMinutesSelectorFragment");
        }
    }

    /**
     * Opens ExtendParkingFragment for this session in content_frame, sliding in from the bottom,
     * and adds it to the back stack so that Back returns here.
     */
    protected void showParkingDetailsScreen() {

        MainActivity activity = (MainActivity) getActivity();

        if (activity == null) return;

        Fragment parkingDetailsFragment = new ExtendParkingFragment();
        ((ExtendParkingFragment)parkingDetailsFragment).setParking(parking);

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Removing the listener before adding it stops repeated calls here from registering the
        // activity more than once.
        fragmentManager.removeOnBackStackChangedListener(activity);
        fragmentManager.addOnBackStackChangedListener(activity);

        transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom,
                                        R.anim.slide_in_bottom, R.anim.slide_out_bottom);

        transaction.replace(R.id.content_frame, parkingDetailsFragment);

        transaction.addToBackStack(null);

        transaction.show(parkingDetailsFragment);

        transaction.commit();
    }

    @SuppressLint("StringFormatMatches")
    protected void updateNotifyButton(int minutes) {
        String labelTitle = getActivity().getResources().getString(R.string.notify);
        String labelNotifications = getActivity().getResources().getString(R.string.no_notification);
        String minutesNotification = getActivity().getResources().getString(R.string.minutes_notification);
        String hourNotification = getActivity().getResources().getString(R.string.hour_notification);

        // 0 means no reminder, 1 to 59 are shown as minutes, and any other value is labelled as
        // one hour. Example: 15 gives the notify label followed by the minutes text formatted with
        // 15.
        if (minutes != 0) {

            if (minutes > 0 && minutes < 60) {
                labelNotifications = labelTitle + " " + String.format(minutesNotification, minutes);
            }
            else {
                labelNotifications = labelTitle + " " + String.format(hourNotification, 1);
            }
        }

        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

        // Without exact-alarm permission the button stays enabled but grey with an "unavailable"
        // text, so tapping it leads to the settings prompt in showNotifyMinutesSelector.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                alarmManager != null &&
                !alarmManager.canScheduleExactAlarms()) {

            notifyButton.setEnabled(true);
            notifyButton.setTextColor(getActivity().getResources().getColor(R.color.non_active_button));
            notifyButton.setText(getActivity().getResources().getString(R.string.notifications_not_available));
        } else {
            notifyButton.setTextColor(getActivity().getResources().getColor(R.color.active_button));
            notifyButton.setText(labelNotifications);
        }
    }

    private void onStopClick(@NonNull View v) {
        // runOnUiThread runs the action at once when called on the main thread, which is where
        // click listeners are delivered.
        if (getActivity() != null) {
            // Run on the Main UI Thread.
            getActivity().runOnUiThread(() -> showStopDialogOnUi());
        }
    }

    private void showStopDialogOnUi() {
        showStopConfirmDialog();
    }

    /**
     * Confirming calls sendStopRequest and cancelling does nothing; the host activity must be a
     * MainActivity.
     */
    protected void showStopConfirmDialog() {
        ((MainActivity)getActivity()).showAlertDialog(getActivity().getResources().getString(R.string.end_parking_title),
                getActivity().getResources().getString(R.string.are_you_sure),
                false,
                getActivity().getResources().getString(R.string.cancel_label),
                null,
                getActivity().getResources().getString(R.string.end_parking_button),
                () -> sendStopRequest(),
                null, null);
    }

    /**
     * Returns null typed as Unit so it can serve as the Kotlin callback of showAlertDialog. An
     * already open progress dialog is reused; onStopResponse dismisses it on both outcomes of
     * fineSosta.
     */
    private Unit sendStopRequest() {

        if (progressDialog == null) {
            progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, null, true);
        }

        // The request body holds the session id as id_sosta, this device's Android id and the
        // receipt code as auth_code.
        HashMap<String, String> params = new HashMap<>();
        params.put("id_sosta", String.valueOf(parking.sessionId));
        params.put("device_id", ParkingUtils.INSTANCE.getAndroidId(requireContext()));
        params.put("auth_code", parking.receiptCode);

        // Nothing is returned here; the response arrives through the viewModel results observed in
        // onViewCreated and is handled by onStopResponse under the action name fineSosta.
        viewModel.request("fineSosta", StopParkingTicket.class, ResponseType.JSON, params, HTTPMethod.POST,
                "parkappy", false, null, null
        );

        return null;
    }

    private void onStopResponse(ApiResult result) {
        // Success requires an ApiResponse whose status is "ok"; any other result, including
        // missing data, goes to the error branch.
        if (result.getData() != null &&
                result.getData() instanceof ApiResponse &&
                ((ApiResponse) result.getData()).getStatus().equals("ok")) {

            if (result.getAction() != null && result.getAction().equals("fineSosta")) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // Check if response session id is the same of current parking section
                Integer idSosta = ((StopParkingTicket) result.getData()).getResults().getIdSosta();

                // A response for a different session is only logged and leaves local state
                // unchanged; a null idSosta is treated as a match.
                if (idSosta != null && idSosta != parking.sessionId) {
                    Log.e(TAG, "Error parking id = " + parking.sessionId + " and Response parking id = " + idSosta);

                } else {

                    Bundle bnd = new Bundle();
                    if (parking.getZone() != null) {
                        bnd.putString("fare", String.valueOf(parking.getZone().getTariffId()));
                    }

                    // The end_parking analytics event carries the zone's tariff id as "fare" when
                    // the session has a zone.
                    if (getActivity() != null && getActivity() instanceof ParkAppBaseActivity) {
                        ((ParkAppBaseActivity)getActivity()).logEvent("end_parking", bnd);
                    }

                    // The id is captured before the session is updated and saved, and is used
                    // afterwards to cancel both notification slots.
                    int parkingId = parking.sessionId;

                    applyStopTicket(((StopParkingTicket) result.getData()).getResults());

                    Context context = requireContext();

                    // Saving must come after applyStopTicket so the stored entry holds the new end
                    // date, amount and flags.
                    saveParking();

                    HashMap<String, Object> data = new HashMap<>();
                    data.put("parking_id", String.valueOf(parking.sessionId));

                    ParkingUtils parkingUtils = ParkingUtils.INSTANCE;

                    // Both an in-app action and a widget broadcast carry parking_id, the key
                    // compared in onReceiveBroadcast for WIDGET_PARKING_STOPPED.
                    parkingUtils.sendBroadcastAction(context, "it.norrezo.android.parkappy.intent.action.WIDGET_PARKING_STOPPED", data);
                    parkingUtils.sendWidgetBroadcast(context, "it.norrezo.android.parkappy.intent.action.WIDGET_PARKING_STOPPED", data);

                    parkingUtils.cancelParkingNotification(context, parkingId, 0);
                    parkingUtils.cancelParkingNotification(context, parkingId, 1);

                    if (getActivity() instanceof MainActivity) {
                        MainActivity activity = (MainActivity) getActivity();

                        activity.requestReview();
                    }
                }
            }
        }
        else {
            // Failures are handled only for fineSosta. The message shown comes from the response
            // first, then the error object, then a generic string.
            if (result.getAction().equals("fineSosta")) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                String error = result.getData() != null &&
                        ((ApiResponse) result.getData()).getMessage() != null ?
                        ((ApiResponse) result.getData()).getMessage() :
                        (result.getError() != null ? result.getError().toString() : getString(R.string.error_generic));

                if (getActivity() != null) {
                    Log.e(TAG, "Error during parking start");

                    ((BaseActivity) getActivity()).showAlertDialog(getActivity().getResources().getString(R.string.error_generic), error, true,
                            getActivity().getResources().getString(R.string.cancel_label), null, null, null, null, null);
                }
            }
        }
    }

    private void onExtendClick(View v) {
        if (getActivity() != null) {
            // Run on the Main UI Thread.
            getActivity().runOnUiThread(() -> openExtendScreenIfReady());
        }
    }

    private void onNotifyClick(View v) {
        showNotifyMinutesSelector();
    }

    @Override
    public void onReceiveBroadcast(@NonNull String event, @Nullable HashMap<String, Object> userInfo) {
        switch (event) {
            case "Notification_ConfigDownloaded":
                // Opens the extend screen only when a tap was held back by
                // openExtendScreenIfReady.
                if (waitingForConfig) {
                    waitingForConfig = false;
                    showParkingDetailsScreen();
                }

                break;

            case "it.norrezo.android.parkappy.intent.action.PARKING_EXTENDED":
                if (userInfo != null && userInfo.get("id") != null) {
                    // The id arrives as a String and is parsed; events for another session are
                    // ignored.
                    int id = Integer.parseInt((String)userInfo.get("id"));

                    if (parking != null) {

                        if (id == parking.sessionId) {
                            Log.d(TAG, "mParking id is equal to intent id");

                            // Get the id and reset timer
                            if (timer != null) timer.cancel();

                            // Read the stored parking by id
                            Parking parkingReloaded = ParkingUtils.INSTANCE.findParkingById(requireContext(), id);

                            // On a match the timer is cancelled and the stored copy becomes the
                            // current session. If no stored copy is found, the old object stays
                            // and no timer is restarted.
                            if (parkingReloaded != null) {
                                parking = parkingReloaded;

                                timerStarted = false;

                                String title = getActivity().getResources().getString(R.string.active_parking_title,
                                        "<b>" + parking.plateNumber + "</b>");

                                titleText.setText(Html.fromHtml(title));

                                // Update description field (if tax amount is changed)
                                updateParkingDescription();

                                // Reload the timer with new expire date; a page behind the extend screen does it in onResume
                                if (isResumed()) initTimer();
                            }
                        }
                    } else Log.d(TAG, "mParking is null");
                }
                break;

            case "it.norrezo.android.parkappy.intent.action.WIDGET_PARKING_STOPPED":
                // Refresh the parking details when this parking was stopped

                if (userInfo != null && userInfo.get("parking_id") != null &&
                        Integer.parseInt((String) userInfo.get("parking_id")) == parking.sessionId) {

                    // A Handler built without arguments posts to the calling thread's Looper, so
                    // refreshParkingState runs on a later pass of that loop rather than inside the
                    // broadcast dispatch.
                    Handler mainHandler = new Handler();

                    mainHandler.post(() -> refreshParkingState());
                }

                break;

            default:
                break;
        }
    }

    /**
     * Opens the system screen where the user can allow exact alarms; returns null typed as Unit
     * for the Kotlin callback.
     */
    private Unit requestExactAlarmPermission() {
        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        startActivity(intent);

        return null;
    }

    @Override
    public void onMinuteSelected(DialogFragment dialog, String tag, int minutes) {

        // The choice is saved first so the stored session carries the new reminder minutes.
        parking.minutes = minutes;
        saveParking();

        Log.d(TAG, "On Item selected = " + minutes + " mintues");

        Context context = requireContext();

        ParkingUtils parkingUtils = ParkingUtils.INSTANCE;

        // Cancel the previous notification before scheduling a new one
        parkingUtils.cancelParkingNotification(context, parking.sessionId, 0);

        // Slot 0 is always cleared, and a new reminder is scheduled from endDate only for a
        // positive value, so choosing 0 turns the reminder off.
        if (parking.minutes > 0) {
            parkingUtils.scheduleParkingNotification(context, parking.endDate, parking.minutes, parking.sessionId, 0);
        }

        // updateNotifyButton changes views, so it is run through runOnUiThread.
        if (getActivity() != null) {
            // Run on the Main UI Thread.
            getActivity().runOnUiThread(() -> updateNotifyButton(minutes));
        }

    }

    private void openExtendScreenIfReady() {
        // While a getConfig call is in flight, the extend screen waits for
        // Notification_ConfigDownloaded; otherwise it opens at once.
        if (APIClient.INSTANCE.isPerformingAction("getConfig")) {
            waitingForConfig = true;
        }
        else {
            showParkingDetailsScreen();
        }
    }
}
