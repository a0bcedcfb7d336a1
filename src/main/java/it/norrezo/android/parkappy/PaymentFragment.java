/*
 * Runs a bottom payment sheet that lists payment methods from the stored config, takes the user's
 * choice and sends a purchase request for a new parking, an extension or a subscription, chosen by
 * paymentAction. submitPayment builds each request from the host-supplied paymentParams. Every
 * server reply comes back through the ApiViewModel observer in handlePaymentResponse, which may
 * call submitPayment again after terms acceptance, plate confirmation, a PIN entry or a config
 * reload. Card payments open a checkout page in a Custom Tab after the pending payment is saved
 * with ParkingUtils; onResume then polls its status through checkCreditCardPayment. The host must
 * set callbacks and paymentParams before paying or opening the sheet.
 */
package it.norrezo.android.parkappy;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.github.mmin18.widget.RealtimeBlurView;

import it.norrezo.android.appengine.library.apiclient.APIClient;
import it.norrezo.android.appengine.library.apiclient.HTTPMethod;
import it.norrezo.android.appengine.library.apiclient.ResponseType;
import it.norrezo.android.appengine.library.common.AlertDialogKt;
import it.norrezo.android.appengine.library.common.BaseActivity;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.BroadcasterObserver;
import it.norrezo.android.appengine.library.common.SessionData;
import it.norrezo.android.appengine.library.common.SessionDataKeyObserver;
import it.norrezo.android.parkappy.model.Config;
import it.norrezo.android.parkappy.model.ParkingTicket;
import it.norrezo.android.parkappy.model.PaymentMethod;
import it.norrezo.android.parkappy.model.ResultPurchaseParkingTicket;
import it.norrezo.android.parkappy.model.ResultPurchaseSubscription;
import it.norrezo.android.parkappy.model.Subscription;
import it.norrezo.android.parkappy.model.api.GetConfig;
import it.norrezo.android.parkappy.model.api.PurchaseParkingTicket;
import it.norrezo.android.parkappy.model.api.PurchaseSubscription;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.parking.util.ApiViewModel;
import app.parking.util.AppConstants;
import app.parking.util.ParkingUtils;

import result.ApiResult;
import response.ApiResponse;

import kotlin.Unit;

/**
 * Acts as three listeners: a Broadcaster observer for the card-failure and terms-accepted
 * notifications, a SessionData key observer that resubmits after a config reload, and the listener
 * of the PIN dialog.
 */
public class PaymentFragment extends Fragment implements BroadcasterObserver, SessionDataKeyObserver, PaymentPinDialogFragment.PaymentPinListener {

    /**
     * Number of extra status polls allowed while a card payment is still pending. It is set to
     * zero before the checkout opens and is only decremented here. When it is zero,
     * checkCreditCardPayment sends last_request=1.
     */
    private int pendingRetries;
    /**
     * Handler and runnable for the delayed status check that onResume schedules. Keeping both lets
     * a later onResume cancel the delayed check and run it at once instead.
     */
    private Handler pollHandler;
    private Runnable pendingPaymentCheck;

    /**
     * Request body supplied by the host. submitPayment writes device_id, the method id and the
     * confirmation flags into this same map, so keys from an earlier attempt stay in it when the
     * payment is resubmitted. The map must be set before the pay button is pressed.
     */
    public HashMap<String, String> paymentParams;
    /**
     * Package-visible so that a host can inject a shared ApiViewModel before onViewCreated runs;
     * otherwise onViewCreated creates one scoped to this fragment.
     */
    ApiViewModel viewModel = null;
    /**
     * Blocking progress dialog shown while a request runs. Every ending path dismisses it and sets
     * it back to null, so submitPayment and onResume can tell whether one is already showing.
     */
    private AlertDialog progressDialog = null;

    /**
     * Selects the endpoint that submitPayment calls and the replies that handlePaymentResponse
     * accepts. Ticket replies are ignored unless this is NEW_PARKING or EXTEND_PARKING, and
     * subscription replies are ignored unless it is SUBSCRIPTION.
     */
    public AppConstants.ParkingMode paymentAction = AppConstants.ParkingMode.NEW_PARKING;
    /**
     * When true, the sheet shows no method rows and the pay button leads to a confirmation instead
     * of a method lookup. It is cleared when the user confirms and when the sheet finishes hiding.
     */
    public boolean freeParking = false;

    /**
     * Height of paymentInfo, measured when the sheet opens and used to place the sheet below the
     * screen. setDescription and setTotalPrice reset it to 0 because their text changes that
     * height.
     */
    private int measuredHeight = 0;
    /**
     * Set once the user accepts the terms (through the dialog or the broadcast) or confirms the
     * plate. While set, submitPayment adds accept_terms=1 or confirm_license_plate=1 to every
     * request, and nothing in this class sets them back to false.
     */
    protected boolean termsAccepted = false;
    protected boolean plateConfirmed = false;
    /**
     * These two flags limit the config reload to one per fragment. configRequested marks that
     * submitPayment asked for the config after finding no matching method. configRetried makes
     * handlePaymentResponse store and retry only the first config reply.
     */
    private boolean configRequested = false;
    private boolean configRetried = false;
    /**
     * PIN entered in the PIN dialog. Null means submitPayment must ask for it when the chosen
     * method requires one. It is set back to null when the server reports that the PIN check
     * failed.
     */
    private String paymentPin;

    /**
     * hidePaymentSheetIfAllowed does nothing while this is false.
     */
    private boolean sheetEnabled = true;
    /**
     * sheetVisible stays true from the start of the show animation to the end of the hide
     * animation. methodsExpanded means only the chosen method row shows, together with the pay
     * button and details. methodsCollapsed means the full method list is showing; hidePaymentSheet
     * needs this state before it animates out. sheetDismissedOnce skips the off-screen start
     * position after the first hide.
     */
    protected boolean sheetVisible = false;
    protected boolean methodsExpanded = false;
    protected boolean sheetDismissedOnce = false;
    protected boolean methodsCollapsed = false;

    /**
     * True while a show or hide animation runs. showPaymentSheet and hidePaymentSheet both return
     * early while it is set, so a request made during an animation is dropped.
     */
    private boolean animating = false;
    /**
     * Becomes true when the card row is tapped. submitPayment then picks the card method, and
     * handlePaymentResponse treats the replies as card payments. collapsePaymentMethods clears it.
     */
    private boolean creditCardSelected;
    private boolean selectionActive;

    // Pointers
    private View rootView;
    private View paymentView;
    private View paymentContainer;
    private RealtimeBlurView blurBackground;
    private RelativeLayout methodsContainer;
    /**
     * Card row inflated by populatePaymentMethods. It stays null until a config lists the card
     * method, and enablePaymentButton does nothing while it is null.
     */
    private LinearLayout creditCardsButton;
    private LinearLayout paymentInfo;
    private TextView descriptionView;
    private TextView paymentDetails;
    public LinearLayout paymentSummary;
    private TextView totalPriceView;
    private Button payButton;
    /**
     * Scroll view around paymentSummary. expandPaymentMethods sets its maxHeight to the space left
     * above the payment container.
     */
    private MaxHeightScrollView summaryScrollView;

    // Payment in progress
    private boolean resumed = false;
    /**
     * True from sending a purchase or status request until a final reply arrives. The card-failure
     * broadcast acts only while it is set, and onPause keeps resumed true while it is set.
     */
    private boolean paymentInProgress = false;

    // Call backs
    private PaymentCallbacks callbacks;

    // Params
    private float sheetRatio;

    /**
     * Boxed flag. onResume sets it before scheduling a status check, so a second resume does not
     * schedule another one. The result handlers set it back to false.
     */
    private Boolean defaultProcessing = false;
    private Boolean processing = defaultProcessing;

    /**
     * Notifications to the host. A purchased ticket or subscription is reported on success,
     * onPaymentFailed on the failure paths, and the two sheet methods at the end of the show and
     * hide animations. They are called without a null check, so the host must call setCallbacks
     * before any payment or animation.
     */
    public interface PaymentCallbacks {
        void onSubscriptionPurchased(Subscription subscription);
        void onParkingTicketPurchased(ParkingTicket parkingTicket);
        void onPaymentFailed();
        void onPaymentSheetShown();
        void onPaymentSheetHidden();
    }

    public PaymentFragment() {
        // Required empty public constructor
    }

