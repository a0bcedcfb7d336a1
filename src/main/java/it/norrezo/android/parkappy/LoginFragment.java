/*
 * Drives a three-page sign-in screen inside a pager whose swiping is turned off. Page 0 logs in by
 * email and password or through Facebook or Sign in with Apple, page 1 registers a new account
 * along with its acceptance switches, and page 2 asks for a password reset. The inner adapter
 * inflates each page, stores its widgets in the fragment's fields and wires click handlers that
 * post form fields through a shared ApiViewModel under an action name such as login or register.
 * handleResponse observes the view model's results and, by action and by whether the status is ok,
 * dismisses the progress dialog, shows an error, switches page or saves the login token.
 * facebookUserData and appleUserData carry a social sign-in across these steps: when one is set,
 * the register page hides its password fields and submits the social identifiers instead of a
 * password.
 */
package it.norrezo.android.parkappy;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.PagerAdapter;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.willowtreeapps.signinwithapplebutton.view.SignInWithAppleButton;

import it.norrezo.android.appengine.library.apiclient.HTTPMethod;
import it.norrezo.android.appengine.library.apiclient.ResponseType;
import it.norrezo.android.appengine.library.common.AlertDialogKt;
import it.norrezo.android.appengine.library.common.BackButtonPressedListener;
import it.norrezo.android.appengine.library.common.BaseActivity;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.appengine.library.configuration.ConfigurationManager;
import it.norrezo.android.parkappy.model.AcceptanceRequest;
import it.norrezo.android.parkappy.model.AcceptanceRequestValue;
import it.norrezo.android.parkappy.model.api.AcceptanceRequests;
import it.norrezo.android.parkappy.model.api.Login;
import it.norrezo.android.parkappy.model.api.NewConfirmationEmail;
import it.norrezo.android.parkappy.model.api.Registration;
import it.norrezo.android.parkappy.model.api.RequestResetPassword;

import result.ApiResult;
import response.ApiResponseData;

import app.parking.util.ApiViewModel;
import app.parking.util.ParkingUtils;

import java.util.HashMap;
import java.util.List;

import appleauth.AppleLoginCallback;
import com.willowtreeapps.signinwithapplebutton.SignInWithAppleConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;

/**
 * Implements BackButtonPressedListener so the hosting BaseActivity can hand back presses to this
 * fragment while it is resumed; onResume registers it and onPause unregisters it.
 */
public class LoginFragment extends Fragment implements BackButtonPressedListener {

    /**
     * Log tag shared by the fragment, the adapter and the login callbacks.
     */
    protected static String TAG = "LoginFragment";

    /**
     * Holds the three pages; code moves between them only through setCurrentItem with index 0, 1
     * or 2.
     */
    protected CustomViewPager viewPager;

    /**
     * Widgets of page 0, assigned by the adapter when that page is instantiated and null before
     * then.
     */
    protected RelativeLayout loginUserLayout;
    protected Button loginButton;
    protected Button createAccountButton;
    protected Button recoverPasswordButton;
    protected EditText loginEmail;
    protected EditText loginPassword;
    /**
     * Created in onCreateView before the adapter registers the Facebook button callback on it;
     * onActivityResult forwards results here so that callback fires.
     */
    protected CallbackManager callbackManager;
    protected LoginButton facebookLoginButton;
    /**
     * Non-null from a successful Facebook profile lookup until login succeeds or the user goes
     * back; holds facebook_token, facebook_app_id, facebook_id, email and, after a U001 error,
     * name and surname. Its presence switches the register page into Facebook mode.
     */
    protected HashMap<String,String> facebookUserData;
    /**
     * Built only when the configuration provides an appleReturnURL endpoint; otherwise it stays
     * null when passed to the Apple button setup.
     */
    protected SignInWithAppleConfiguration appleSignInConfig;
    protected SignInWithAppleButton appleLoginButton;
    /**
     * Non-null after a successful Apple sign-in; starts with apple_auth_code and optional name and
     * surname, and gains email, apple_id and apple_token from a U001 login error. It is also
     * posted as the login body, so its keys double as request fields.
     */
    protected HashMap<String,String> appleUserData;

    /**
     * Widgets of page 1; showAcceptanceRequests looks several of them up again from the tagged
     * register view.
     */
    protected RelativeLayout registerUserLayout;
    protected LinearLayout registerUserLoading;
    protected LinearLayout registerUserContent;
    protected Button createNewAccountButton;
    protected EditText registerName;
    protected EditText registerSurname;
    protected EditText registerEmail;
    protected EditText registerPassword;
    protected EditText registerPasswordConfirm;
    protected LinearLayout registerSuccessContainer;
    protected TextView registerText;

    /**
     * Widgets of page 2, swapped for a success message when the reset request succeeds.
     */
    protected RelativeLayout recoverPasswordLayout;
    protected EditText recoverEmail;
    protected Button performRecoverPasswordButton;
    protected LinearLayout recoverPasswordSuccessContainer;
    protected TextView forgotPasswordText;

    protected LinearLayout acceptanceRequestsContainer;
    /**
     * Acceptance requests fetched once for the register page; while non-null, re-instantiating
     * page 1 rebuilds the switches from this list instead of fetching again.
     */
    protected List<AcceptanceRequest> acceptanceRequests;

    /**
     * System inflater used by showAcceptanceRequests to create one row per acceptance request.
     */
    protected LayoutInflater layoutInflater;
    /**
     * Set to true in onAttach; nothing in this fragment sets it back to false.
     */
    protected boolean attached = false;

    /**
     * Activity-scoped view model that sends every API request and publishes the results handled by
     * handleResponse.
     */
    ApiViewModel viewModel = null;
    /**
     * The progress dialog for the request in flight. Each request path assigns it, and each
     * response branch that handles such a request dismisses it and sets it to null.
     */
    private androidx.appcompat.app.AlertDialog progressDialog = null;

    public LoginFragment() {
        Log.d(TAG, "LoginFragment Constructor");
    }

