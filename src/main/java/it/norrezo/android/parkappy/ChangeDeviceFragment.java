/*
 * Runs the screen for moving an account to a new device, using one title, description and
 * two-button layout for every state: new device found, waiting for a response, approve a request,
 * and completed. The state shown comes from the fragment arguments at view creation, then from
 * broadcast events and from API results that a shared ApiViewModel delivers to handleResponse. A
 * timeout handler, armed from the change's timestamp plus timeout, closes the screen when this
 * device's pending request expires. A poll handler sends a post-login broadcast after five seconds
 * while waiting. Each exit finishes the host activity with a result code and, in some paths, the
 * mMustShowLoginView or mClearChangeDevice extras.
 */
package it.norrezo.android.parkappy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import it.norrezo.android.appengine.library.apiclient.HTTPMethod;
import it.norrezo.android.appengine.library.apiclient.ResponseType;
import it.norrezo.android.appengine.library.common.BackButtonPressedListener;
import it.norrezo.android.appengine.library.common.BaseActivity;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.BroadcasterObserver;
import it.norrezo.android.parkappy.model.ChangeDevice;
import it.norrezo.android.parkappy.model.api.ClearChangeDevice;
import it.norrezo.android.parkappy.model.api.PermitChangeDevice;
import it.norrezo.android.parkappy.model.api.RequestChangeDevice;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import app.parking.util.ApiViewModel;
import app.parking.util.ParkingUtils;

import result.ApiResult;
import response.ApiResponseData;
import kotlin.Unit;

public class ChangeDeviceFragment extends Fragment implements BackButtonPressedListener, BroadcasterObserver {
    protected static String TAG = "ChangeDeviceFragment";
    protected ScrollView contentView;
    protected ChangeDevice changeDevice;
    protected ImageView closeButton;
    protected TextView titleView;
    protected TextView descriptionView;
    protected Button firstButton;
    protected Button secondButton;
    /**
     * Set from the change_device_view argument, "request" or "approve"; only read in onCreateView
     * to pick the state when a change was passed in.
     */
    protected String viewMode;
    private FrameLayout container;
    private LinearLayout loadingLayout;
    /**
     * A non-null handler means a timeout is armed; startTimeoutTimer does nothing while it is set,
     * so each path that re-arms or sends a request first removes the callback and nulls both
     * fields.
     */
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;
    /**
     * Set by both completed states; after that the close button replays the first button's click
     * instead of asking to cancel.
     */
    private boolean completed = false;
    /**
     * Static so the static sendPostLoginIfResumed callback can read it without holding a fragment
     * reference; it is shared by every instance of this fragment.
     */
    private static boolean resumed = false;
    private Handler pollHandler;
    private Runnable pollRunnable;
    ApiViewModel viewModel = null;


    public ChangeDeviceFragment() {
        Log.d(TAG, "ChangeDeviceFragment Constructor");
    }

    /**
     * The "yes" label is paired with confirmCancel and the "no" label with no action, so only
     * confirming finishes the screen.
     */
    private void showCancelDialog() {
        ((ChangeDeviceActivity)getActivity()).showAlertDialog(null,
                getResources().getString(R.string.change_device_cancel_title),
                true, getResources().getString(R.string.alert_dialog_no),
                null, getResources().getString(R.string.alert_dialog_yes),
                this::confirmCancel, null, null);
    }