    /**
     * Registers for the card-failure and terms-accepted notifications while the fragment is
     * attached. onDetach removes the observer, so notifications sent before attach or after detach
     * are not received.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Broadcaster.INSTANCE.addObserver("Notification_CreditCardPaymentFailed", this);
        Broadcaster.INSTANCE.addObserver("Notification_TermsAndConditionsAccepted",this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the sheet layout and wires its views. The pay button submits the payment, a touch
     * on the blur background hides the sheet, and a touch on the container hides the keyboard.
     * Both touch listeners return true, so those touches never reach the views behind them.
     */
    @SuppressLint({"HandlerLeak", "ClickableViewAccessibility"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("PaymentFragment", "PaymentFragment onCreateView!");
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_payment, container, false);
        Log.i("PaymentFragment", "RootView is " + rootView);

        payButton = rootView.findViewById(R.id.pay_button);
        payButton.setOnClickListener(this::onPayButtonClick);



        blurBackground = rootView.findViewById(R.id.blur_background);
        blurBackground.setOnTouchListener(this::onBlurTouch);

        methodsContainer = rootView.findViewById(R.id.payment_methods_container);
        paymentInfo = rootView.findViewById(R.id.payment_info);
        descriptionView = rootView.findViewById(R.id.description);
        totalPriceView = rootView.findViewById(R.id.total_price);
        paymentView = rootView.findViewById(R.id.payment_view);
        paymentContainer = rootView.findViewById(R.id.payment_container);
        paymentContainer.setOnTouchListener(this::onPaymentContainerTouch);
        paymentDetails = rootView.findViewById(R.id.payment_details);
        // Lets the details text scroll inside its own view once expandPaymentMethods limits it to
        // a fixed number of lines.
        paymentDetails.setMovementMethod(new ScrollingMovementMethod());
        paymentSummary = rootView.findViewById(R.id.payment_summary);
        summaryScrollView = rootView.findViewById(R.id.payment_summary_scrollview);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The ViewModel is scoped to the fragment unless the host hands in its own. Results are
        // observed with the view lifecycle, so the observer goes away with the view.
        if (viewModel == null) {
            viewModel = new ViewModelProvider(this).get(ApiViewModel.class);
        }

        viewModel.getResults().observe(getViewLifecycleOwner(), this::handlePaymentResponse);
    }

    /**
     * Shows a PIN dialog that cannot be cancelled by tapping outside it, with this fragment as its
     * listener. The PIN comes back through onPaymentConfirmed, which stores it and calls
     * submitPayment again, or the user cancels through onPaymentCancelled. The dialog uses the
     * activity's fragment manager, so the fragment must be attached.
     */
    private void showPinDialog() {
        PaymentPinDialogFragment paymentPinDialog = PaymentPinDialogFragment.newInstance("");
        paymentPinDialog.setListener(this);
        paymentPinDialog.setCancelable(false); // Make the dialog non-cancelable
        paymentPinDialog.show(getActivity().getSupportFragmentManager(), "PaymentPinDialog");
    }