    /**
     * Clears every ViewModel held by the host activity on attach, so the ApiViewModel obtained in
     * onViewCreated is a fresh one and results from an earlier visit are not delivered again to
     * handleResponse.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        attached = true;
        Log.i(TAG, "onAttach");
        // resets all view model requests start
        if (getActivity() != null) {
            getActivity().getViewModelStore().clear();
        }
        // resets all view model requests end
    }

    /**
     * Detaches this fragment from the activity's back handling while it is not in the foreground;
     * the cast requires the host to be a BaseActivity.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((BaseActivity)getActivity()).setBackButtonListener(null);
    }

    /**
     * Makes backButtonPressed receive back presses while this fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity)getActivity()).setBackButtonListener(this);
        Log.i(TAG, "onResume");
    }

    /**
     * Asks the server to resend the confirmation mail to the address typed on the login page. It
     * returns Unit so it can serve as the Kotlin callback of the extra button in the U003 dialog,
     * and its result comes back to handleResponse under the action newConfirmationEmail.
     */
    private Unit sendConfirmationEmail() {
        HashMap<String,String> postArgs = new HashMap<>();

        postArgs.put("email", loginEmail.getText().toString());

        // The dialog stays up until handleResponse processes the newConfirmationEmail result, in
        // either the error or the success branch.
        progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, null, true);
        viewModel.request("newConfirmationEmail", NewConfirmationEmail.class, ResponseType.JSON, postArgs, HTTPMethod.POST, "appyservices", false, null, null);
        return null;
    }

    /**
     * Central result handler for every request this fragment sends; the action string picks the
     * branch. A result counts as a failure when it has no data or its status is not "ok". For
     * example, a login result with status "error" and code U003 reaches the first switch below,
     * not the success switch.
     */
    private void handleResponse(ApiResult event) {
        if (event.getData() == null || !((ApiResponseData)event.getData()).getStatus().equals("ok")) {
            if (event.getAction() != null) {
                switch(event.getAction()) {
                    // Login failure: the message defaults to the generic error and is replaced by
                    // the server message when one exists. Code U003 swaps in the not-confirmed
                    // text and offers to resend the confirmation mail. Code U001 with pending
                    // social data continues to the register page instead of showing an error.
                    case "login":
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        String errorMsg = getString(R.string.error_generic);
                        String errorCode = null;

                        if (event.getData() != null && ((ApiResponseData) event.getData()).getMessage() != null) {
                            errorMsg = ((ApiResponseData) event.getData()).getMessage();

                            if (((ApiResponseData) event.getData()).getCode() != null) {
                                errorCode = ((ApiResponseData) event.getData()).getCode();

                                // U003 overrides even a server-supplied message with the local
                                // email_not_confirmed text.
                                if (errorCode != null && errorCode.length() > 0 && errorCode.equals("U003")) {
                                    errorMsg = getActivity().getResources().getString(R.string.email_not_confirmed);
                                }
                            }
                        }

                        BaseActivity activity;
                        // Besides checking that the activity exists, the assignment also casts it
                        // to LoginActivity; the U003 branch returns here so the generic alert
                        // further down is not shown as well.
                        if ((activity = (LoginActivity)getActivity()) != null && errorCode != null && errorCode.length() > 0 && errorCode.equals("U003")) {

                            // The dialog's extra button resends the confirmation mail through
                            // sendConfirmationEmail.
                            activity.showAlertDialog(getActivity().getResources().getString(R.string.error_generic), errorMsg, true, getActivity().getResources().getString(R.string.ok_label), null, getActivity().getResources().getString(R.string.send_new_confirmation_email), () -> sendConfirmationEmail(), null, null);

                            return;
                        }
                        else {
                            // Reset the register page to show the email field and hide the
                            // private-address notice, before either social branch below decides
                            // whether to hide the field again.
                            TextView privateEmailNotice = viewPager.findViewWithTag("register").findViewById(R.id.private_email_notice);
                            privateEmailNotice.setVisibility(GONE);

                            registerEmail.setVisibility(VISIBLE);

                            // Facebook U001: fill the register page from the current Facebook
                            // profile and the stored email, hide the password fields, lock the
                            // email and move to page 1. The break skips the error alert.
                            if (facebookUserData != null && errorCode != null && errorCode.length() > 0 && errorCode.equals("U001")) {
                                Profile profile = Profile.getCurrentProfile();

                                // Stores first and last name, or empty strings when the profile or
                                // the name is missing, so later register prefills have values to
                                // read.
                                facebookUserData.put("name", profile != null && profile.getFirstName() != null ? profile.getFirstName() : "");
                                facebookUserData.put("surname", profile != null && profile.getLastName() != null ? profile.getLastName() : "");

                                registerPassword.setVisibility(GONE);
                                registerPasswordConfirm.setVisibility(GONE);
                                registerText.setText(getResources().getText(R.string.register_text_fb));
                                registerName.setText(profile.getFirstName());
                                registerSurname.setText(profile.getLastName());
                                registerEmail.setText(facebookUserData.get("email"));
                                registerEmail.setEnabled(false);

                                viewPager.setCurrentItem(1, true);
                                break;
                            }
                            else if (appleUserData != null && errorCode != null && errorCode.length() > 0 && errorCode.equals("U001")) {
                                String appleEmail = null;

                                if (((Login) event.getData()).getEmail() != null) {
                                    appleEmail = ((Login) event.getData()).getEmail();
                                    appleUserData.put("email", appleEmail);
                                }

                                if (((Login) event.getData()).getName() != null) {
                                    appleUserData.put("name", ((Login) event.getData()).getName());
                                }

                                if (((Login) event.getData()).getSurname() != null) {
                                    appleUserData.put("surname", ((Login) event.getData()).getSurname());
                                }

                                if (((Login) event.getData()).getAppleId() != null) {
                                    appleUserData.put("apple_id", ((Login) event.getData()).getAppleId());
                                }

                                if (((Login) event.getData()).getAppleToken() != null) {
                                    appleUserData.put("apple_token", ((Login) event.getData()).getAppleToken());
                                }

                                // As for Facebook, Apple registrations need no password, so both
                                // password fields are hidden.
                                registerPassword.setVisibility(GONE);
                                registerPasswordConfirm.setVisibility(GONE);
                                registerText.setText(getResources().getText(R.string.register_text_apple));

                                if (appleUserData.get("name") != null) {
                                    registerName.setText(appleUserData.get("name"));
                                }

                                if (appleUserData.get("surname") != null) {
                                    registerSurname.setText(appleUserData.get("surname"));
                                }

                                // Only when an email came back is it shown and locked. An address
                                // containing privaterelay.appleid.com hides the field entirely and
                                // shows the private-email notice in its place.
                                if (appleUserData.get("email") != null) {
                                    registerEmail.setText(appleEmail);
                                    registerEmail.setEnabled(false);

                                    if (registerEmail.getText().toString().contains("privaterelay.appleid.com")) {
                                        privateEmailNotice.setVisibility(VISIBLE);
                                        registerEmail.setVisibility(GONE);
                                    }
                                }

                                // Moves to the register page; the break skips the generic error
                                // alert below.
                                viewPager.setCurrentItem(1, true);
                                break;
                            }

                        }

                        // Reached for every other login failure, for example a U001 code with no
                        // pending social data, or any other code.
                        if (activity != null) {
                            activity.showAlertDialog(getActivity().getResources().getString(R.string.error_generic), errorMsg, true, getActivity().getResources().getString(R.string.ok_label), null, null, null, null, null);
                        }
                        break;
                    // Registration failure: code R002 shows the local email_already_exists text;
                    // otherwise the server message or the generic error is shown. errorMsg,
                    // errorCode and activity are the variables declared in the login case, reused
                    // through switch scoping.
                    case "register":
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        errorMsg = getString(R.string.error_generic);;

                        if (event.getData() != null && ((ApiResponseData) event.getData()).getMessage() != null) {
                            errorMsg = ((ApiResponseData) event.getData()).getMessage();

                            if (((ApiResponseData) event.getData()).getCode() != null) {
                                errorCode = ((ApiResponseData) event.getData()).getCode();

                                if (errorCode != null && errorCode.length() > 0 && errorCode.equals("R002")) {
                                    errorMsg = getActivity().getResources().getString(R.string.email_already_exists);
                                }
                            }
                        }


                        if ((activity = (LoginActivity)getActivity()) != null) {
                            activity.showAlertDialog(getActivity().getResources().getString(R.string.error_generic), errorMsg, true, getActivity().getResources().getString(R.string.ok_label), null, null, null, null, null);
                        }
                        break;
                    // Reset failure: the server message is used as is, except that code R011 maps
                    // to the local email_does_not_exist text; with no data the generic error is
                    // shown.
                    case "recoverPassword":
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        errorMsg = event.getData() != null ? ((ApiResponseData) event.getData()).getMessage() : getString(R.string.error_generic);

                        errorCode = event.getData() != null ? ((ApiResponseData) event.getData()).getCode() : null;

                        if (errorCode != null && errorCode.length() > 0 && errorCode.equals("R011")) {
                            errorMsg = getActivity().getResources().getString(R.string.email_does_not_exist);
                        }

                        if ((activity = (LoginActivity)getActivity()) != null) {
                            activity.showAlertDialog(getActivity().getResources().getString(R.string.error_generic), errorMsg, true, getActivity().getResources().getString(R.string.ok_label), null, null, null, null, null);
                        }
                        break;
                    // Acceptance-request fetch failure: no progress dialog is involved here. The
                    // text comes from the response message if present, otherwise from a String
                    // error, otherwise from the generic text.
                    case "acceptanceRequestsLogin":
                        errorMsg = getString(R.string.error_generic_text);

                        if (event.getData() != null && (event.getData()) instanceof ApiResponseData && ((ApiResponseData)event.getData()).getMessage() != null) {
                            errorMsg = ((ApiResponseData) event.getData()).getMessage();
                        }
                        else if (event.getError() != null && (event.getError() instanceof String)) {
                            errorMsg = (String)event.getError();
                        }

                        if (getActivity() != null)
                            ((LoginActivity)getActivity()).showAlertDialog(getResources().getString(R.string.error_generic), errorMsg, true, getResources().getString(R.string.alert_dialog_ok), null, null, null, null, null);
                        break;
                    // Resend failure shows the server message, or the generic error when no data
                    // came back.
                    case "newConfirmationEmail":
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        errorMsg = event.getData() != null ? ((ApiResponseData) event.getData()).getMessage() : getString(R.string.error_generic);

                        if ((activity = (LoginActivity)getActivity()) != null) {
                            activity.showAlertDialog(getActivity().getResources().getString(R.string.error_generic), errorMsg, true, getActivity().getResources().getString(R.string.ok_label), null, null, null, null, null);
                        }

                        break;
                }
            }
        }
        else
        if (event.getAction() != null) {
            // Success branch: the result status is "ok", and the data is cast to the response
            // class matching the action.
            switch(event.getAction()) {
                case "login":
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // The login token is kept twice: in the user_data preferences so it survives
                    // restarts, and in the shared cache under XAO-TOKEN.
                    String loginToken = ((Login)event.getData()).getToken();
                    PrefsHelper.INSTANCE.write(getContext(), "user_data", "LOGIN_TOKEN", loginToken);
                    ParkingUtils.instance.getCache().put("XAO-TOKEN", loginToken);
                    // A Facebook login also keeps the Facebook token in preferences and the token
                    // and app id in the cache, then clears the pending data so a later visit
                    // starts in plain mode.
                    if (facebookUserData != null) {
                        PrefsHelper.INSTANCE.write(getContext(), "user_data", "FB_LOGIN_TOKEN", facebookUserData.get("facebook_token"));
                        ParkingUtils.instance.getCache().put("XAO-FB-TOKEN", facebookUserData.get("facebook_token"));
                        ParkingUtils.instance.getCache().put("XAO-FB-APPID", facebookUserData.get("facebook_app_id"));

                        facebookUserData = null; // reset user data
                    }
                    // An Apple login keeps only the apple_id in preferences.
                    if (appleUserData != null) {
                        PrefsHelper.INSTANCE.write(getContext(), "user_data", "APPLE_ID", appleUserData.get("apple_id"));

                        appleUserData = null; // reset user data
                    }

                    // Marks this flag in user_data as shown once any login succeeds.
                    PrefsHelper.INSTANCE.write(getContext(), "user_data", "LOGIN_NOW_AVAILABLE_SHOWN", true);

                    // Notifies listeners of the login before the activity opens the logged-in flow
                    // and closes itself.
                    Broadcaster.INSTANCE.send("Notification_Login", null);

                    ((LoginActivity)getActivity()).openLogin();
                    ((LoginActivity)getActivity()).closeActivity();
                    break;
                // Registration success only acts when the response code is R001. Social
                // registrations log in at once with the returned token, while email registrations
                // show the success message, since that account still has to be confirmed.
                case "register":
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    String errorCode = ((ApiResponseData) event.getData()).getCode();

                    if (errorCode != null && errorCode.length() > 0 && errorCode.equals("R001")) {
                        ((LoginActivity) getActivity()).openSignUp();

                        // Mirrors the Facebook login success path, but takes the token from the
                        // Registration response.
                        if (facebookUserData != null) {
                            String loginToken2 = ((Registration) event.getData()).getToken();
                            PrefsHelper.INSTANCE.write(getContext(), "user_data", "LOGIN_TOKEN", loginToken2);
                            ParkingUtils.instance.getCache().put("XAO-TOKEN", loginToken2);
                            PrefsHelper.INSTANCE.write(getContext(), "user_data", "FB_LOGIN_TOKEN", facebookUserData.get("facebook_token"));
                            ParkingUtils.instance.getCache().put("XAO-FB-TOKEN", facebookUserData.get("facebook_token"));
                            ParkingUtils.instance.getCache().put("XAO-FB-APPID", facebookUserData.get("facebook_app_id"));

                            facebookUserData = null; // reset user data

                            Broadcaster.INSTANCE.send("Notification_Login", null);

                            ((LoginActivity) getActivity()).openLogin();
                            ((LoginActivity) getActivity()).closeActivity();
                        }
                        else if (appleUserData != null) {
                            String loginToken2 = ((Registration) event.getData()).getToken();
                            PrefsHelper.INSTANCE.write(getContext(), "user_data", "LOGIN_TOKEN", loginToken2);
                            ParkingUtils.instance.getCache().put("XAO-TOKEN", loginToken2);
                            PrefsHelper.INSTANCE.write(getContext(), "user_data", "APPLE_ID", appleUserData.get("apple_id"));

                            appleUserData = null; // reset user data

                            Broadcaster.INSTANCE.send("Notification_Login", null);

                            ((LoginActivity) getActivity()).openLogin();
                            ((LoginActivity) getActivity()).closeActivity();
                        }
                        else {
                            // Email registration: show the success container, center the page and
                            // hide every input, the acceptance switches and the submit button.
                            registerSuccessContainer.setVisibility(VISIBLE);

                            FrameLayout.LayoutParams registerSuccessLayoutParams = (FrameLayout.LayoutParams) registerUserLayout.getLayoutParams();

                            registerSuccessLayoutParams.gravity = Gravity.CENTER;

                            registerUserLayout.setLayoutParams(registerSuccessLayoutParams);

                            registerText.setVisibility(GONE);
                            registerName.setVisibility(GONE);
                            registerSurname.setVisibility(GONE);
                            registerEmail.setVisibility(GONE);
                            registerPassword.setVisibility(GONE);
                            registerPasswordConfirm.setVisibility(GONE);
                            acceptanceRequestsContainer.setVisibility(GONE);
                            createNewAccountButton.setVisibility(GONE);
                        }
                    }
                    break;
                case "recoverPassword":
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // Reset success: replace the email field, the explanation text and the button
                    // with the success container, and center the page.
                    recoverPasswordSuccessContainer.setVisibility(VISIBLE);

                    recoverEmail.setVisibility(GONE);
                    forgotPasswordText.setVisibility(GONE);
                    performRecoverPasswordButton.setVisibility(GONE);

                    FrameLayout.LayoutParams recoverSuccessLayoutParams = (FrameLayout.LayoutParams) recoverPasswordLayout.getLayoutParams();

                    recoverSuccessLayoutParams.gravity = Gravity.CENTER;

                    recoverPasswordLayout.setLayoutParams(recoverSuccessLayoutParams);
                    break;
                // Caches the fetched acceptance requests and builds their switches, provided the
                // list is not null.
                case "acceptanceRequestsLogin":
                    List<AcceptanceRequest> tmpAcceptanceRequests = ((AcceptanceRequests)event.getData()).getAcceptanceRequests();

                    acceptanceRequests = tmpAcceptanceRequests;

                    if (acceptanceRequests != null)
                        showAcceptanceRequests();
                    break;
                // Confirms that the confirmation mail was sent; the dialog has no title.
                case "newConfirmationEmail":
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    BaseActivity activity;

                    if ((activity = (LoginActivity)getActivity()) != null) {
                        activity.showAlertDialog(null, getActivity().getResources().getString(R.string.email_sent), true, getActivity().getResources().getString(R.string.ok_label), null, null, null, null, null);
                    }
                    break;
            }
        }
    }

    /**
     * Opens the request's link in whatever app handles ACTION_VIEW. It is only wired up for
     * requests whose link is non-null.
     */
    private void openAcceptanceRequest(int index, View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(acceptanceRequests.get(index).getLink()));
        startActivity(intent);
    }

    /**
     * Builds one text-plus-switch row per acceptance request in the register page and reveals the
     * form, which stays behind a loading view until then. Views are looked up again from the
     * tagged page because this can run from an async response. It does nothing while the register
     * page or the list is missing.
     */
    private void showAcceptanceRequests() {
        View view = viewPager.findViewWithTag("register");

        if (view != null && acceptanceRequests != null) {
            registerUserLayout = view.findViewById(R.id.register_user);
            registerUserLoading = view.findViewById(R.id.register_user_loading);
            registerUserContent = view.findViewById(R.id.register_user_content);

            acceptanceRequestsContainer = view.findViewById(R.id.acceptance_requests_container);

            registerUserLoading.setVisibility(GONE);
            registerUserContent.setVisibility(VISIBLE);

            // Once the form is shown, the page is anchored to the top so the longer form can grow
            // downward.
            FrameLayout.LayoutParams newLayoutParams = (FrameLayout.LayoutParams) registerUserLayout.getLayoutParams();

            newLayoutParams.gravity = Gravity.TOP;

            registerUserLayout.setLayoutParams(newLayoutParams);

            // Each inflated row is added to the container first, then its text and switch are
            // filled in; onCreateAccountClicked later walks these rows in the same order.
            for (int i = 0; i < acceptanceRequests.size(); i++) {
                View inflatedLayout = layoutInflater.inflate(R.layout.fragment_login_registeruser_acceptance_request, null);

                acceptanceRequestsContainer.addView(inflatedLayout);

                TextView acceptanceText = inflatedLayout.findViewById(R.id.acceptance_request_text);

                AcceptanceRequestSwitch acceptanceSwitch = inflatedLayout.findViewById(R.id.acceptance_request_switch);

                if (acceptanceRequests.get(i).getLink() != null) {
                    final int index = i;
                    acceptanceText.setOnClickListener((View v) -> openAcceptanceRequest(index, v));
                }

                // The request id, formatted as a decimal string, becomes the key in the
                // user_acceptance_requests[id] field sent at registration.
                acceptanceSwitch.requestId = String.format("%d", acceptanceRequests.get(i).getId());

                if (acceptanceRequests.get(i).getTitle() != null) {
                    acceptanceSwitch.requestLabel = acceptanceRequests.get(i).getTitle();
                }

                // The switch starts checked when any value is marked as default and equals 1. A
                // request with exactly one value is mandatory: its switch is marked pending and
                // its text gets a trailing " *". For example, the values [{default true, value 1}]
                // give a checked, mandatory switch.
                if (acceptanceRequests.get(i).getValues() != null) {

                    for (AcceptanceRequestValue acceptanceRequestValue : acceptanceRequests.get(i).getValues()) {
                        if (acceptanceRequestValue.getDefaultValue() && acceptanceRequestValue.getValue() == 1) {
                            acceptanceSwitch.setChecked(true);
                        }
                    }

                    if (acceptanceRequests.get(i).getValues().size() == 1) {
                        acceptanceSwitch.pending = true;

                        acceptanceText.setText(String.format("%s *", acceptanceRequests.get(i).getText()));
                    }
                    else {
                        acceptanceSwitch.pending = false;

                        acceptanceText.setText(acceptanceRequests.get(i).getText());
                    }

                    // The switch reads its row's text for accessibility, including the asterisk
                    // when present.
                    acceptanceSwitch.setContentDescription(acceptanceText.getText());
                }
            }
        }
    }


    /**
     * Builds the pager and its adapter, logs out any live Facebook session so sign-in starts
     * fresh, and prepares the Apple configuration from the app configuration.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView!");

        setHasOptionsMenu(true);

        layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        viewPager = rootView.findViewById(R.id.root_container);
        // Swiping is disabled, so pages change only through the buttons and back handling in this
        // fragment.
        viewPager.setPagingEnabled(false);

        LoginPagerAdapter adapter = new LoginPagerAdapter(getContext(), this);

        viewPager.setAdapter(adapter);

        // Must exist before the adapter instantiates page 0, where the Facebook button registers
        // its callback on it.
        callbackManager = CallbackManager.Factory.create();

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();

        if (isLoggedIn)
            LoginManager.getInstance().logOut();

        ParkingUtils.instance.init();

        // The Apple configuration is built only when the appyservices-web API and its
        // appleReturnURL endpoint are configured. The redirect URI is the base URL followed
        // directly by the endpoint, with no separator added.
        if (ConfigurationManager.model.getApi() != null && ConfigurationManager.model.getApi().get("appyservices-web") != null && ConfigurationManager.model.getApi().get("appyservices-web").getEndpoints() != null && ConfigurationManager.model.getApi().get("appyservices-web").getEndpoints().get("appleReturnURL") != null) {

            appleSignInConfig = new SignInWithAppleConfiguration.Builder().clientId("APPLE_CLIENT_ID_PLACEHOLDER").redirectUri(String.format("%1$s%2$s", ConfigurationManager.model.getApi().get("appyservices-web").getBaseURL(), ConfigurationManager.model.getApi().get("appyservices-web").getEndpoints().get("appleReturnURL"))).scope("email name").build();
        }

        // Removes itself on the first global layout and does nothing else.
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        return rootView;
    }

    /**
     * Returns the pager to the login page unless it is already there.
     */
    public void showLoginPage() {
        if (viewPager.getCurrentItem() != 0) viewPager.setCurrentItem(0, true);
    }

    /**
     * On the register or reset page, back returns to the login page, ends any Facebook session and
     * drops the pending Facebook data. On the login page, it pops the fragment back stack, or
     * finishes the activity when the stack is empty.
     */
    @Override
    public void backButtonPressed() {
        Log.d(TAG, "BACK BUTTON PRESSED!!");

        if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0, true);

            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            boolean isLoggedIn = accessToken != null && !accessToken.isExpired();

            if (isLoggedIn)
                LoginManager.getInstance().logOut();

            facebookUserData = null;
        }
        else {
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                getActivity().finish();
            } else {
                getFragmentManager().popBackStack();
            }
        }
    }

    /**
     * The Facebook login button was given this fragment, so its activity result arrives here and
     * must be passed to callbackManager for the FacebookCallback to run.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Gets the activity-scoped ApiViewModel and routes its results to handleResponse. Observing
     * with the view lifecycle owner stops delivery once this view is destroyed. The page handlers
     * and page 1 setup call viewModel, so it must be set before they run.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (viewModel == null) {
            viewModel = new ViewModelProvider(requireActivity()).get(ApiViewModel.class);
        }
        viewModel.getResults().observe(getViewLifecycleOwner(), this::handleResponse);
    }

    /**
     * Supplies the three pages by position: 0 login, 1 register and 2 password reset. Each page is
     * tagged so the fragment can find it with findViewWithTag.
     */
    private class LoginPagerAdapter extends PagerAdapter {

        private Context context;
        private LayoutInflater layoutInflater;
        private Fragment fragment;

        /**
         * Sends a login only when both email and password are non-empty; otherwise the click does
         * nothing. A non-empty device id is put in the cache under XAO-DEVICE-ID before the
         * request.
         */
        private void onLoginClicked(String deviceId, View v) {
            if (loginEmail.getText() != null && loginEmail.getText().toString().length() > 0 && loginPassword.getText() != null && loginPassword.getText().toString().length() > 0) {
                if (deviceId != null && deviceId.length() > 0)
                    ParkingUtils.instance.getCache().put("XAO-DEVICE-ID", deviceId);

                HashMap<String,String> postArgs = new HashMap<>();

                postArgs.put("email", loginEmail.getText().toString());
                postArgs.put("password", loginPassword.getText().toString());

                progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, null, true);
                viewModel.request("login", Login.class, ResponseType.JSON, postArgs, HTTPMethod.POST, "appyservices", false, null, null);

            }
        }

        /**
         * Prepares the register page for the current mode before moving to it. Facebook or Apple
         * data hide the password fields and lock the email, while plain mode shows the fields and
         * clears the form. If the register page is not found, the fields are left alone but the
         * pager still moves.
         */
        private void onRegisterClicked(View v) {
            View view = viewPager.findViewWithTag("register");
            if (view != null && facebookUserData != null) {
                registerPassword.setVisibility(GONE);
                registerPasswordConfirm.setVisibility(GONE);
                registerText.setText(getResources().getText(R.string.register_text_fb));
                registerName.setText(facebookUserData.get("name"));
                registerSurname.setText(facebookUserData.get("surname"));
                registerEmail.setText(facebookUserData.get("email"));
                registerEmail.setEnabled(false);
            }
            else if (view != null && appleUserData != null) {
                registerPassword.setVisibility(GONE);
                registerPasswordConfirm.setVisibility(GONE);
                registerText.setText(getResources().getText(R.string.register_text_apple));

                if (appleUserData.get("name") != null) {
                    registerName.setText(appleUserData.get("name"));
                }

                if (appleUserData.get("surname") != null) {
                    registerSurname.setText(appleUserData.get("surname"));
                }

                registerEmail.setText(appleUserData.get("email"));
                registerEmail.setEnabled(false);
            }
            else if (view != null) {
                registerPassword.setVisibility(VISIBLE);
                registerPasswordConfirm.setVisibility(VISIBLE);
                registerText.setText(getResources().getText(R.string.register_text));
                registerName.setText("");
                registerSurname.setText("");
                registerEmail.setText("");
                registerEmail.setEnabled(true);
            }
            viewPager.setCurrentItem(1, true);
        }

        /**
         * Moves to the reset page without changing any of its fields.
         */
        private void onRecoverPasswordClicked(View v) {
            viewPager.setCurrentItem(2, true);
        }

        /**
         * Validates the register form and posts it. Name, surname and email must be non-empty, and
         * either both passwords must be non-empty and equal, or social data must be pending.
         * Social registrations send their ids and token instead of a password. Nothing is sent
         * while a mandatory acceptance switch is off.
         */
        private void onCreateAccountClicked(String deviceId, View v) {
            View view = viewPager.findViewWithTag("register");
            if (view != null) {
                if (registerName.getText() != null && registerName.getText().toString().length() > 0 && registerSurname.getText() != null && registerSurname.getText().toString().length() > 0 && registerEmail.getText() != null && registerEmail.getText().toString().length() > 0 && ((registerPassword.getText() != null && registerPassword.getText().toString().length() > 0 && registerPasswordConfirm.getText() != null && registerPasswordConfirm.getText().toString().length() > 0 && registerPassword.getText().toString().equals(registerPasswordConfirm.getText().toString())) || facebookUserData != null || appleUserData != null)) {

                    HashMap<String,String> postArgs = new HashMap<>();

                    // Name, surname and email are trimmed; the password is sent exactly as typed.
                    postArgs.put("name", registerName.getText().toString().trim());
                    postArgs.put("surname", registerSurname.getText().toString().trim());
                    postArgs.put("email", registerEmail.getText().toString().trim());

                    if (facebookUserData != null) {
                        postArgs.put("facebook_id", facebookUserData.get("facebook_id"));
                        postArgs.put("facebook_token", facebookUserData.get("facebook_token"));
                        postArgs.put("facebook_app_id", facebookUserData.get("facebook_app_id"));
                    }
                    else
                    if (appleUserData != null) {
                        postArgs.put("apple_id", appleUserData.get("apple_id"));
                        postArgs.put("apple_token", appleUserData.get("apple_token"));
                    }
                    else {
                        postArgs.put("password", registerPassword.getText().toString());
                    }

                    // Each child of the container is one row built by showAcceptanceRequests. A
                    // mandatory (pending) switch left off stops the loop and shows an alert. Other
                    // rows add user_acceptance_requests[id] with "1" when checked and "0" when
                    // off, for example user_acceptance_requests[7] = "1".
                    acceptanceRequestsContainer = view.findViewById(R.id.acceptance_requests_container);

                    boolean pendingAcceptanceRequestsUnchecked = false;

                    if (acceptanceRequestsContainer.getChildCount() > 0) {
                        for (int j = 0; j < acceptanceRequestsContainer.getChildCount(); j++) {
                            View currentView = acceptanceRequestsContainer.getChildAt(j);

                            AcceptanceRequestSwitch currentAcceptanceRequestSwitch = currentView.findViewById(R.id.acceptance_request_switch);

                            if (currentAcceptanceRequestSwitch.pending && !currentAcceptanceRequestSwitch.isChecked()) {
                                pendingAcceptanceRequestsUnchecked = true;

                                if (getActivity() != null)
                                    ((LoginActivity)getActivity()).showAlertDialog(null, getActivity().getResources().getString(R.string.acceptance_is_mandatory), true, getActivity().getResources().getString(R.string.ok_label), null, null, null, null, null);

                                break;
                            }
                            else if (currentAcceptanceRequestSwitch.isChecked()) {
                                postArgs.put(String.format("user_acceptance_requests[%s]", currentAcceptanceRequestSwitch.requestId), "1");
                            }
                            else {
                                postArgs.put(String.format("user_acceptance_requests[%s]", currentAcceptanceRequestSwitch.requestId), "0");
                            }
                        }
                    }

                    // Only sent when no mandatory switch was left off; the response arrives in
                    // handleResponse under the action register.
                    if (!pendingAcceptanceRequestsUnchecked) {
                        if (deviceId != null && deviceId.length() > 0)
                            ParkingUtils.instance.getCache().put("XAO-DEVICE-ID", deviceId);

                        progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, null, true);
                        viewModel.request("register", Registration.class, ResponseType.JSON, postArgs, HTTPMethod.POST, "appyservices", false, null, null);

                    }
                }
                else {
                    // Of all the invalid cases, only a mismatch between two non-empty passwords
                    // shows an alert, for example "abc" against "abd". Empty fields fail silently.
                    if (registerPassword.getText() != null && registerPassword.getText().toString().length() > 0 && registerPasswordConfirm.getText() != null && registerPasswordConfirm.getText().toString().length() > 0 && !registerPassword.getText().toString().equals(registerPasswordConfirm.getText().toString())) {
                        if (getActivity() != null)
                            ((LoginActivity)getActivity()).showAlertDialog(null, getActivity().getResources().getString(R.string.password_mismatch), true, getActivity().getResources().getString(R.string.ok_label), null, null, null, null, null);
                    }
                }
            }
        }

        /**
         * Sends the reset request for a non-empty email; the result is handled under the action
         * recoverPassword.
         */
        private void onRecoverPasswordSubmitted(String deviceId, View v) {
            if (recoverEmail.getText() != null && recoverEmail.getText().toString().length() > 0) {
                if (deviceId != null && deviceId.length() > 0)
                    ParkingUtils.instance.getCache().put("XAO-DEVICE-ID", deviceId);

                HashMap<String,String> postArgs = new HashMap<>();

                postArgs.put("email", recoverEmail.getText().toString());

                progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, null, true);
                viewModel.request("recoverPassword", RequestResetPassword.class, ResponseType.JSON, postArgs, HTTPMethod.POST, "appyservices", false, null, null);

            }
        }

        /**
         * Takes the hosting fragment so the Facebook button can route its activity result to it.
         */
        public LoginPagerAdapter(Context context, Fragment fragment) {
            this.context = context;
            layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.fragment = fragment;
        }

        /**
         * Fixed at three pages: login, register and reset.
         */
        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return (view==(View)o);
        }

        /**
         * Inflates the page for the position, stores its widgets in the fragment fields and
         * attaches its handlers. The Android id is read once here and captured by those handlers
         * as the device id.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;

            final String androidId = ParkingUtils.instance.getAndroidId(requireContext());

            switch (position) {
                case 0:
                    // Login user (prompt)
                    view = layoutInflater.inflate(R.layout.fragment_login_loginuser, container, false);
                    view.setTag("login");

                    TextView ticketAppy = view.findViewById(R.id.ticketappy_text);
                    ticketAppy.setText(Html.fromHtml(getResources().getString(R.string.login_with_ticketappy)));

                    loginUserLayout = view.findViewById(R.id.login_user);

                    loginButton = view.findViewById(R.id.login_button);
                    recoverPasswordButton = view.findViewById(R.id.recover_password);
                    createAccountButton = view.findViewById(R.id.create_account);

                    loginEmail = view.findViewById(R.id.login_email);
                    loginPassword = view.findViewById(R.id.login_password);

                    // Page 0 keeps its own widget fields from here on, and the Apple and Facebook
                    // buttons are wired up below.
                    appleLoginButton = view.findViewById(R.id.apple_login_button);

                    AppleLoginCallback l = new AppleLoginCallback() {
                        @Override
                        public void onCancel() {
                            Log.i(TAG, "APPLE LOGIN CANCELED");
                        }

                        @Override
                        public void onFailure(@NonNull Throwable throwable) {
                            Log.i(TAG, "APPLE LOGIN FAILURE " + throwable.getMessage());
                        }

                        // The returned string starts with the authorization code. It may be
                        // followed by .APPLEUSERFIRSTNAME. and .APPLEUSERLASTNAME. markers in
                        // either order, and 20 and 19 are the lengths of those two markers.
                        @Override
                        public void onSuccess(@NonNull String s) {
                            Log.i(TAG, "APPLE LOGIN SUCCESS");

                            String appleAuthorizationCode = s;

                            String appleUserLastName = null;
                            String appleUserFirstName = null;

                            // the user's first and last name may follow the authorization code, each after its marker
                            int i = s.indexOf(".APPLEUSERFIRSTNAME.");
                            int j = s.indexOf(".APPLEUSERLASTNAME.");


                            // Names are split out only when both markers are present; otherwise
                            // the whole string is taken as the code. For example,
                            // "abc.APPLEUSERFIRSTNAME.Ann.APPLEUSERLASTNAME.Lee" gives i = 3 and j
                            // = 26, so the first name is "Ann", the last name is "Lee" and the
                            // code is "abc".
                            if (i != -1 && j != -1) {

                                if (i < j) {
                                    appleUserFirstName = s.substring(i+20, j);
                                    appleUserLastName = s.substring(j+19);
                                    appleAuthorizationCode = s.substring(0, i);
                                }
                                else {
                                    // The last-name marker comes first: the last name runs up to
                                    // the first-name marker, and the first name runs to the end.
                                    appleUserFirstName = s.substring(i+20);
                                    appleUserLastName = s.substring(j+19, i);
                                    appleAuthorizationCode = s.substring(0, j);
                                }
                            }

                            // A new map replaces any earlier Apple data, and it is posted as the
                            // login body itself. A U001 reply leads to the register page in Apple
                            // mode.
                            appleUserData = new HashMap<>();

                            appleUserData.put("apple_auth_code", appleAuthorizationCode);

                            if (appleUserFirstName != null)
                                appleUserData.put("name", appleUserFirstName);

                            if (appleUserLastName != null)
                                appleUserData.put("surname", appleUserLastName);

                            if (ParkingUtils.instance.getAndroidId(requireContext()).length() > 0)
                                ParkingUtils.instance.getCache().put("XAO-DEVICE-ID", ParkingUtils.instance.getAndroidId(requireContext()));

                            progressDialog = AlertDialogKt.showProgressDialog(requireContext(), true, null, true);
                            viewModel.request("login", Login.class, ResponseType.JSON, appleUserData, HTTPMethod.POST, "appyservices", false, null, null);
                        }
                    };

                    appleLoginButton.setUpSignInWithAppleOnClick(getActivity().getSupportFragmentManager(), appleSignInConfig, l);

                    // The login and register-navigation handlers share the Android id captured
                    // above.
                    loginButton.setOnClickListener((View v) -> onLoginClicked(androidId, v));
                    createAccountButton.setOnClickListener((View v) -> onRegisterClicked(v));
                    recoverPasswordButton.setOnClickListener((View v) -> onRecoverPasswordClicked(v));

                    facebookLoginButton = view.findViewById(R.id.fb_login_button);

                    // Asks Facebook for the public profile and email permissions that the profile
                    // lookup below needs.
                    facebookLoginButton.setReadPermissions("public_profile");
                    facebookLoginButton.setReadPermissions("email");
                    facebookLoginButton.setFragment(fragment);

                    facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            Log.i(TAG, "FB LOGIN OK");
                            AccessToken accessToken = AccessToken.getCurrentAccessToken();
                            final boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
                            Log.i(TAG, "ACCESS TOKEN RECEIVED");

                            if (isLoggedIn) {
                                Log.i(TAG, "EXECUTING GRAPH REQUEST");
                                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        Log.i(TAG, response.toString());
                                        Log.i(TAG, "COMPLETED WITH RESPONSE" + response.toString());

                                        try {
                                            // getString throws JSONException when a field is
                                            // absent, which leads to the same alert and logout as
                                            // an empty value.
                                            String email = object.getString("email");
                                            String id = object.getString("id");

                                            if (email != null && email.length() > 0 && id != null && id.length() > 0) {

                                                facebookUserData = new HashMap<>();

                                                facebookUserData.put("facebook_token", accessToken.getToken());
                                                facebookUserData.put("facebook_app_id", accessToken.getApplicationId());

                                                facebookUserData.put("facebook_id", id);

                                                facebookUserData.put("email", email);

                                                if (androidId != null && androidId.length() > 0)
                                                    ParkingUtils.instance.getCache().put("XAO-DEVICE-ID", androidId);

                                                progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, null, true);
                                                // The Facebook map is the login body. A U001 reply
                                                // sends the user to the register page in Facebook
                                                // mode, and success stores the Facebook token.
                                                viewModel.request("login", Login.class, ResponseType.JSON, facebookUserData, HTTPMethod.POST, "appyservices", false, null, null);
                                            }
                                            else {
                                                if (getActivity() != null)
                                                    ((LoginActivity) getActivity()).showAlertDialog(getActivity().getResources().getString(R.string.error_generic), getResources().getString(R.string.facebook_data_not_available), true, getActivity().getResources().getString(R.string.ok_label), null, null, null, null, null);

                                                if (isLoggedIn)
                                                    LoginManager.getInstance().logOut();
                                            }
                                        } catch (JSONException e) {
                                            if (getActivity() != null)
                                                ((LoginActivity) getActivity()).showAlertDialog(getActivity().getResources().getString(R.string.error_generic), getResources().getString(R.string.facebook_data_not_available), true, getActivity().getResources().getString(R.string.ok_label), null, null, null, null, null);

                                            if (isLoggedIn)
                                                LoginManager.getInstance().logOut();
                                        }
                                    }

                                });
                                // Limits the Graph response to the two fields read above.
                                Bundle parameters = new Bundle();
                                parameters.putString("fields", "id,email");
                                request.setParameters(parameters);
                                request.executeAsync();
                            }
                            else {
                                Log.i(TAG, "NOT LOGGED IN");
                            }
                        }

                        // Cancellation and errors are only logged; no progress dialog is open at
                        // this point.
                        @Override
                        public void onCancel() {
                            Log.i(TAG, "FB LOGIN CANCEL");
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            Log.i(TAG, "FB EXCEPTION");
                        }
                    });
                    break;
                // Page 1 fills the register form for the current mode and then either fetches the
                // acceptance requests or rebuilds them from the cached list.
                case 1:
                    // Register user (prompt)
                    view = layoutInflater.inflate(R.layout.fragment_login_registeruser, container, false);
                    view.setTag("register");

                    registerUserLayout = view.findViewById(R.id.register_user);

                    createNewAccountButton = view.findViewById(R.id.create_new_account);

                    registerName = view.findViewById(R.id.register_name);
                    registerSurname = view.findViewById(R.id.register_surname);
                    registerEmail = view.findViewById(R.id.register_email);
                    registerPassword = view.findViewById(R.id.register_password);
                    registerPasswordConfirm = view.findViewById(R.id.register_password_confirm);
                    registerSuccessContainer = view.findViewById(R.id.register_user_success_container);
                    registerText = view.findViewById(R.id.register_text);

                    registerUserLoading = view.findViewById(R.id.register_user_loading);
                    registerUserContent = view.findViewById(R.id.register_user_content);

                    // Registration is submitted through onCreateAccountClicked with the captured
                    // device id.
                    createNewAccountButton.setOnClickListener((View v) -> onCreateAccountClicked(androidId, v));

                    // The same three-way prefill as onRegisterClicked, so the page is correct even
                    // when created after social data was set.
                    if (facebookUserData != null) {
                        registerPassword.setVisibility(GONE);
                        registerPasswordConfirm.setVisibility(GONE);
                        registerText.setText(getResources().getText(R.string.register_text_fb));
                        registerName.setText(facebookUserData.get("name"));
                        registerSurname.setText(facebookUserData.get("surname"));
                        registerEmail.setText(facebookUserData.get("email"));
                        registerEmail.setEnabled(false);
                    }
                    else
                    if (appleUserData != null) {
                        registerPassword.setVisibility(GONE);
                        registerPasswordConfirm.setVisibility(GONE);
                        registerText.setText(getResources().getText(R.string.register_text_apple));

                        if (appleUserData.get("name") != null) {
                            registerName.setText(appleUserData.get("name"));
                        }

                        if (appleUserData.get("surname") != null) {
                            registerSurname.setText(appleUserData.get("surname"));
                        }

                        registerEmail.setText(appleUserData.get("email"));
                        registerEmail.setEnabled(false);
                    }
                    else {
                        registerPassword.setVisibility(VISIBLE);
                        registerPasswordConfirm.setVisibility(VISIBLE);
                        registerText.setText(getResources().getText(R.string.register_text));
                        registerName.setText("");
                        registerSurname.setText("");
                        registerEmail.setText("");
                        registerEmail.setEnabled(true);
                    }

                    // The fetch result comes back to handleResponse under acceptanceRequestsLogin,
                    // which then calls showAcceptanceRequests. Until then, the form content stays
                    // hidden behind the loading view.
                    if (acceptanceRequests == null)
                        viewModel.request("acceptanceRequestsLogin", AcceptanceRequests.class, ResponseType.JSON, null, HTTPMethod.GET, "appyservices", false, "acceptanceRequests", null);
                    else
                        showAcceptanceRequests();
                    break;
                // Page 2 keeps its widgets in fields so the reset success branch can hide them
                // later.
                case 2:
                    // Recover password (prompt)
                    view = layoutInflater.inflate(R.layout.fragment_login_recoverpassword, container, false);
                    view.setTag("recover_password");

                    recoverPasswordLayout = view.findViewById(R.id.recover_password);

                    performRecoverPasswordButton = view.findViewById(R.id.perform_recover_password);

                    recoverEmail = view.findViewById(R.id.recover_email);

                    recoverPasswordSuccessContainer = view.findViewById(R.id.recover_password_success_container);

                    forgotPasswordText = view.findViewById(R.id.forgot_password_text);

                    performRecoverPasswordButton.setOnClickListener((View v) -> onRecoverPasswordSubmitted(androidId, v));
                    break;
            }

            // The pager adds the inflated page itself, which is why instantiateItem can return the
            // view as its key.
            container.addView(view);
            return view;
        }

        /**
         * Removes a page view that the pager no longer keeps; the fragment fields still point at
         * its widgets.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

    }
}