    /**
     * Arms a one-shot timer that fires when timestamp plus timeout, both in seconds, is reached.
     * Example: timestamp 1000, timeout 300, now 1200 gives expires 1300, a duration of 100 s and a
     * delay of 100000 ms. If the change has already expired, or a field or the device id is
     * missing, no timer is armed.
     */
    private void startTimeoutTimer(ChangeDevice changeDevice) {
        if (timeoutHandler == null) {
            // The change is stored even when no timer is armed, because confirmCancel and
            // onDeviceChangeTimeout read it later.
            this.changeDevice = changeDevice;

            String deviceId = ParkingUtils.instance.getAndroidId(requireContext());
            if (changeDevice != null &&
                    changeDevice.getTimeout() != null &&
                        changeDevice.getTimestamp() != null &&
                            deviceId != null &&
                            deviceId.length() > 0) {

                long interval = changeDevice.getTimeout();
                long changeTimestamp = changeDevice.getTimestamp();
                long expires = changeTimestamp + interval;
                // Milliseconds divided by 1000, so now is in the same seconds unit as the change's
                // timestamp.
                long now = Calendar.getInstance().getTime().getTime() / 1000;

                if (expires > now) {
                    long duration = expires - now;
                    Log.i(TAG, "Starting device change timer with duration " + duration);
                    timeoutHandler = new Handler();
                    timeoutRunnable = () -> this.onDeviceChangeTimeout(deviceId);
                    long runnableTime = duration * 1000;
                    timeoutHandler.postDelayed(timeoutRunnable, runnableTime);
                }
            }
        }
    }

    private void finishWithOk() {
        // Timers are removed first so a delayed timeout or poll callback cannot run after the
        // activity has finished.
        cancelTimers();

        if (getActivity() != null) {
            Intent result = new Intent();
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
        }
    }

    private void finishCanceled() {
        Intent intent = new Intent();
        getActivity().setResult(Activity.RESULT_CANCELED, intent);
        getActivity().finish();
    }

