/*
 * Shows the acceptance requests stored in session data as switch rows and posts the user's choices
 * to the server, in a registration mode or a review mode chosen by a "review" argument.
 * onCreateView loads the list from SessionData, populateAcceptanceRequests builds the rows, and
 * the host ConsentsSettingsActivity's buttons are wired to submitAcceptanceRequests. In
 * registration mode each switch toggle runs updateNextStep, which enables saving only while some
 * switch differs from its saved response. The POST result comes back through the activity-scoped
 * ApiViewModel into onAcceptanceResult, which stores the returned list in SessionData and then
 * either finishes the activity (review) or disables saving again.
 */
package it.norrezo.android.parkappy;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import it.norrezo.android.appengine.library.apiclient.HTTPMethod;
import it.norrezo.android.appengine.library.apiclient.ResponseType;
import it.norrezo.android.appengine.library.common.AlertDialogKt;
import it.norrezo.android.appengine.library.common.BackButtonPressedListener;
import it.norrezo.android.appengine.library.common.BaseActivity;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.BroadcasterObserver;
import it.norrezo.android.appengine.library.common.SessionData;
import it.norrezo.android.parkappy.model.AcceptanceRequest;
import it.norrezo.android.parkappy.model.AcceptanceRequestSavedResponse;
import it.norrezo.android.parkappy.model.AcceptanceRequestValue;
import it.norrezo.android.parkappy.model.api.AcceptanceRequests;

import java.util.HashMap;
import java.util.List;

import app.parking.util.ApiViewModel;
import result.ApiResult;
import response.ApiResponseData;

/**
 * Settings fragment
 */
public class ConsentsSettingsFragment extends Fragment implements BackButtonPressedListener, BroadcasterObserver {
    protected static String TAG = "ConsentsSettingsFragment";
    /**
     * Set to true in onCreateView when the arguments contain a "review" key; it decides which rows
     * are shown, which host buttons appear, whether mandatory rows are sent, and what the back key
     * does.
     */
    public boolean isReview;

    ScrollView rootView;
    TextView consentsSettingsText;
    LinearLayout consentsSettingsLayout;
    private LinearLayout acceptanceRequestsContainer;
    /**
     * Row text click listeners capture an index into this list, not a container child index, to
     * find the link to open.
     */
    protected List<AcceptanceRequest> acceptanceRequests;
    /**
     * Maps a request id, as decimal text, to its saved response value; keys use the same decimal
     * form as AcceptanceRequestSwitch.requestId, so a request with id 7 is stored and looked up as
     * "7".
     */
    protected HashMap<String, Integer> savedResponses;
    protected LayoutInflater layoutInflater;

    /**
     * Obtained in onViewCreated from the activity's ViewModelStore, so it is the ApiViewModel
     * instance shared by the whole activity.
     */
    ApiViewModel viewModel = null;

    /**
     * Set only while a submit is in flight and cleared when any result arrives.
     */
    private AlertDialog progressDialog;

    public ConsentsSettingsFragment() {
        Log.d(TAG, "ConsentsSettingsFragment Constructor");
    }

    /**
     * Detaches the save listener and disables the host's save button; it does not navigate
     * anywhere, and it is the counterpart of bindSaveButton.
     */
    private void exitToNextScreen() {
        if(getActivity() != null) {
            ((ConsentsSettingsActivity) getActivity()).saveButton.setOnClickListener(null);
            ((ConsentsSettingsActivity) getActivity()).disableSave();
        }
    }

    /**
     * Stops observing broadcasts before announcing the refusal and closing the host activity.
     */
    private void refuseAcceptanceRequests() {
        Broadcaster.INSTANCE.removeObserver(this);
        Broadcaster.INSTANCE.send("Notification_AcceptanceRequestsRefused", null);
        getActivity().finish();
    }

    /**
     * Routes the host's save button to onSaveClick and enables it; called only when updateNextStep
     * finds a changed switch.
     */
    private void bindSaveButton() {
        if(getActivity() != null) {
            ((ConsentsSettingsActivity) getActivity()).saveButton.setOnClickListener(this::onSaveClick);
            ((ConsentsSettingsActivity) getActivity()).enableSave();
        }
    }

    private void onSaveClick(View v) {
        submitAcceptanceRequests();
    }

    /**
     * Kept separate from onSaveClick because review wires a different host button,
     * saveAndCloseButton, to the same submit.
     */
    private void onReviewSaveClick(View v) {
        submitAcceptanceRequests();
    }

    private void onReviewRefuseClick(View v) {
        refuseAcceptanceRequests();
    }