    /**
     * Single observer for every ApiViewModel result, dispatched by action name. Config replies
     * take the retry path. Errors without a response body get a generic alert. Ticket or
     * subscription replies go through nested cases: terms to accept, a plate to confirm, a
     * finished purchase, a card checkout to open, or a card status to act on. The final cases
     * dismiss the progress dialog, clear the in-progress flags and re-enable the buttons.
     */
    private void handlePaymentResponse(ApiResult result) {

        // The config that submitPayment reloads when no method matches is stored here, and the
        // payment is retried once through onSessionDataUpdated.
        if (result.getAction().equals("getConfig") && configRequested && !configRetried && result.getData() instanceof GetConfig) {
            configRetried = true;
            SessionData.INSTANCE.set("SD_Config", ((GetConfig) result.getData()).getResults(), false);
            onSessionDataUpdated("SD_Config");
            return;
        }

        // A result whose data is not an ApiResponse counts as a failed request. Only the purchase
        // and status actions react to it; other actions with such data are ignored.
        if (result.getData() == null || !(result.getData() instanceof ApiResponse)) {
            if (result.getAction() != null && (result.getAction().equals("purchaseParkingTicket") || result.getAction().equals("extendParkingTicket") ||
                    result.getAction().equals("checkCreditCardPaymentStatusForParkingTicket") ||
                    result.getAction().equals("purchaseSubscription") ||
                    result.getAction().equals("checkCreditCardPaymentStatusForSubscription")
            )) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                String message;

                // The message is the result's error string when there is one, and otherwise falls
                // back to the generic error text.
                if (result.getError() != null && (result.getError() instanceof String)) {
                    message = (String) result.getError();
                } else if (result.getData() != null && ((result.getData() != null) &&
                        (((ApiResponse) result.getData()).getMessage() != null))) {
                    message = ((ApiResponse) result.getData()).getMessage();
                } else {
                    message = getString(R.string.error_generic_text);
                }

                Log.d("PaymentFragment", "error is " + result.getError());

                // Clears the saved card data so that onResume does not start polling a payment
                // that has already failed.
                ParkingUtils.instance.clearCreditCardPrefs(requireContext());
                BaseActivity activity = (BaseActivity) getActivity();
                if (activity != null) {
                    activity.showAlertDialog(
                            getString(R.string.error_generic),
                            message,
                            true,
                            getString(R.string.alert_dialog_ok),
                            null,
                            null,
                            null,
                            null,
                            null);
                }
                callbacks.onPaymentFailed();
                // Resetting both flags lets the next press of the pay button or the next resume
                // start a fresh attempt.
                paymentInProgress = false;
                processing = false;
                enablePaymentButton();

            }
        } else if (result.getAction() != null) {

            // Replies to a ticket purchase, an extension and a card status check share this
            // handler. They are processed only when paymentAction is a parking mode, so a ticket
            // reply that arrives after a switch to subscription mode is dropped.
            if (result.getAction().equals("purchaseParkingTicket") || result.getAction().equals("extendParkingTicket") ||
                    result.getAction().equals("checkCreditCardPaymentStatusForParkingTicket")) {

                if (paymentAction == AppConstants.ParkingMode.NEW_PARKING || paymentAction == AppConstants.ParkingMode.EXTEND_PARKING) {

                    PurchaseParkingTicket result1 = (PurchaseParkingTicket) result.getData();
                    if (result1 != null) {
                        // The cases are checked in order: terms first, then the plate check, then
                        // a finished ticket in getSosta, then card handling. A reply that carries
                        // both terms and a ticket therefore only shows the terms.
                        if (result1.getStatus().equalsIgnoreCase("ok")) {

                            ResultPurchaseParkingTicket response = result1.getResults();

                            if (response != null) {
                                // The terms dialog leaves paymentInProgress set. Accepting
                                // resubmits with accept_terms=1; cancelling clears the flag in
                                // onTermsCancelled.
                                if (response.getTermsAndConditions() != null) {

                                    Log.d("PaymentFragment", "SHOW ALERT OF TERMS AND CONDITION");

                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    }

                                    showTermsDialog(response.getTermsAndConditions());

                                } else if (response.getCheckLicensePlate()!= null && response.getCheckLicensePlate()) {

                                    paymentInProgress = false;

                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    }

                                    // Confirming sets plateConfirmed and resubmits with
                                    // confirm_license_plate=1; choosing modify hides the sheet.
                                    confirmLicensePlate(result1.getMessage());

                                } else if (response.getSosta() != null) {
                                    // Parking ticket successfully purchased
                                    paymentInProgress = false;
                                    // Clearing the saved card data here also covers a ticket that
                                    // comes back from a status check after the checkout.
                                    ParkingUtils.instance.clearCreditCardPrefs(requireContext());
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    }
                                    enablePaymentButton();
                                    callbacks.onParkingTicketPurchased(response.getSosta());

                                } else {
                                    Context context = requireContext();

                                    // With no ticket in the reply, this is the card case: either
                                    // the first reply after the card was chosen, or a status
                                    // check. The checkout opens only when creditCardSelected is
                                    // set and the payment id, getIdSosta and the checkout URL are
                                    // all present, because the ids are saved for polling and the
                                    // URL is loaded.
                                    if (creditCardSelected || result.getAction().equals("checkCreditCardPaymentStatusForParkingTicket")) {
                                        // Redirect to the checkout page to pay with credit card
                                        if ((creditCardSelected) && (response.getPaymentId() != null) && (response.getIdSosta() != null) && (response.getSmartCheckoutUrl() != null)) {


                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                                progressDialog = null;
                                            }
                                            // Zero retries means the first pending status after
                                            // the user returns ends the polling.
                                            // saveCreditCardPayment then stores what
                                            // checkCreditCardPayment needs even if the app is
                                            // stopped: payment id, ticket id, mode and the
                                            // auth_code from paymentParams. onResume finds this
                                            // saved data when the user comes back from the
                                            // browser.
                                            pendingRetries = 0;
                                            // Save params in case of app stop

                                            ParkingUtils.instance.saveCreditCardPayment(context, response.getPaymentId(), response.getIdSosta(), paymentAction, paymentParams.get("auth_code"));

                                            // The Custom Tab opens with sharing turned off, and
                                            // FLAG_ACTIVITY_CLEAR_TOP is added to its intent
                                            // before launch.
                                            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                                            builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);

                                            CustomTabsIntent customTabsIntent = builder.build();
                                            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            customTabsIntent.launchUrl(context, Uri.parse(response.getSmartCheckoutUrl()));

                                        } else if (result1.getPaymentStatus() != null) {

                                            // Statuses are compared ignoring case. accepted
                                            // delivers the ticket if the reply has one. pending
                                            // polls again or stops. canceled reports that the user
                                            // refused and offers only to close the activity. Any
                                            // other value resets the attempt without an alert.
                                            if (result1.getPaymentStatus().equalsIgnoreCase("accepted")) {
                                                // Payment approved!
                                                if (progressDialog != null) {
                                                    progressDialog.dismiss();
                                                    progressDialog = null;
                                                }
                                                paymentInProgress = false;
                                                processing = false;
                                                ParkingUtils.instance.clearCreditCardPrefs(context);
                                                enablePaymentButton();
                                                if (response.getSosta() != null) {
                                                    callbacks.onParkingTicketPurchased(response.getSosta());
                                                }
                                            } else if (result1.getPaymentStatus().equalsIgnoreCase("pending")) {
                                                // If retries left, check again in 3 seconds

                                                if (pendingRetries > 0) {
                                                    pendingRetries--;
                                                    // Check again in 3 seconds
                                                    new Handler().postDelayed(this::checkCreditCardPayment, 3000L);
                                                } else {
                                                    // When an ok reply is still pending and no retries
                                                    // are left, the attempt ends without an alert or
                                                    // onPaymentFailed. The pending case of an error
                                                    // reply differs: it shows a pending notice.
                                                    if (progressDialog != null) {
                                                        progressDialog.dismiss();
                                                        progressDialog = null;
                                                    }
                                                    processing = false;
                                                    paymentInProgress = false;
                                                    ParkingUtils.instance.clearCreditCardPrefs(context);
                                                    enablePaymentButton();
                                                }
                                            } else if (result1.getPaymentStatus().equalsIgnoreCase("canceled")) {
                                                if (progressDialog != null) {
                                                    progressDialog.dismiss();
                                                    progressDialog = null;
                                                }
                                                processing = false;
                                                paymentInProgress = false;
                                                ParkingUtils.instance.clearCreditCardPrefs(context);
                                                enablePaymentButton();
                                                callbacks.onPaymentFailed();

                                                // The refusal dialog cannot be cancelled, and its
                                                // only button finishes the hosting activity through
                                                // closeOnRefusalTicket.
                                                AlertDialog.Builder dialog = new AlertDialog.Builder(context);

                                                dialog.setTitle(null).setMessage(getResources().getString(R.string.payment_refused_by_user))
                                                        .setCancelable(false).setNegativeButton(
                                                                getResources().getString(R.string.alert_dialog_ok),
                                                                this::closeOnRefusalTicket
                                                        );
                                                AlertDialog alert = dialog.create();
                                                alert.show();
                                            } else {
                                                if (progressDialog != null) {
                                                    progressDialog.dismiss();
                                                    progressDialog = null;
                                                }
                                                processing = false;
                                                ParkingUtils.instance.clearCreditCardPrefs(context);
                                                paymentInProgress = false;
                                                enablePaymentButton();
                                            }
                                        } else {
                                            // The reply has neither checkout data nor a status:
                                            // the saved card data is cleared and a generic error
                                            // is shown.
                                            processing = false;
                                            ParkingUtils.instance.clearCreditCardPrefs(context);
                                            paymentInProgress = false;
                                            BaseActivity activity = (BaseActivity) getActivity();
                                            if (activity != null) {
                                                activity.showAlertDialog(
                                                        getResources().getString(R.string.error_generic),
                                                        getResources().getString(R.string.error_generic_text),
                                                        true,
                                                        getString(R.string.alert_dialog_ok),
                                                        null,
                                                        null,
                                                        null,
                                                        null,
                                                        null);

                                            }
                                            callbacks.onPaymentFailed();
                                            enablePaymentButton();

                                        }
                                    }

                                }

                            }

                        } else {

                            // A reply whose status is not ok shows the server message when there
                            // is one. If the PIN check failed, the stored PIN is cleared so the
                            // next submit asks again. Card replies are handled by their payment
                            // status. Any other refusal is left to the host through
                            // onPaymentFailed.
                            Context context = requireContext();
                            String message;

                            // Manage the message
                            if (result1.getMessage()!= null) {
                                message = result1.getMessage();
                            } else {
                                message = getResources().getString(R.string.error_generic_text);
                            }


                            ResultPurchaseParkingTicket purchaseParkingTicketError = result1.getResults();

                            if ((purchaseParkingTicketError != null &&
                                    purchaseParkingTicketError.getCheckPaymentPin() != null &&
                                    purchaseParkingTicketError.getCheckPaymentPin())) {

                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                                paymentInProgress = false;
                                processing = false;
                                // With the PIN cleared, the next submitPayment shows the PIN
                                // dialog again for any method whose getPinRequest is 1.
                                paymentPin = null;

                                enablePaymentButton();

                                BaseActivity activity = (BaseActivity) getActivity();

                                if (activity != null) {
                                    activity.showAlertDialog(
                                            getResources().getString(R.string.error_generic),
                                            message,
                                            true,
                                            getString(R.string.alert_dialog_ok),
                                            null,
                                            null,
                                            null,
                                            null,
                                            null);
                                }

                                // Need to check payment with credit card
                            } else if ((creditCardSelected) || result.getAction().equals("checkCreditCardPaymentStatusForParkingTicket")) {
                                // Card error replies are handled by status. pending polls while
                                // retries remain and otherwise shows the pending notice. canceled
                                // shows a refusal alert with the server message. Any other status,
                                // or no status, shows a generic error title with that message.
                                // Each of these endings clears the saved card data.
                                if (result1.getPaymentStatus() != null) {
                                    if (result1.getPaymentStatus().equalsIgnoreCase("pending")) {
                                        // If retries left, check again in 3 seconds
                                        if (pendingRetries > 0) {
                                            pendingRetries--;
                                            // Check again in 3 seconds
                                            new Handler().postDelayed(this::checkCreditCardPayment, 3000L);
                                        } else {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                                progressDialog = null;
                                            }
                                            paymentInProgress = false;
                                            processing = false;
                                            ParkingUtils.instance.clearCreditCardPrefs(context);
                                            enablePaymentButton();

                                            BaseActivity activity = (BaseActivity) getActivity();

                                            if (activity != null) {
                                                activity.showAlertDialog(null, getResources().getString(R.string.payment_pending),
                                                        true,
                                                        getString(R.string.alert_dialog_ok),
                                                        null,
                                                        null,
                                                        null,
                                                        null,
                                                        null);
                                            }

                                            callbacks.onPaymentFailed();

                                            paymentInProgress = false;
                                        }
                                    } else if (result1.getPaymentStatus().equalsIgnoreCase("canceled")) {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                            progressDialog = null;
                                        }
                                        paymentInProgress = false;
                                        processing = false;
                                        ParkingUtils.instance.clearCreditCardPrefs(context);
                                        enablePaymentButton();
                                        callbacks.onPaymentFailed();

                                        BaseActivity activity = (BaseActivity) getActivity();

                                        if (activity != null) {
                                            activity.showAlertDialog(getResources().getString(R.string.payment_refused_by_user),
                                                    message,
                                                    true,
                                                    getString(R.string.alert_dialog_ok),
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null);
                                        }
                                    } else {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                            progressDialog = null;
                                        }
                                        paymentInProgress = false;
                                        processing = false;
                                        ParkingUtils.instance.clearCreditCardPrefs(context);
                                        enablePaymentButton();
                                        BaseActivity activity = (BaseActivity) getActivity();

                                        if (activity != null) {
                                            activity.showAlertDialog(
                                                    getResources().getString(R.string.error_generic),
                                                    message,
                                                    true,
                                                    getString(R.string.alert_dialog_ok),
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null);
                                        }

                                        callbacks.onPaymentFailed();
                                        enablePaymentButton();
                                    }
                                } else {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    }
                                    ParkingUtils.instance.clearCreditCardPrefs(context);
                                    BaseActivity activity = (BaseActivity) getActivity();
                                    if (activity != null) {
                                        activity.showAlertDialog(
                                                getResources().getString(R.string.error_generic),
                                                message,
                                                true,
                                                getString(R.string.alert_dialog_ok),
                                                null,
                                                null,
                                                null,
                                                null,
                                                null);
                                    }
                                    callbacks.onPaymentFailed();
                                    processing = false;
                                    paymentInProgress = false;
                                    enablePaymentButton();
                                }
                            } else {
                                // Any other refusal: the host (TimerControls, the subscription form) shows its message.
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                                paymentInProgress = false;
                                processing = false;
                                enablePaymentButton();
                                callbacks.onPaymentFailed();
                            }
                        }
                    }
                }

            } else if ((result.getAction().equals("purchaseSubscription") ||
                    result.getAction().equals("checkCreditCardPaymentStatusForSubscription")) &&
                    paymentAction == AppConstants.ParkingMode.SUBSCRIPTION) {

                // Same structure as the ticket branch, used only when paymentAction is
                // SUBSCRIPTION. Here getSubscription holds the finished item,
                // getIdSottoscrizioneAbbonamento the saved id and getSmartCheckoutURL the checkout
                // address.
                PurchaseSubscription result1 = (PurchaseSubscription) result.getData();
                if (result1 != null) {
                    if (result1.getStatus().equalsIgnoreCase("ok")) {

                        ResultPurchaseSubscription response = result1.getResults();
                        if (response != null) {
                            if (response.getTermsAndConditions() != null) {

                                Log.d("PaymentFragment", "SHOW ALERT OF TERMS AND CONDITION");

                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }

                                showTermsDialog(response.getTermsAndConditions());

                            } else if (response.getCheckLicensePlate()!= null && response.getCheckLicensePlate()) {

                                paymentInProgress = false;

                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }

                                confirmLicensePlate(result1.getMessage());

                            } else if (response.getSubscription() != null) {
                                // Subscription successfully purchased
                                paymentInProgress = false;
                                ParkingUtils.instance.clearCreditCardPrefs(requireContext());
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }

                                enablePaymentButton();

                                callbacks.onSubscriptionPurchased(response.getSubscription());
                            } else {
                                // Need to check payment with credit card
                                Context context = requireContext();

                                if (creditCardSelected || result.getAction().equals("checkCreditCardPaymentStatusForSubscription")) {


                                    // Needs to redirect to smart checkout
                                    if ((creditCardSelected) && (response.getPaymentId() != null) && (response.getIdSottoscrizioneAbbonamento() != null) && (response.getSmartCheckoutURL() != null)) {

                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                            progressDialog = null;
                                        }
                                        // Saving the subscription id makes checkCreditCardPayment
                                        // send id_sottoscrizione_abbonamento instead of id_sosta.
                                        pendingRetries = 0;
                                        // Save params in case of app stop
                                        ParkingUtils.instance.saveCreditCardPayment(context, response.getPaymentId(), response.getIdSottoscrizioneAbbonamento(), paymentAction, paymentParams.get("auth_code"));

                                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                                        builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);

                                        CustomTabsIntent customTabsIntent = builder.build();
                                        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        customTabsIntent.launchUrl(context, Uri.parse(response.getSmartCheckoutURL()));

                                    } else if (result1.getPaymentStatus() != null) {

                                        if (result1.getPaymentStatus().equalsIgnoreCase("accepted")) {
                                            // Payment approved!
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                                progressDialog = null;
                                            }

                                            paymentInProgress = false;
                                            processing = false;
                                            ParkingUtils.instance.clearCreditCardPrefs(context);
                                            enablePaymentButton();
                                            if (response.getSubscription() != null) {
                                                callbacks.onSubscriptionPurchased(response.getSubscription());
                                            }
                                        } else if (result1.getPaymentStatus().equalsIgnoreCase("pending")) {
                                            // If retries left, check again in 3 seconds
                                            if (pendingRetries > 0) {
                                                pendingRetries--;
                                                // Check again in 3 seconds
                                                new Handler().postDelayed(this::checkCreditCardPayment, 3000L);
                                            } else {
                                                if (progressDialog != null) {
                                                    progressDialog.dismiss();
                                                    progressDialog = null;
                                                }
                                                processing = false;
                                                paymentInProgress = false;
                                                ParkingUtils.instance.clearCreditCardPrefs(context);
                                                enablePaymentButton();
                                            }

                                        } else if (result1.getPaymentStatus().equalsIgnoreCase("canceled")) {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                                progressDialog = null;
                                            }
                                            processing = false;
                                            paymentInProgress = false;
                                            ParkingUtils.instance.clearCreditCardPrefs(context);
                                            enablePaymentButton();
                                            callbacks.onPaymentFailed();

                                            // Same non-cancelable refusal dialog as for tickets;
                                            // its button finishes the activity through
                                            // closeOnRefusalSubscription.
                                            AlertDialog.Builder dialog = new AlertDialog.Builder(context);

                                            dialog.setTitle(null).setMessage(getResources().getString(R.string.payment_refused_by_user))
                                                    .setCancelable(false).setNegativeButton(
                                                            getResources().getString(R.string.alert_dialog_ok),
                                                            this::closeOnRefusalSubscription
                                                    );
                                            AlertDialog alert = dialog.create();
                                            alert.show();

                                        } else {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                                progressDialog = null;
                                            }
                                            processing = false;
                                            ParkingUtils.instance.clearCreditCardPrefs(context);
                                            paymentInProgress = false;
                                            enablePaymentButton();
                                        }
                                    } else {
                                        processing = false;
                                        ParkingUtils.instance.clearCreditCardPrefs(context);
                                        paymentInProgress = false;
                                        BaseActivity activity = (BaseActivity) getActivity();
                                        if (activity != null) {
                                            activity.showAlertDialog(
                                                    getResources().getString(R.string.error_generic),
                                                    getResources().getString(R.string.error_generic_text),
                                                    true,
                                                    getString(R.string.alert_dialog_ok),
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null);

                                        }
                                        callbacks.onPaymentFailed();
                                        enablePaymentButton();

                                    }
                                }
                            }
                        }

                    } else {
                        // Handle error

                        Context context = requireContext();
                        String message;

                        // Manage the message
                        if (result1.getMessage()!= null) {
                            message = result1.getMessage();
                        } else {
                            message = getResources().getString(R.string.error_generic_text);
                        }


                        // The cases follow the ticket error branch: PIN failure first, then the
                        // card status cases, then a refusal left to the host.
                        ResultPurchaseSubscription purchaseSubscriptionError = result1.getResults();

                        if ((purchaseSubscriptionError != null &&
                                purchaseSubscriptionError.getCheckPaymentPin() != null &&
                                purchaseSubscriptionError.getCheckPaymentPin())) {

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            paymentInProgress = false;
                            processing = false;
                            paymentPin = null;

                            enablePaymentButton();

                            BaseActivity activity = (BaseActivity) getActivity();

                            if (activity != null) {
                                activity.showAlertDialog(
                                        getResources().getString(R.string.error_generic),
                                        message,
                                        true,
                                        getString(R.string.alert_dialog_ok),
                                        null,
                                        null,
                                        null,
                                        null,
                                        null);
                            }

                            // Need to check payment with credit card
                        } else if ((creditCardSelected) || result.getAction().equals("checkCreditCardPaymentStatusForSubscription")) {
                            if (result1.getPaymentStatus() != null) {
                                if (result1.getPaymentStatus().equalsIgnoreCase("pending")) {
                                    // If retries left, check again in 3 seconds
                                    if (pendingRetries > 0) {
                                        pendingRetries--;
                                        // Check again in 3 seconds
                                        new Handler().postDelayed(this::checkCreditCardPayment, 3000L);
                                    } else {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                            progressDialog = null;
                                        }
                                        paymentInProgress = false;
                                        processing = false;
                                        ParkingUtils.instance.clearCreditCardPrefs(context);
                                        enablePaymentButton();

                                        BaseActivity activity = (BaseActivity) getActivity();

                                        if (activity != null) {
                                            activity.showAlertDialog(null, getResources().getString(R.string.payment_pending),
                                                    true,
                                                    getString(R.string.alert_dialog_ok),
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null);
                                        }

                                        callbacks.onPaymentFailed();

                                        paymentInProgress = false;
                                    }
                                } else if (result1.getPaymentStatus().equalsIgnoreCase("canceled")) {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    }
                                    paymentInProgress = false;
                                    processing = false;
                                    ParkingUtils.instance.clearCreditCardPrefs(context);
                                    enablePaymentButton();
                                    callbacks.onPaymentFailed();

                                    BaseActivity activity = (BaseActivity) getActivity();

                                    if (activity != null) {
                                        activity.showAlertDialog(getResources().getString(R.string.payment_refused_by_user),
                                                message,
                                                true,
                                                getString(R.string.alert_dialog_ok),
                                                null,
                                                null,
                                                null,
                                                null,
                                                null);
                                    }
                                } else {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    }
                                    paymentInProgress = false;
                                    processing = false;
                                    ParkingUtils.instance.clearCreditCardPrefs(context);
                                    enablePaymentButton();
                                    BaseActivity activity = (BaseActivity) getActivity();

                                    if (activity != null) {
                                        activity.showAlertDialog(
                                                getResources().getString(R.string.error_generic),
                                                message,
                                                true,
                                                getString(R.string.alert_dialog_ok),
                                                null,
                                                null,
                                                null,
                                                null,
                                                null);
                                    }

                                    callbacks.onPaymentFailed();
                                    enablePaymentButton();
                                }
                            } else {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                                ParkingUtils.instance.clearCreditCardPrefs(context);
                                BaseActivity activity = (BaseActivity) getActivity();
                                if (activity != null) {
                                    activity.showAlertDialog(
                                            getResources().getString(R.string.error_generic),
                                            message,
                                            true,
                                            getString(R.string.alert_dialog_ok),
                                            null,
                                            null,
                                            null,
                                            null,
                                            null);
                                }
                                callbacks.onPaymentFailed();
                                processing = false;
                                paymentInProgress = false;
                                enablePaymentButton();
                            }
                        } else {
                            // Any other refusal: the host (TimerControls, the subscription form) shows its message.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            paymentInProgress = false;
                            processing = false;
                            enablePaymentButton();
                            callbacks.onPaymentFailed();
                        }
                    }
                }

            }

        }
    }

    /**
     * A card-failure notice resets only a payment that is running. It clears the saved card data,
     * re-enables the buttons, notifies the host and resets the sheet so that hidePaymentSheet
     * animates straight out. A terms notice carries a response extra: the string true accepts and
     * resubmits, any other value ends the attempt, and a null extras map is only logged.
     */
    @Override
    public void onReceiveBroadcast(@NonNull String broadcast, @Nullable HashMap<String, Object> extra) {
        if (broadcast.equals("Notification_CreditCardPaymentFailed")) {
            if (paymentInProgress) {
                Context context = requireContext();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                processing = false;
                ParkingUtils.instance.clearCreditCardPrefs(context);
                paymentInProgress = false;
                enablePaymentButton();
                callbacks.onPaymentFailed();
                resetPaymentSheet();
            }
        } else if (broadcast.equals("Notification_TermsAndConditionsAccepted")) {

            if (extra != null ) {
                Log.d("PaymentFragment","Data extras are NOT NULL");
                // The extras must contain a response entry, because equals is called on it
                // directly.
                if (extra.get("response").equals("true")) {
                    termsAccepted = true;
                    submitPayment();
                } else {
                    Log.d("PaymentFragment","Response is FALSE");
                    paymentInProgress = false;
                    enablePaymentButton();
                }
            } else {
                Log.d("PaymentFragment","Data extras are NULL");
            }
        }
    }

    /**
     * An update of the config key resubmits the payment, and other keys are ignored.
     * handlePaymentResponse also calls this directly after it stores a reloaded config.
     */
    @Override
    public void onSessionDataUpdated(@NonNull String eventKey) {
        if (eventKey.equals("SD_Config")) {
            submitPayment();
        }
    }

    @Override
    public void onSessionDataUpdateFailed(@NonNull String eventKey, @NonNull Object validationFailures) {
        // Do nothing
    }

    /**
     * Resumes polling for a card payment that was saved before the checkout opened. If nothing is
     * processing and no poll is scheduled, it shows the processing dialog and checks after 1000
     * ms. If a poll is already scheduled, it cancels that poll and checks at once. If processing
     * is set and no handler exists, nothing new starts.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("PaymentFragment", "OnResume");
        resumed = true;
        if (ParkingUtils.instance.getCreditCardParams(requireContext()) != null) {
            if (processing==false && pollHandler == null) {
                processing=true;
                progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, getString(R.string.processing_payment), true);
                pollHandler = new Handler();
                pendingPaymentCheck = this::checkCreditCardPayment;
                pollHandler.postDelayed(pendingPaymentCheck, 1000L);
            } else if (pollHandler != null) {
                pollHandler.removeCallbacks(pendingPaymentCheck);
                pollHandler = null;
                pendingPaymentCheck = null;
                checkCreditCardPayment();
            }
        }
    }

    /**
     * resumed stays true while a payment is running; otherwise it goes back to false.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d("PaymentFragment", "OnPause");
        if (!paymentInProgress) {
            resumed = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Removes this fragment from Broadcaster before detaching, which undoes both registrations
     * made in onAttach.
     */
    @Override
    public void onDetach() {
        Broadcaster.INSTANCE.removeObserver(this);
        super.onDetach();
    }

    /**
     * Sends one status request for the card payment saved by saveCreditCardPayment. It returns
     * quietly if the fragment is detached or nothing is saved, and sends nothing if the config has
     * no method list. The reply arrives in handlePaymentResponse under a checkCreditCard action,
     * which may schedule this method again.
     */
    private void checkCreditCardPayment() {
        if (getContext() == null) {
            return;
        }

        ParkingUtils utils = ParkingUtils.instance;

        Map<String, Object> paymentData = utils.getCreditCardParams(requireContext());

        if (paymentData == null) {
            return;
        }

        Log.d("PaymentFragment", "Need to check credit card payment");

        HashMap<String, String> requestParams = new HashMap<>();
        requestParams.put("device_id", utils.getAndroidId(requireContext()));
        List<PaymentMethod> paymentMethods = getPaymentMethods();
        if (paymentMethods != null) {
            for (PaymentMethod paymentMethod : paymentMethods) {
                // The system id comes from the first config method of the card type, whatever the
                // current selection is.
                if (paymentMethod.getType().equals("vivawallet")) {
                    requestParams.put("id_sistema_pagamento", String.format("%1$d", paymentMethod.getIdSistemaPagamento()));
                    break;
                }
            }
            requestParams.put("id_pagamento", (String) paymentData.get("payment_id"));
            if (paymentData.get("auth_code") != null) {
                requestParams.put("auth_code", (String) paymentData.get("auth_code"));
            }
            // payment_action is read back as a ParkingMode enum and compared by identity. A ticket
            // mode sends the saved item as id_sosta; SUBSCRIPTION sends it as
            // id_sottoscrizione_abbonamento.
            if (paymentData.get("payment_action") == AppConstants.ParkingMode.NEW_PARKING || (AppConstants.ParkingMode) paymentData.get("payment_action") == AppConstants.ParkingMode.EXTEND_PARKING) {
                requestParams.put("id_sosta", (String) paymentData.get("purchased_item_id"));
            } else if (paymentData.get("payment_action") == AppConstants.ParkingMode.SUBSCRIPTION) {
                requestParams.put("id_sottoscrizione_abbonamento", (String) paymentData.get("purchased_item_id"));
            }
            // last_request=1 marks the final check and is sent when no retries are left.
            if (pendingRetries == 0) {
                requestParams.put("last_request", "1");
            }

            Log.i("PaymentFragment", "PARAMS FOR CREDIT CARD " + requestParams);

            paymentInProgress = true;
            disablePaymentButton();

            // Both ticket modes use the ticket status action and differ only in the extra action
            // name passed to request. Subscriptions use their own status action and reply class.
            if (paymentData.get("payment_action") == AppConstants.ParkingMode.NEW_PARKING) {
                viewModel.request("checkCreditCardPaymentStatusForParkingTicket", PurchaseParkingTicket.class, ResponseType.JSON, requestParams, HTTPMethod.POST, "parkappy", false, "purchaseParkingTicket", null);
            } else if (paymentData.get("payment_action") == AppConstants.ParkingMode.EXTEND_PARKING) {
                viewModel.request("checkCreditCardPaymentStatusForParkingTicket", PurchaseParkingTicket.class, ResponseType.JSON, requestParams, HTTPMethod.POST, "parkappy", false, "extendParkingTicket", null);
            } else if (paymentData.get("payment_action") == AppConstants.ParkingMode.SUBSCRIPTION) {
                viewModel.request("checkCreditCardPaymentStatusForSubscription", PurchaseSubscription.class, ResponseType.JSON, requestParams, HTTPMethod.POST, "parkappy", false, "purchaseSubscription", null);
            }
        }

    }

    /**
     * Disables only the card row and gives it the disabled background; submitPayment disables the
     * pay button separately.
     */
    private void disablePaymentButton() {
        if (creditCardsButton != null) {
            creditCardsButton.setEnabled(false);
            creditCardsButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.payment_method_disabled_background, null));

        }
    }

    /**
     * Re-enables the pay button and the card row, and gives the row the selected or the normal
     * background according to creditCardSelected. It needs both views, so before a card row has
     * been inflated the call changes nothing.
     */
    private void enablePaymentButton() {
        if ((creditCardsButton != null) && (payButton != null)) {
            payButton.setEnabled(true);
            creditCardsButton.setEnabled(true);
            if (creditCardSelected) {
                creditCardsButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.payment_method_selected_background, null));
            } else {
                creditCardsButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.payment_method_background, null));
            }
        }
    }

    /**
     * Rebuilds the method rows from the config each time the sheet opens. For free parking only
     * the pay button shows. Otherwise the pay button is hidden and rows are added. The card row is
     * added whenever the config has a card method. Other methods are added only when the current
     * id for the mode is known and the method's getComune allows it.
     */
    protected void populatePaymentMethods() {

        LinearLayout row = methodsContainer.findViewById(R.id.payment_methods_view);
        row.removeAllViews();
        if (freeParking){
            payButton.setVisibility(View.VISIBLE);
        } else {
            payButton.setVisibility(View.GONE);
            List<PaymentMethod> paymentMethods = getPaymentMethods();
            LayoutInflater inflater = LayoutInflater.from(getContext());

            if (paymentMethods != null) {
                for (PaymentMethod paymentMethod : paymentMethods) {

                    // The id is read from SessionData: SD_CurrentComuneId for the ticket modes,
                    // SD_CurrentComuneAbbonamentoId for subscriptions. A null id leaves only the
                    // card row.
                    Integer municipalityId = null;

                    if (paymentAction == AppConstants.ParkingMode.NEW_PARKING || paymentAction == AppConstants.ParkingMode.EXTEND_PARKING) {
                        municipalityId = (Integer) SessionData.INSTANCE.get("SD_CurrentComuneId");
                    } else if (paymentAction == AppConstants.ParkingMode.SUBSCRIPTION) {
                        municipalityId = (Integer) SessionData.INSTANCE.get("SD_CurrentComuneAbbonamentoId");
                    }

                    // The card entry is recognised by its type string and always gets the card
                    // row, without the id check below.
                    if (paymentMethod.getType().equals("vivawallet")) {
                        View view = inflater.inflate(R.layout.fragment_payment_method_vivawallet, row, false);

                        row.addView(view);
                        // creditCardsButton is the view that the enable, disable and
                        // card-selection code acts on later.
                        creditCardsButton = row.findViewById(R.id.creditcards_button);
                        creditCardsButton.setOnClickListener(this::onCreditCardsClick);

                    } else if (municipalityId != null){


                        // getComune is either a comma-separated list of integer ids or a single
                        // id; null allows every id. Example: "3,7,12" with id 7 matches on the
                        // second entry, while "4" with id 7 does not match. Each entry goes
                        // through Integer.parseInt, so it must be a plain integer with no spaces.
                        boolean validMunicipality = false;
                        if (paymentMethod.getComune() != null) {
                            if (paymentMethod.getComune().contains(",")) {
                                String[] ids = paymentMethod.getComune().split(",");
                                for (String val : ids) {
                                    if (Integer.parseInt(val) == municipalityId) {
                                        validMunicipality = true;
                                        break;
                                    }
                                }
                            } else if (Integer.parseInt(paymentMethod.getComune()) == municipalityId) {
                                validMunicipality = true;
                            }
                        } else {
                            validMunicipality = true;
                        }

                        if (validMunicipality) {

                            View view = inflater.inflate(R.layout.fragment_payment_method, row, false);
                            TextView descriptionView = view.findViewById(R.id.payment_method_name);
                            descriptionView.setText(paymentMethod.getDescrizione());
                            row.addView(view);

                            // Each row's click passes its own method and view, so the handler can
                            // mark that row as selected.
                            view.setOnClickListener(v -> onPaymentMethodClick(paymentMethod, view, v));

                        }
                    }
                }
            }
        }
    }

    /**
     * The first tap selects the card row and expands the methods. The next tap collapses them,
     * which also clears creditCardSelected and the row selection.
     */
    private void onCreditCardsClick(View view) {

        if (!creditCardSelected) {
            creditCardsButton.setSelected(true);
            creditCardSelected = true;
            expandPaymentMethods();
        } else {
            collapsePaymentMethods();
        }
    }

    /**
     * Config id of the chosen non-card method, or -1 when none is chosen. submitPayment matches it
     * against getIdSistemaPagamento.
     */
    private int selectedMethodId = -1;


    /**
     * Tapping the selected method again resets the id to -1 and collapses. Tapping another method
     * stores its id, marks its row selected and expands. If the methods are already expanded,
     * expandPaymentMethods returns at once and only the id and the selection change.
     */
    private void onPaymentMethodClick(PaymentMethod paymentMethod, View methodView, View v) {

        if (selectedMethodId != paymentMethod.getIdSistemaPagamento()) {
            selectedMethodId = paymentMethod.getIdSistemaPagamento();
            methodView.setSelected(true);
            expandPaymentMethods();
        } else {
            selectedMethodId = -1;
            collapsePaymentMethods();
        }
    }

    public void setCallbacks(PaymentCallbacks paymentCallbacks) {
        callbacks = paymentCallbacks;
    }

    /**
     * Reads the config stored under SD_Config. It returns null when there is no config or no
     * method list, and callers treat null as no methods.
     */
    private List<PaymentMethod> getPaymentMethods() {
        Config config = (Config) SessionData.INSTANCE.get("SD_Config");

        if (config != null && config.getPaymentMethods() != null) {
            return config.getPaymentMethods();
        }

        return null;
    }

    /**
     * HTML text shows the description. Null hides it, and also hides paymentInfo when the total
     * price is already hidden, so the block disappears only when both are empty.
     */
    public void setDescription(String text) {
        measuredHeight=0;
        if (text != null) {
            paymentInfo.setVisibility(View.VISIBLE);
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(Html.fromHtml(text));
        } else {
            descriptionView.setVisibility(View.GONE);
            descriptionView.setText("");
            if (totalPriceView.getVisibility() == View.GONE) {
                paymentInfo.setVisibility(View.GONE);
            }
        }
    }
    public void setSheetRatio(float ratio) {
        sheetRatio = ratio;
    }

    /**
     * With fromHtml set, compact mode is used on API 24 and later, and the one-argument call on
     * older versions. Null clears the text, which submitPayment then reads as having no details.
     */
    public void setDetails(String text, boolean fromHtml) {
        if (text != null) {
            if (fromHtml) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    paymentDetails.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    paymentDetails.setText(Html.fromHtml(text));
                }
            } else {
                paymentDetails.setText(text);
            }
        } else {
            paymentDetails.setText(null);
        }
    }

    /**
     * Same as setDescription: paymentInfo is hidden only when the description is hidden as well.
     */
    public void setTotalPrice(String text) {
        measuredHeight=0;
        if (text != null) {
            paymentInfo.setVisibility(View.VISIBLE);
            totalPriceView.setVisibility(View.VISIBLE);
            totalPriceView.setText(Html.fromHtml(text));
        } else {
            totalPriceView.setVisibility(View.GONE);
            totalPriceView.setText("");
            if (descriptionView.getVisibility() == View.GONE) {
                paymentInfo.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the sheet only when it is hidden and not animating. It repopulates the methods and
     * measures paymentInfo with unspecified specs, using 128 if that gives 0. The blur fade plays
     * before the slide to translationY 0. The set's 300 ms duration applies to each animation, so
     * opening takes 600 ms, and onPaymentSheetShown fires at the end.
     */
    public void showPaymentSheet() {

        if (!sheetVisible && !animating) {

            populatePaymentMethods();

            paymentInfo.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            measuredHeight = paymentInfo.getMeasuredHeight();
            measuredHeight = measuredHeight>0?measuredHeight:128;

            sheetVisible = true;
            animating = true;
            // methodsCollapsed starts as true, so a hide right after opening animates out instead
            // of first restoring the list.
            methodsCollapsed = true;

            ObjectAnimator analyticsFrameFade = ObjectAnimator.ofFloat(blurBackground, "alpha", 1);
            ObjectAnimator analyticsFrameTranslate = ObjectAnimator.ofFloat(paymentView, "translationY", 0);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(300);
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

            animatorSet.play(analyticsFrameFade).before(analyticsFrameTranslate);

            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;

                    // Notify opening of the payment sheet
                    callbacks.onPaymentSheetShown();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            // Alpha is set to 0 before the views become visible, so the blur fades in rather than
            // appearing at full strength.
            blurBackground.setAlpha(0);
            rootView.setVisibility(View.VISIBLE);
            blurBackground.setVisibility(View.VISIBLE);
            paymentView.setVisibility(View.VISIBLE);

            paymentView.bringToFront();

            if (!sheetDismissedOnce) {
                // Prepare start position below the screen
                if (getActivity() != null) {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    // Until the first hide, the sheet starts below the screen. Example:
                    // heightPixels 2400, density 3 and measuredHeight 128 give 800 + 384 + 60 =
                    // 1244. After a hide, the translation left by the hide animation is the
                    // starting point instead.
                    paymentView.setTranslationY(displayMetrics.heightPixels / displayMetrics.density + measuredHeight* displayMetrics.density + (20 * displayMetrics.density));
                }
            }
            animatorSet.start();
        }
    }

    /**
     * When the PIN dialog is cancelled, only the buttons are re-enabled. paymentPin stays null, so
     * the next submit asks for the PIN again.
     */
    @Override
    public void onPaymentCancelled(DialogFragment fragment) {
        enablePaymentButton();
    }

    /**
     * Every touch event on the background asks to hide the sheet. Returning true consumes the
     * event, so nothing behind the sheet receives it.
     */
    private boolean onBlurTouch(View view, MotionEvent motionEvent) {
        if (sheetVisible) {
            hidePaymentSheetIfAllowed(true);
        }
        return true;
    }

    private boolean onPaymentContainerTouch(View view, MotionEvent motionEvent) {
        hideKeyboard();
        return true;
    }

    /**
     * Cancels the dialog and finishes the host activity after the user refused a card payment.
     */
    private void closeOnRefusalTicket(DialogInterface dialog, int which){
        dialog.cancel();
        requireActivity().finish();
    }

    private void closeOnRefusalSubscription(DialogInterface dialog, int which){
        dialog.cancel();
        requireActivity().finish();
    }

    /**
     * Shows the server message with modify and confirm buttons. Confirm resubmits with
     * plateConfirmed set; modify hides the sheet.
     */
    protected void confirmLicensePlate(String message)
    {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.showAlertDialog(getActivity().getResources().getString(R.string.confirm_license_plate_title),
                    message,
                    true,
                    getActivity().getResources().getString(R.string.alert_dialog_modify),
                    this::onModifyPlateClicked,
                    getActivity().getResources().getString(R.string.alert_dialog_confirm),
                    this::onConfirmPlateClicked,
                    null,
                    null);
        }
    }

    /**
     * Shows the terms dialog with three choices. Cancel ends the attempt, accept resubmits with
     * accept_terms=1, and read opens the URL through MainActivity, so the hosting activity must be
     * a MainActivity.
     */
    protected void showTermsDialog(String url)
    {

        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.showAlertDialog(getActivity().getResources().getString(R.string.terms_and_conditions_title),
                    null,
                    true,
                    getActivity().getResources().getString(R.string.cancel_label),
                    this::onTermsCancelled,
                    getActivity().getResources().getString(R.string.accept),
                    this::onAcceptTermsClicked,
                    getActivity().getResources().getString(R.string.read_terms),
                    () -> onReadTermsClicked(url));
        }

    }

    /**
     * These handlers return Unit so they can be passed to showAlertDialog as Kotlin function
     * values.
     */
    private Unit onModifyPlateClicked() {
        hidePaymentSheet();
        return null;
    }

    private Unit onConfirmPlateClicked() {
        plateConfirmed = true;
        submitPayment();
        return null;
    }

    private Unit onAcceptTermsClicked() {
        termsAccepted = true;
        submitPayment();
        return null;
    }

    /**
     * Runs openTermsUrl on the UI thread through runOnUiThread; nothing happens if the fragment is
     * detached.
     */
    private Unit onReadTermsClicked(String url) {

        if (getActivity() != null) {
            getActivity().runOnUiThread(()->openTermsUrl(url));
        }

        return null;
    }

    private void openTermsUrl(String termsUrl) {
        ((MainActivity)  getActivity()).showTermsDialog(termsUrl);

    }
    /**
     * Ends the attempt without a failure callback; the progress dialog was already dismissed when
     * the terms arrived.
     */
    private Unit onTermsCancelled() {
        paymentInProgress = false;
        enablePaymentButton();
        return null;
    }

    /**
     * Switches to the single-method view: unselected rows are hidden, the selected row is
     * highlighted, the pay button shows, and the summary or details are sized to the space left.
     * Returns at once if the methods are already expanded.
     */
    public void expandPaymentMethods() {
        if (methodsExpanded) {
            return;
        } else {
            methodsExpanded = true;
        }

        LinearLayout row = methodsContainer.findViewById(R.id.payment_methods_view);

        for (int i = 0; i < row.getChildCount(); i++) {
            View childView = row.getChildAt(i);
            if (!childView.isSelected()) {
                childView.setVisibility(View.GONE);
            } else {
                childView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.payment_method_selected_background, null));
            }
        }

        payButton.setVisibility(View.VISIBLE);
        methodsCollapsed = false;

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The space left is the root height minus the container height minus 9% of the root height
        // rounded up, converted to dp, minus 10. Example: root 2000, container 1200 and density
        // 2.5 give 2000 - 1200 - 180 = 620, then 620 / 2.5 - 10 = 238.
        float availableHeight = rootView.getHeight() - (paymentContainer.getHeight()) - (float) Math.ceil((rootView.getHeight() * 9) / 100.0);
        availableHeight = (availableHeight / displayMetrics.density) - 10;

        // A non-empty summary takes precedence over the details text. The scroll view's maxHeight
        // gets the rounded value, 238 in the example.
        if (paymentSummary.getChildCount() > 0) {
            summaryScrollView.setScrollY(0);
            summaryScrollView.maxHeight = Math.round(availableHeight);
            summaryScrollView.setVisibility(View.VISIBLE);
        } else {
            // Otherwise the details text gets a line limit. A line height of 48 px at density 2.5
            // gives ceil(19.2) = 20, and floor(238 / 20) = 11 lines.
            float lineHeight = (float) Math.ceil(paymentDetails.getLineHeight() / displayMetrics.density);
            int lines = ((int) Math.floor(availableHeight / lineHeight));

            paymentDetails.setScrollY(0);
            paymentDetails.setVisibility(View.VISIBLE);
            paymentDetails.setMaxLines(lines);
        }
    }

    /**
     * Runs the expansion 100 ms later on a new Handler. submitPayment uses this once the keyboard
     * reports that it has hidden.
     */
    protected void expandPaymentMethodsDelayed() {
        // Delay it 100ms
        new Handler().postDelayed(this::expandPaymentMethods, 100);
    }

    /**
     * Returns to the full list, and does nothing unless the methods are expanded. It clears the
     * card selection flags, hides the details, summary and pay button, and makes every row
     * visible, unselected and plain again. selectedMethodId is not reset here.
     */
    public void collapsePaymentMethods() {
        if (!methodsExpanded) {
            return;
        } else {
            methodsExpanded = false;
        }

        methodsCollapsed = true;
        creditCardSelected = false;
        selectionActive = false;
        paymentDetails.setVisibility(View.GONE);
        payButton.setVisibility(View.GONE);
        summaryScrollView.setVisibility(View.GONE);
        LinearLayout row = methodsContainer.findViewById(R.id.payment_methods_view);
        for (int i = 0; i < row.getChildCount(); i++) {
            View childView = row.getChildAt(i);
            childView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.payment_method_background, null));
            childView.setSelected(false);
            childView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the flags in the state that lets hidePaymentSheet animate out at once, skipping the
     * collapse steps. The row views stay as they are until the next populatePaymentMethods.
     */
    public void resetPaymentSheet() {
        methodsExpanded = false;
        methodsCollapsed = true;
        hidePaymentSheet();
    }

    /**
     * Hides the sheet in steps, one per call. Expanded methods are collapsed first. Otherwise, if
     * the list is not marked collapsed, the method container is shown and the pay button hidden.
     * Only from the collapsed list does the sheet slide down by the container height while the
     * blur fades, both together in 300 ms. The keyboard is hidden even when the call does nothing
     * else.
     */
    public void hidePaymentSheet() {

        hideKeyboard();

        if (!sheetVisible || animating) {
            return;
        }

        if (methodsExpanded) {
            collapsePaymentMethods();
        } else {
            if (!methodsCollapsed) {
                methodsContainer.setVisibility(View.VISIBLE);
                payButton.setVisibility(View.GONE);
                methodsCollapsed = true;
            } else {

                animating = true;

                ObjectAnimator analyticsFrameFade = ObjectAnimator.ofFloat(blurBackground, "alpha", 0);
                ObjectAnimator analyticsFrameTranslate = ObjectAnimator.ofFloat(paymentView, "translationY", paymentContainer.getHeight());
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(300);
                animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

                animatorSet.playTogether(analyticsFrameFade, analyticsFrameTranslate);

                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // At the end of the animation the views are gone and the state is reset
                        // for the next show, freeParking included. sheetDismissedOnce makes the
                        // next show start from this translated position.
                        animating = false;
                        rootView.setVisibility(View.GONE);
                        paymentView.setVisibility(View.GONE);
                        blurBackground.setVisibility(View.GONE);
                        sheetVisible = false;
                        methodsExpanded = false;
                        freeParking = false;
                        collapsePaymentMethods();
                        callbacks.onPaymentSheetHidden();
                        sheetDismissedOnce = true;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animatorSet.start();
            }
        }
    }

    
    /**
     * Hides the soft keyboard for the focused view's window; returns early if the fragment is
     * detached or no view has focus.
     */
    protected void hideKeyboard() {
        if (getActivity() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (getActivity().getCurrentFocus() == null || getActivity().getCurrentFocus().getWindowToken() == null) {
                return;
            }
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * With collapse true, hidePaymentSheet keeps its step-by-step hide. With false,
     * methodsExpanded is cleared first, so the call skips collapsing the methods.
     */
    public void hidePaymentSheetIfAllowed(boolean collapse) {
        if (sheetEnabled) {
            // Unless asked to keep them, forget the expanded methods before hiding
            if (!collapse) {
                methodsExpanded = false;
            }
            hidePaymentSheet();
        }
    }

    private void onPayButtonClick(View view) {
        submitPayment();
    }

    /**
     * Central entry for paying. The pay button calls it, and so does every answer the server asks
     * for: terms, plate, PIN and config. It moves through stages: the free-parking confirmation,
     * expanding the methods when there are details to show, then finding the chosen method and
     * sending the request that matches paymentAction.
     */
    protected void submitPayment() {

        // For free parking, the first press expands the methods and the next asks for
        // confirmation. onFreeParkingConfirmed then clears freeParking and calls this method again
        // to pay with the default method.
        if (freeParking) {
            if (!methodsExpanded) {
                expandPaymentMethods();
            } else {

                BaseActivity activity = (BaseActivity) getActivity();
                if (activity != null) {
                    activity.showAlertDialog(
                            null,
                            getResources().getString(R.string.confirm_free_parking),
                            true,
                            getString(R.string.cancel_label),
                            null,
                            getString(R.string.confirm),
                            this::onFreeParkingConfirmed,
                            null,
                            null);
                }

            }
            return;
        }

        // If payment details are visible then expand methods
        if ((paymentDetails.getText()!= null && paymentDetails.getText().length()>0 || summaryScrollView.getChildCount() > 0) && !methodsExpanded) {
            // When details or a summary exist and the methods are not expanded, a press only
            // expands them, and only if paymentParams has entries; with an empty map it goes
            // straight to the payment step.
            if (paymentParams != null && paymentParams.size() > 0) {
                InputMethodManager imm = null;

                if (getActivity() != null) {

                    imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                }

                // The ResultReceiver is created with a null handler, so its callback can arrive
                // off the UI thread; that is why it goes through runOnUiThread.
                if (imm != null && getActivity() != null && getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {

                    // The result callback expands the methods once the keyboard is hidden
                    boolean hiding = imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0, new ResultReceiver(null) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> expandPaymentMethodsDelayed());
                            }
                        }
                    });

                    // Keyboard is not hiding, so expand the methods now
                    if (!hiding) {
                        expandPaymentMethods();
                    }

                } else {
                    // No keyboard to hide, so expand the methods immediately
                    expandPaymentMethods();
                }
                return;
            }
        }

        // From here a payment is attempted. The pay button stays disabled until a reply, a cancel
        // or a failure calls enablePaymentButton.
        hideKeyboard();

        // Disable pay button
        payButton.setEnabled(false);

        // Build request
        paymentParams.put("device_id", ParkingUtils.instance.getAndroidId(requireContext()));

        // A card selection takes precedence over a chosen method id. A method whose getPinRequest
        // is 1 and that has no stored PIN stops here and shows the PIN dialog, which resubmits the
        // payment.
        Boolean methodFound = false;

        List<PaymentMethod> paymentMethods = getPaymentMethods();


        if (paymentMethods != null) {
            for (PaymentMethod paymentMethod : paymentMethods) {

                if (creditCardSelected && paymentMethod.getType() != null && paymentMethod.getType().equals("vivawallet")) {

                    paymentParams.put("id_sistema_pagamento", String.format("%1$d", paymentMethod.getIdSistemaPagamento()));
                    methodFound = true;
                    break;
                } else if (selectedMethodId >= 0 && paymentMethod.getIdSistemaPagamento() == selectedMethodId) {

                        // Check if pin is required
                        if (paymentMethod.getPinRequest() != null && paymentMethod.getPinRequest() == 1) {
                            if (paymentPin == null) {
                                showPinDialog(); // Ask for pin
                                return;

                            } else {
                                paymentParams.put("id_sistema_pagamento", String.format("%1$d", paymentMethod.getIdSistemaPagamento()));
                                paymentParams.put("payment_pin", paymentPin);
                            }
                        } else {
                            paymentParams.put("id_sistema_pagamento", String.format("%1$d", paymentMethod.getIdSistemaPagamento()));
                        }
                        methodFound = true;
                        break;
                }
            }
        }

        // The terms and plate flags are added only once they are set. If an earlier step left a
        // progress dialog open, it is reused.
        if (methodFound) {
            if (termsAccepted) {
                paymentParams.put("accept_terms", "1");
            }
            if (plateConfirmed) {
                paymentParams.put("confirm_license_plate", "1");
            }

            paymentInProgress = true;
            disablePaymentButton();

            Log.i("PaymentFragment", "PARAMS " + paymentParams);

            if (progressDialog == null) {
                progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, getString(R.string.loading), true);
            }

            // paymentAction picks both the endpoint and the reply class that the result is parsed
            // into.
            if (paymentAction == AppConstants.ParkingMode.NEW_PARKING) {
                viewModel.request("purchaseParkingTicket", PurchaseParkingTicket.class, ResponseType.JSON, paymentParams, HTTPMethod.POST, "parkappy", false, null, null, null);
            } else if (paymentAction == AppConstants.ParkingMode.EXTEND_PARKING) {
                viewModel.request("extendParkingTicket", PurchaseParkingTicket.class, ResponseType.JSON, paymentParams, HTTPMethod.POST, "parkappy", false, null, null, null);
            } else if (paymentAction == AppConstants.ParkingMode.SUBSCRIPTION) {
                viewModel.request("purchaseSubscription", PurchaseSubscription.class, ResponseType.JSON, paymentParams, HTTPMethod.POST, "parkappy", false, null, null, null);
            }

        } else {

            // No method matched, for example when the stored config is missing or out of date. The
            // config is requested once, unless a config request is already running, and its reply
            // resubmits the payment. If no method matches a second time, a generic error is shown.
            if (!APIClient.INSTANCE.isPerformingAction("getConfig")) {
                if (!configRequested) {
                    configRequested = true;
                    String deviceId = ParkingUtils.instance.getAndroidId(requireContext());

                    HashMap<String, String> requestParams = new HashMap<>();
                    requestParams.put("device_id", deviceId);
                    viewModel.request("getConfig", GetConfig.class, ResponseType.JSON, requestParams, HTTPMethod.POST, "parkappy", false, null, null);
                } else {
                    BaseActivity activity = (BaseActivity) getActivity();
                    if (activity != null) {
                        activity.showAlertDialog(
                                getResources().getString(R.string.error_generic),
                                getResources().getString(R.string.error_generic_text),
                                true,
                                getString(R.string.alert_dialog_ok),
                                null,
                                null,
                                null,
                                null,
                                null);
                    }
                }
            }
        }
    }

    private Unit onFreeParkingConfirmed(){

        freeParking = false;
        // A free parking shows no method rows, so it goes with the config's default method.
        List<PaymentMethod> paymentMethods = getPaymentMethods();
        // When no method was chosen, the config method with getDefault 1 is used. The loop does
        // not stop at the first match, so the last marked method wins. If none is marked,
        // selectedMethodId stays -1 and submitPayment takes the config reload path.
        if (selectedMethodId < 0 && paymentMethods != null) {
            for (PaymentMethod paymentMethod : paymentMethods) {
                if (paymentMethod.getDefault() != null && paymentMethod.getDefault() == 1) {
                    selectedMethodId = paymentMethod.getIdSistemaPagamento();
                }
            }
        }

        submitPayment();

        return null;
    }

    @Override
    public void onPaymentConfirmed(DialogFragment fragment, String pin) {
        // Stores the PIN from the dialog and resubmits. submitPayment sends it as payment_pin
        // together with the method id.
        paymentPin = pin;
        submitPayment();
    }
}