    private void finishWithLoginRequired() {
        Intent intent = new Intent();
        intent.putExtra("mMustShowLoginView", true);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Returns null as the Kotlin Unit the dialog callback expects. mClearChangeDevice is added
     * whenever a change is known. mMustShowLoginView is added when there is no change, or when the
     * change is this device's own pending request. Example: a pending change whose device_id
     * belongs to another device gets only mClearChangeDevice. With no activity or an empty device
     * id, nothing is finished.
     */
    private Unit confirmCancel() {
        String deviceId = ParkingUtils.instance.getAndroidId(requireContext());
        if (getActivity() != null &&
                deviceId != null &&
                deviceId.length() > 0) {

            Intent intent = new Intent();
            if (changeDevice != null) {
                intent.putExtra("mClearChangeDevice", true);
            }

            if (changeDevice == null ||
                    ((changeDevice.getDeviceId() != null &&
                            deviceId.equals(changeDevice.getDeviceId()) &&
                            changeDevice.getStatus() != null &&
                            changeDevice.getStatus().equals("pending")))) {
                intent.putExtra("mMustShowLoginView", true);
            }
            getActivity().setResult(Activity.RESULT_CANCELED, intent);
            getActivity().finish();
        }

        return null;
    }

    private void onDeviceChangeTimeout(String deviceId) {
        // Only this device's own pending request closes the screen on expiry; for any other
        // change, the timer firing leaves the screen as it is.
        if (changeDevice != null &&
                changeDevice.getDeviceId() != null &&
                    changeDevice.getStatus() != null &&
                        (deviceId.equals(changeDevice.getDeviceId())) &&
                            changeDevice.getStatus().equals("pending")) {

            if (getActivity() != null) {
                Intent intent = new Intent();
                intent.putExtra("mMustShowLoginView", true);
                getActivity().setResult(Activity.RESULT_CANCELED, intent);
                getActivity().finish();
            }
        }
    }

    /**
     * After completion, close acts as the completed screen's close button. Before that, it asks
     * for confirmation.
     */
    private void onCloseClicked(View view) {
        if (completed) {
            // The first button's listener at this point is the completed state's close handler, so
            // close ends through finishWithOk or finishWithLoginRequired, depending on which
            // completed state set it.
            firstButton.performClick();
        } else {
            showCancelDialog();
        }
    }

    /**
     * Only responses with status "ok" and a known request name change the screen. An error or a
     * failed call shows the content again, with the buttons it had.
     */
    private void handleResponse(ApiResult apiResult) {
        // Casting to ApiResponseData assumes every result type shares that base; only a status
        // equal to "ok" reaches the switch.
        if (apiResult.getData() != null &&
                ((ApiResponseData) apiResult.getData()).getStatus().equals("ok")) {

            if (apiResult.getAction() != null) {
                switch (apiResult.getAction()) {
                    case "requestChangeDevice": {
                        String deviceId = ParkingUtils.instance.getAndroidId(requireContext());
                        if (((RequestChangeDevice) apiResult.getData()).getChangeDevice() != null &&
                                ((RequestChangeDevice) apiResult.getData()).getChangeDevice() instanceof Map &&
                                deviceId != null &&
                                deviceId.length() > 0) {

                            // The change arrives as an untyped map, so JSON numbers come in as
                            // Double and are truncated to int for timestamp and timeout.
                            Map dict = (Map) ((RequestChangeDevice) apiResult.getData()).getChangeDevice();
                            ChangeDevice changeDevice = new ChangeDevice(
                                    (String) dict.get("status"),
                                    ((Double) dict.get("timestamp")).intValue(),
                                    ((Double) dict.get("timeout")).intValue(),
                                    (String) dict.get("device_id"),
                                    (String) dict.get("method"),
                                    (String) dict.get("code")
                            );

                            // Only a pending request created for this device switches to the
                            // waiting state; any other reply leaves the current views untouched.
                            if (changeDevice.getStatus() != null &&
                                    changeDevice.getDeviceId() != null &&
                                    changeDevice.getStatus().equals("pending") &&
                                    changeDevice.getDeviceId().equals(deviceId)) {

                                showPending(changeDevice);
                            }
                        }
                        break;
                    }
                    case "permitChangeDevice":
                        if (((PermitChangeDevice) apiResult.getData()).getChangeDevice() != null &&
                                ((PermitChangeDevice) apiResult.getData()).getChangeDevice() instanceof Map &&
                                ((Map) ((PermitChangeDevice) apiResult.getData()).getChangeDevice()).get("status").equals("ok")) {

                            // Other observers are told to log out before the completed screen is
                            // shown, because this device has handed over its access.
                            Broadcaster.INSTANCE.send("Notification_Logout", null);
                            showCompletedFromPermit();
                        }
                        break;
                }
            }
        } else {
            // Brings back the content with the buttons it had before the request, so the user can
            // retry.
            loadingLayout.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the content and removes any timeout, so an expiry while the permit call is in flight
     * cannot close the screen. The reply is handled by the permitChangeDevice case of
     * handleResponse. Returns null as the Unit the dialog callback expects.
     */
    private Unit requestPermit() {

        contentView.setVisibility(View.GONE);
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler = null;
            timeoutRunnable = null;
        }
        loadingLayout.setVisibility(View.VISIBLE);

        viewModel.request("permitChangeDevice",
                PermitChangeDevice.class,
                ResponseType.JSON,
                null,
                HTTPMethod.GET,
                "appyservices",
                false, null, null);

        return null;
    }

    /**
     * The confirm label is paired with requestPermit, so approval needs a second confirmation
     * before any request is sent.
     */
    private void onApproveClicked(View view) {
        ((ChangeDeviceActivity)getActivity()).showAlertDialog(getResources().getString(R.string.change_device_confirmation_title),
                getResources().getString(R.string.change_device_confirmation_text),
                true, getResources().getString(R.string.alert_dialog_cancel),
                null, getResources().getString(R.string.alert_dialog_confirm),
                this::requestPermit, null, null);
    }

    private void onRejectClicked(View view) {
        showCancelDialog();
    }

    private void onCompletedCloseClicked(View view) {
        finishWithOk();
    }

    private Unit onTimedOutOk() {
        finishWithLoginRequired();
        return null;
    }

    /**
     * Empty listeners replace the previous state's handlers, so hidden buttons in the waiting
     * state trigger nothing.
     */
    private static void noOpPending(View view) {

    }

    private static void noOpPendingSecond(View view) {

    }

    /**
     * Static and capture-free, so the pending poll callback keeps no reference to a detached
     * fragment; it broadcasts only while some instance is resumed.
     */
    private static void sendPostLoginIfResumed() {
        if (resumed) {
            Broadcaster.INSTANCE.send("Notification_PerformPostLogin", null);
        }
    }

    /**
     * Asks the server for a change confirmed on the old device (method "device"); the reply goes
     * to the requestChangeDevice case of handleResponse.
     */
    private void requestByDevice(View view) {
        contentView.setVisibility(View.GONE);
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler = null;
            timeoutRunnable = null;
        }
        loadingLayout.setVisibility(View.VISIBLE);

        HashMap<String, String> params = new HashMap<>();
        params.put("method", "device");
        viewModel.request("requestChangeDevice",
                RequestChangeDevice.class,
                ResponseType.JSON,
                params,
                HTTPMethod.POST,
                "appyservices",
                false, null, null);
    }

    /**
     * Same request as requestByDevice but with method "email", so the code is checked by email
     * instead.
     */
    private void requestByEmail(View view) {
        contentView.setVisibility(View.GONE);
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler = null;
            timeoutRunnable = null;
        }
        loadingLayout.setVisibility(View.VISIBLE);

        HashMap<String, String> params = new HashMap<>();
        params.put("method", "email");

        viewModel.request("requestChangeDevice",
                RequestChangeDevice.class,
                ResponseType.JSON,
                params,
                HTTPMethod.POST,
                "appyservices",
                false, null, null);
    }