    /**
     * Handles every result posted to the shared view model. A result is a failure when its data is
     * null or its status is not "ok"; the shown message prefers the response's own message, then a
     * String error, then the generic text. Only results tagged "updateAcceptanceRequests" show an
     * error dialog or are applied.
     */
    private void onAcceptanceResult(ApiResult result) {
        // Dismissed before the action is checked, so any result closes the spinner.
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if(result.getData() == null || !((ApiResponseData) result.getData()).getStatus().equals("ok")) {
            String message = getString(R.string.error_generic_text);
            if(result.getData() != null && result.getData() instanceof ApiResponseData && ((ApiResponseData) result.getData()).getMessage() != null) {
                message = ((ApiResponseData) result.getData()).getMessage();
            } else if(result.getError() != null && result.getError() instanceof String) {
                message = (String) result.getError();
            }

            // errors
            if(result.getAction() != null && result.getAction().equals("updateAcceptanceRequests")) {
                if(progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if(getActivity() != null && getActivity() instanceof BaseActivity) {
                    ((BaseActivity) getActivity()).showAlertDialog(getResources().getString(R.string.error_generic), message, true, getResources().getString(R.string.alert_dialog_ok), null, null,
                            null, null, null);
                }
            }
        } else {
            // action results
            if(result.getAction() != null && "updateAcceptanceRequests".equals(result.getAction())) {
                // On success the data is an AcceptanceRequests, and its list replaces the local
                // one entirely; a null list leaves savedResponses and session data untouched.
                acceptanceRequests = ((AcceptanceRequests) result.getData()).getAcceptanceRequests();
                if(acceptanceRequests == null) {
                    return;
                }

                // Rebuilt from the server's copy so the next change check in updateNextStep
                // compares against what was actually saved.
                savedResponses = new HashMap<>();

                for(int i=0; i<acceptanceRequests.size(); i++) {
                    AcceptanceRequest request = acceptanceRequests.get(i);
                    if(request.getSavedResponse() != null) {
                        savedResponses.put(String.format("%s", request.getId()), request.getSavedResponse().getValue());
                    }
                }

                // persist to SessionData
                SessionData.INSTANCE.set("SD_AcceptanceRequests", acceptanceRequests, false);

                // Review ends the flow here; registration keeps the screen open with saving
                // disabled until a switch differs again.
                if(isReview) {
                    Broadcaster.INSTANCE.send("Notification_DoneWithAcceptanceRequests", null);
                    getActivity().finish();
                } else {
                    exitToNextScreen();
                }
            }
        }
    }

    /**
     * i is an index into acceptanceRequests, which can differ from the container position in
     * review because rows without ask are skipped; the link opens in a Custom Tab with sharing
     * turned off.
     */
    private void openRequestDetails(int i, View v) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        customTabsIntent.launchUrl(requireContext(), Uri.parse(acceptanceRequests.get(i).getLink()));
    }

    /**
     * Only bound outside review, so in review switch changes never touch the save button.
     */
    private void onSwitchChanged(CompoundButton v, boolean checked) {
        updateNextStep();
    }