    private void onCompletedOkClicked(View view) {
        finishWithLoginRequired();
    }

    /**
     * A single OK button whose action ends in finishWithLoginRequired.
     */
    private void showTimedOutDialog() {
        ((ChangeDeviceActivity)getActivity()).showAlertDialog(null,
                getResources().getString(R.string.change_device_request_canceled_or_timed_out),
                true, getResources().getString(R.string.ok_label),
                this::onTimedOutOk, null, null, null, null);
    }

    /**
     * Clears both handlers; nulling them also lets startTimeoutTimer arm a new timeout later.
     */
    private void cancelTimers() {
        if (pollHandler != null) {
            pollHandler.removeCallbacks(pollRunnable);
            pollHandler = null;
            pollRunnable = null;
        }
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler = null;
            timeoutRunnable = null;
        }
    }

    @Override
    public void backButtonPressed() {
        // Back follows the same path as the close button, including the cancel confirmation.
        // Without a view, back finishes as canceled.
        if (closeButton != null) {
            closeButton.performClick();
        } else {
            finishCanceled();
        }
    }

    /**
     * Registers for six screen events, which onReceiveBroadcast maps to states; onDetach removes
     * them all.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Broadcaster.INSTANCE.addObserver("Notification_ShowChangeDeviceRequest", this);
        Broadcaster.INSTANCE.addObserver("Notification_ShowChangeDeviceApprove", this);
        Broadcaster.INSTANCE.addObserver("Notification_ShowChangeDeviceApproved", this);
        Broadcaster.INSTANCE.addObserver("Notification_ChangeDeviceCanceledFromOtherDevice", this);
        Broadcaster.INSTANCE.addObserver("Notification_ShowChangeDevicePending", this);
        Broadcaster.INSTANCE.addObserver("Notification_CancelChangeDevice", this);

        if (getActivity() != null) {
            // Clearing the activity's store makes onViewCreated get a new ApiViewModel, so results
            // left from an earlier instance are not delivered to this one.
            getActivity().getViewModelStore().clear();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView!");

        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.fragment_changedevice, container, false);

        this.container = (FrameLayout)v.findViewById(R.id.changedevice_container);

        // The change comes in as a JSON string and is parsed with Moshi; if parsing throws, no
        // view is returned.
        if (getArguments() != null &&
                getArguments().containsKey("change_device_dict")) {

            Log.i(TAG, "CHANGE DEVICE DICT IS " + getArguments().getString("change_device_dict"));

            JsonAdapter<ChangeDevice> jsonAdapter = new Moshi.Builder().build().adapter(ChangeDevice.class);
            try {
                changeDevice = (ChangeDevice) jsonAdapter.fromJson(getArguments().getString("change_device_dict"));
            } catch (IOException e) {
                return null;
            }
        }

        if (getArguments() != null && getArguments().containsKey("change_device_view")) {
            viewMode = getArguments().getString("change_device_view");
        }

        contentView = this.container.findViewById(R.id.change_device_view);
        titleView = contentView.findViewById(R.id.change_device_view_title);
        descriptionView = contentView.findViewById(R.id.change_device_view_description);
        firstButton = contentView.findViewById(R.id.change_device_first_button);
        secondButton = contentView.findViewById(R.id.change_device_second_button);

        closeButton = this.container.findViewById(R.id.close);
        closeButton.setOnClickListener(this::onCloseClicked);

        loadingLayout = this.container.findViewById(R.id.loading);

        // Keeps this instance, its fields and the static timers' targets, across configuration
        // changes.
        setRetainInstance(true);

        // Without a change the user chooses how to confirm; with one, viewMode decides between
        // waiting and approving, and any other value keeps the layout's defaults.
        if (changeDevice == null) {
            showNewDeviceFound();
        } else {
            if (viewMode.equals("request")) {
                showPending(changeDevice);
            } else if (viewMode.equals("approve")) {
                showApproveRequest(changeDevice);
            }
        }

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes this observer from every event it registered in onAttach.
        Broadcaster.INSTANCE.removeObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the pending poll from broadcasting and stops back presses from reaching this
        // fragment while it is paused.
        resumed = false;
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).setBackButtonListener(null);
        }
    }

    @Override
    public void onReceiveBroadcast(@NonNull String event, @Nullable HashMap<String, Object> customObject) {
        switch (event) {
            case "Notification_CancelChangeDevice":
                finishCanceled();
                break;
            case "Notification_ShowChangeDeviceApprove":
                // The response entry must hold a ChangeDevice; a missing entry leaves the screen
                // unchanged.
                if (customObject != null && customObject.get("response") != null) {
                    ChangeDevice changeDevice = (ChangeDevice) customObject.get("response");
                    showApproveRequest(changeDevice);
                }
                break;
            case "Notification_ShowChangeDevicePending":
                if (customObject != null && customObject.get("response") != null) {
                    ChangeDevice changeDevice = (ChangeDevice) customObject.get("response");
                    showPending(changeDevice);
                }
                break;
            case "Notification_ChangeDeviceCanceledFromOtherDevice":
                showTimedOutDialog();
                break;
            case "Notification_ShowChangeDeviceApproved":
                showCompletedFromApprove();
                break;
            case "Notification_ShowChangeDeviceRequest":
                showNewDeviceFound();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).setBackButtonListener(this);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Bound to the activity scope, so the same ApiViewModel serves this fragment and its host
        // activity.
        if (viewModel == null) {
            viewModel = new ViewModelProvider(requireActivity()).get(ApiViewModel.class);
        }

        // Tied to the view lifecycle, so results are handled only while a view exists to update.
        viewModel.getResults().observe(getViewLifecycleOwner(),
                (apiResult) -> {
                    this.handleResponse(apiResult);
                });


    }

    /**
     * The request code is placed into an HTML string resource. Confirm opens the approval dialog
     * and cancel opens the cancel dialog. The timeout is armed only if none is already pending.
     */
    public void showApproveRequest(ChangeDevice changeDevice) {
        loadingLayout.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);

        titleView.setText(getResources().getString(R.string.new_device_requesting_access));
        descriptionView.setText(Html.fromHtml(String.format(getResources().getString(R.string.device_change_request_received), changeDevice.getCode())));
        firstButton.setText(getResources().getString(R.string.alert_dialog_confirm));
        secondButton.setText(getResources().getString(R.string.alert_dialog_cancel));
        firstButton.setVisibility(View.VISIBLE);
        secondButton.setVisibility(View.VISIBLE);
        firstButton.setOnClickListener(this::onApproveClicked);
        secondButton.setOnClickListener(this::onRejectClicked);

        startTimeoutTimer(changeDevice);
    }

    /**
     * Marks completion, stops both timers, then tells the server to clear the change. The
     * clearChangeDevice reply matches no case in handleResponse, so it changes nothing on screen.
     */
    public void showCompletedFromApprove() {
        completed = true;

        loadingLayout.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);

        titleView.setText(getResources().getString(R.string.change_device_completed_title));
        descriptionView.setText(getResources().getString(R.string.change_device_completed_description_new_device));
        firstButton.setVisibility(View.VISIBLE);
        firstButton.setText(getResources().getString(R.string.close_label));
        firstButton.setOnClickListener(this::onCompletedCloseClicked);
        secondButton.setVisibility(View.GONE);

        cancelTimers();

        viewModel.request("clearChangeDevice",
                ClearChangeDevice.class,
                ResponseType.JSON,
                null,
                HTTPMethod.GET,
                "appyservices",
                false, null, null);

    }

    /**
     * With a null change or method, only the title changes and the loading view is hidden. An
     * unknown method yields an empty description. Otherwise the code is placed in the device or
     * email text, both buttons are hidden, the timeout is armed and the post-login poll is
     * scheduled.
     */
    public void showPending(ChangeDevice changeDevice) {
        loadingLayout.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);

        titleView.setText(getResources().getString(R.string.change_device_pending_response));
        String text = "";

        if (changeDevice != null &&
                changeDevice.getMethod() != null) {

            if (changeDevice.getMethod().equals("device")) {
                text = String.format(getResources().getString(R.string.change_device_check_other_device), changeDevice.getCode());
            } else if (changeDevice.getMethod().equals("email")) {
                text = String.format(getResources().getString(R.string.change_device_check_email), changeDevice.getCode());
            }

            // The two-argument fromHtml with a mode flag exists only from Android N; older
            // versions use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                descriptionView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
            } else {
                descriptionView.setText(Html.fromHtml(text));
            }

            firstButton.setVisibility(View.GONE);
            secondButton.setVisibility(View.GONE);
            firstButton.setOnClickListener(ChangeDeviceFragment::noOpPending);
            secondButton.setOnClickListener(ChangeDeviceFragment::noOpPendingSecond);

            startTimeoutTimer(changeDevice);

            // After 5 seconds, trigger a post-login refresh if the fragment is still resumed
            pollHandler = new Handler();
            pollRunnable = ChangeDeviceFragment::sendPostLoginIfResumed;
            pollHandler.postDelayed(pollRunnable, 5000);
        }
    }

    /**
     * Unlike the other states, this leaves the loading and content visibility as they are and arms
     * no timer.
     */
    public void showNewDeviceFound() {
        titleView.setText(getResources().getString(R.string.new_device_found));
        descriptionView.setText(getResources().getString(R.string.device_changed));
        firstButton.setText(getResources().getString(R.string.use_old_device));
        secondButton.setText(getResources().getString(R.string.use_email));
        firstButton.setVisibility(View.VISIBLE);
        secondButton.setVisibility(View.VISIBLE);
        firstButton.setOnClickListener(this::requestByDevice);
        secondButton.setOnClickListener(this::requestByEmail);
    }

    /**
     * The permitting device's completed state: close ends through finishWithLoginRequired, and no
     * clear request is sent.
     */
    public void showCompletedFromPermit() {
        completed = true;

        loadingLayout.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);

        titleView.setText(getResources().getString(R.string.change_device_completed_title));
        descriptionView.setText(getResources().getString(R.string.change_device_completed_description));
        firstButton.setVisibility(View.VISIBLE);
        firstButton.setText(getResources().getString(R.string.close_label));
        firstButton.setOnClickListener(this::onCompletedOkClicked);
        secondButton.setVisibility(View.GONE);

        cancelTimers();
    }
}