    /**
     * Builds form fields named user_acceptance_requests[id] with "1" or "0" from the switches in
     * the container. In review every shown switch is sent; outside review pending switches are
     * skipped and a switch is sent only when it differs from its saved response. Example outside
     * review: a checked switch saved as 0 adds "1", while a checked switch saved as 1, or one with
     * no saved response, adds nothing.
     */
    private void submitAcceptanceRequests() {
        HashMap<String, String> requestData = new HashMap<>();

        // Cleared when a pending switch is left unchecked; this blocks the POST even if other
        // fields were already collected.
        boolean requestsDone = true;
        // process Acceptance Requests and populate requestData
        // first loop thru all children looking for switches set up to issue an acceptance result
        if(acceptanceRequestsContainer.getChildCount() > 0) {
            for(int i=0; i<acceptanceRequestsContainer.getChildCount(); i++) {
                AcceptanceRequestSwitch acceptanceRequestSwitch = acceptanceRequestsContainer.getChildAt(i).findViewById(R.id.acceptance_request_switch);

                // Because pending rows are skipped here outside review, the mandatory check
                // further down can only fire in review.
                if(!isReview && acceptanceRequestSwitch.pending) { // mandatory requests are only sent when reviewing
                    continue;
                }

                if(acceptanceRequestSwitch.isChecked()) {
                    if(!isReview && savedResponses != null && savedResponses.get(acceptanceRequestSwitch.requestId) != null &&
                        savedResponses.get(acceptanceRequestSwitch.requestId) == 0) { // it was previously not acknowledged
                        requestData.put(String.format("user_acceptance_requests[%s]", acceptanceRequestSwitch.requestId), "1");
                    } else if(isReview) {
                        requestData.put(String.format("user_acceptance_requests[%s]", acceptanceRequestSwitch.requestId), "1");
                    }
                } else {
                    if(!isReview && savedResponses != null && savedResponses.get(acceptanceRequestSwitch.requestId) != null &&
                        savedResponses.get(acceptanceRequestSwitch.requestId) == 1) { // it was previously acknowledged
                        requestData.put(String.format("user_acceptance_requests[%s]", acceptanceRequestSwitch.requestId), "0");
                    } else if(isReview) {
                        requestData.put(String.format("user_acceptance_requests[%s]", acceptanceRequestSwitch.requestId), "0");
                    }
                }

                // input value but still not acknowledged, needs input before proceeding
                if(acceptanceRequestSwitch.pending && !acceptanceRequestSwitch.isChecked()) {
                    requestsDone = false;
                    ((ConsentsSettingsActivity) getActivity()).showAlertDialog(null, getActivity().getResources().getString(R.string.acceptance_is_mandatory), true,
                            getActivity().getResources().getString(R.string.ok_label),null,null,null,
                            null, null);
                    break;
                }
            }
        }

        // The action name passed here is the one onAcceptanceResult matches before applying the
        // response; with no collected fields no request is made and the spinner never appears.
        if(requestData.size() > 0 && requestsDone) {
            progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, null, true);
            viewModel.request("updateAcceptanceRequests", AcceptanceRequests.class, ResponseType.JSON, requestData, HTTPMethod.POST, "appyservices", false,
                    null, null);
        }
    }

    /**
     * Inflates one row per request and sets each switch's requestId, label, checked state and
     * pending flag. A request with exactly one value counts as mandatory (pending), and its text
     * gets a trailing " *". In review, requests whose ask flag is null or false are skipped,
     * pending switches start unchecked, and saved responses are neither recorded nor applied. Does
     * nothing when the session list is null.
     */
    private void populateAcceptanceRequests() {
        if(acceptanceRequests != null) {
            // Filled only outside review, so in review it stays empty and no switch counts as
            // changed.
            savedResponses = new HashMap<>();

            for(int i=0; i<acceptanceRequests.size(); i++) {
                View acceptanceRequestRow = layoutInflater.inflate(R.layout.fragment_login_registeruser_acceptance_request, null);

                // review will show only switches with Ask=true
                if(isReview && (acceptanceRequests.get(i).getAsk() == null || !acceptanceRequests.get(i).getAsk())) {
                    continue;
                }

                acceptanceRequestsContainer.addView(acceptanceRequestRow);

                TextView requestText = acceptanceRequestRow.findViewById(R.id.acceptance_request_text);
                AcceptanceRequestSwitch requestSwitch = acceptanceRequestRow.findViewById(R.id.acceptance_request_switch);

                // open request details in a custom tab
                if(acceptanceRequests.get(i).getLink() != null) {
                    // Copy of i because the lambda needs an effectively final value.
                    int j = i;
                    requestText.setOnClickListener(v -> openRequestDetails(j, v));
                }

                // bind OnCheckedChanged to switch if in registration-section mode
                if(!isReview) {
                    // Bound before the setChecked calls below, so applying defaults or saved
                    // responses can already run updateNextStep while savedResponses is still being
                    // filled.
                    requestSwitch.setOnCheckedChangeListener(this::onSwitchChanged);
                }

                requestSwitch.requestId = String.format("%d", acceptanceRequests.get(i).getId());
                if(acceptanceRequests.get(i).getTitle() != null) {
                    requestSwitch.requestLabel = acceptanceRequests.get(i).getTitle();
                }

                if(acceptanceRequests.get(i).getValues() != null) {
                    for(AcceptanceRequestValue value : acceptanceRequests.get(i).getValues()) {
                        // A value flagged as default and equal to 1 starts the switch checked.
                        if(value.getDefaultValue() && value.getValue() == 1) {
                            requestSwitch.setChecked(true);
                        }
                    }

                    // if only one accept value is available, this is an input value, not a boolean
                    // displays a * next to value label
                    if(acceptanceRequests.get(i).getValues().size() == 1) {
                        requestSwitch.pending = true;
                        requestText.setText(String.format("%s *", acceptanceRequests.get(i).getText()));
                    } else {
                        requestSwitch.pending = false;
                        requestText.setText(acceptanceRequests.get(i).getText());
                    }
                    requestSwitch.setContentDescription(requestText.getText());
                }

                if(isReview) {
                    if(requestSwitch.pending) { // mandatory requests start unchecked when reviewing
                        requestSwitch.setChecked(false);
                    }
                } else {
                    if(requestSwitch.pending) {
                        // Outside review a mandatory switch is shown but cannot be toggled by the
                        // user.
                        requestSwitch.setEnabled(false);
                    }
                    if(acceptanceRequests.get(i).getSavedResponse() != null) {
                        AcceptanceRequestSavedResponse acceptanceRequestSavedResponse = acceptanceRequests.get(i).getSavedResponse();
                        savedResponses.put(String.format("%s", requestSwitch.requestId), acceptanceRequestSavedResponse.getValue());
                        // A saved response overrides the default: 1 checks the switch and any
                        // other value unchecks it.
                        requestSwitch.setChecked(acceptanceRequestSavedResponse.getValue() == 1);
                    }
                }
            }
        }
    }

    /**
     * Compares each switch in the container with savedResponses and stops at the first
     * disagreement, either checked but saved 0 or unchecked but saved 1. Switches with no saved
     * response never count. Example: with saved {"3":1}, turning switch 3 off calls
     * bindSaveButton, and turning it back on finds no change and calls exitToNextScreen.
     */
    private void updateNextStep() {
        boolean requestedChanges = false;

        if(acceptanceRequestsContainer.getChildCount() > 0) {
            for(int i=0; i< acceptanceRequestsContainer.getChildCount(); i++) {
                AcceptanceRequestSwitch acceptanceRequestSwitch = acceptanceRequestsContainer.getChildAt(i).findViewById(R.id.acceptance_request_switch);

                if(acceptanceRequestSwitch.isChecked()) {
                    // loop thru AR's and if any has been accepted but saved response is "0", then changes were requested
                    if(savedResponses != null && savedResponses.get(acceptanceRequestSwitch.requestId) != null &&
                       savedResponses.get(acceptanceRequestSwitch.requestId) == 0) {
                        requestedChanges = true;
                        break;
                    }
                } else {
                    // loop thru AR's and if any has NOT been accepted but saved response is "1", then changes were requested
                    if(savedResponses != null && savedResponses.get(acceptanceRequestSwitch.requestId) != null &&
                       savedResponses.get(acceptanceRequestSwitch.requestId) == 1) {
                        requestedChanges = true;
                        break;
                    }
                }
            }
        }

        // if any Acceptance Request has changed we need to allow the user to save them
        // otherwise if no changes we need to hide the save button (or disable it) and proceed toward next screen
        if(requestedChanges) {
            bindSaveButton();
        } else {
            exitToNextScreen();
        }
    }

    @Override
    public void backButtonPressed() {
        if(isReview) {
            getActivity().moveTaskToBack(true);
        } else {
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                getActivity().finish();
            } else {
                getFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // subscribe notifications
        if(!isReview) {
            Broadcaster.INSTANCE.addObserver("Notification_UserLoggedOut", this);
        }

        if(getActivity() != null) {
            getActivity().getViewModelStore().clear();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView!");
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_consents_settings, container, false);
        layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        rootView = view.findViewById(R.id.root_view);
        consentsSettingsLayout = view.findViewById(R.id.consents_settings);
        consentsSettingsText = rootView.findViewById(R.id.consents_settings_text);
        acceptanceRequestsContainer = rootView.findViewById(R.id.acceptance_requests_container);

        if(getArguments() != null && getArguments().containsKey("review")) {
            isReview = true;
        }

        // Keeps this instance, including viewModel and isReview, across configuration changes.
        setRetainInstance(true);

        acceptanceRequests = (List<AcceptanceRequest>) SessionData.INSTANCE.get("SD_AcceptanceRequests");
        populateAcceptanceRequests();

        // Review shows save-and-close and a cancel button that refuses; registration shows save
        // but leaves it disabled until updateNextStep finds a change.
        if(isReview) {
            ((ConsentsSettingsActivity) getActivity()).showSaveAndCloseButton();
            ((ConsentsSettingsActivity) getActivity()).showCancelButton();
            ((ConsentsSettingsActivity) getActivity()).saveAndCloseButton.setOnClickListener(this::onReviewSaveClick);
            ((ConsentsSettingsActivity) getActivity()).cancelButton.setOnClickListener(this::onReviewRefuseClick);
        } else {
            ((ConsentsSettingsActivity) getActivity()).showSaveButton();
            // next step button only is displayed if something has changed
            exitToNextScreen();
        }

        return view;
    }

    @Override
    public void onDetach() {
        if(!isReview) {
            Broadcaster.INSTANCE.removeObserver(this);
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setBackButtonListener(null);
        }
    }

    @Override
    public void onReceiveBroadcast(@NonNull String notification, @Nullable HashMap<String, Object> data) {
        if(notification.equals("Notification_UserLoggedOut")) {
            if(getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setBackButtonListener(this);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(viewModel == null) {
            viewModel = new ViewModelProvider( requireActivity()).get(ApiViewModel.class);
        }
        viewModel.getResults().observe(getViewLifecycleOwner(),  this::onAcceptanceResult);
    }
}
