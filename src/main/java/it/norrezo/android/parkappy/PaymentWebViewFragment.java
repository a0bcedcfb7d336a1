/*
 * Hosts a WebView that loads a payment page and turns what that page does into the hosting
 * activity's result. The URL comes from the "url" argument read in onCreateView and is loaded in
 * onViewCreated. The WebViewClient watches every request and page. A success path carrying a "t"
 * query parameter finishes the activity with RESULT_OK and that value. A finished error page
 * finishes it with RESULT_CANCELED and the page's error text. While resumed, the fragment is the
 * BaseActivity's back-button listener, and each back press first asks the page whether an overlay
 * is open.
 */
package it.norrezo.android.parkappy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import it.norrezo.android.appengine.library.common.BackButtonPressedListener;
import it.norrezo.android.appengine.library.common.BaseActivity;

import app.parking.util.ParkingUtils;

/**
 * Fragment to show WebView for payments
 */
public class PaymentWebViewFragment extends Fragment implements BackButtonPressedListener {

    /**
     * Logging
     */
    protected static String TAG = "PaymentWebViewFragment";

    /**
     * The Url to load in WebView when fragment starts
     */
    protected String url = "";

    /**
     * Reference to WebView
     */
    protected WebView webView;

    /**
     * Reference ProgressBar
     */
    protected ProgressBar progressBar;

    /**
     * Reference to Web View Container
     */
    protected LinearLayout container;

    /**
     * Constructor
     */
    public PaymentWebViewFragment() {
        Log.d(TAG, "PaymentWebViewFragment Constructor");
    }

    /**
     * Must run only after onCreateView has set webView and url; with no "url" argument the empty
     * string is loaded. The map from ParkingUtils.instance.getCache() is sent as extra HTTP
     * request headers.
     */
    protected void initWebView() {
        Log.d(TAG, "InitWebView");
        Log.d(TAG, "LOAD URL " + url + " VIA WEBVIEW");
        webView.loadUrl(url, ParkingUtils.instance.getCache());
    }

    @Override
    public void backButtonPressed() {
        // The script counts elements with the class v-overlay--active, and the count comes back
        // asynchronously as the string handed to closeIfNoOverlay.
        webView.evaluateJavascript("(function() { var result = document.getElementsByClassName('v-overlay--active');" +
                "return result.length;})();", value -> closeIfNoOverlay(value));
    }

    private void closeIfNoOverlay(String value) {
        // The script returns a number, so the value is a plain decimal string such as "0" or "2".
        int n = Integer.parseInt(value);

        // Any open overlay (n > 0) makes this back press do nothing here, leaving the overlay to
        // the page.
        if (n == 0) {
            // With no entries on the parent back stack the whole activity is finished as
            // cancelled, with no reason extra; otherwise only the top entry is popped.
            if (getParentFragmentManager().getBackStackEntryCount() == 0) {
                if (getActivity() != null) {
                    Intent data = new Intent();
                    getActivity().setResult(Activity.RESULT_CANCELED, data);
                    getActivity().finish();
                }
            } else {
                getParentFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Creates the view of the Fragment.
     *
     * @param inflater           the LayoutInflater to use.
     * @param container          the ViewGroup container.
     * @param savedInstanceState the Bundle containing any saved state.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView!");

        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_payment_webview, container, false);

        // The progress bar is looked up in the activity's layout, not in this fragment's view, so
        // the activity must contain R.id.loading.
        progressBar = getActivity().findViewById(R.id.loading);
        this.container = rootView.findViewById(R.id.container);

        if (getArguments() != null && getArguments().containsKey("url")) {
            url = getArguments().getString("url");
        }

        // This static call turns off remote debugging for every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false);
        webView = this.container.findViewById(R.id.webview);
        // JavaScript must stay enabled for both the overlay check and the error-text read.
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // The error text arrives JSON-encoded, as evaluateJavascript reports it, so a page
            // without the error element yields an encoded empty string rather than null.
            private void finishWithError(String errorMessage) {
                Intent data = new Intent();
                data.putExtra("reason", errorMessage);
                getActivity().setResult(Activity.RESULT_CANCELED, data);
                getActivity().finish();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "OnPageFinished for url = " + url);
                progressBar.setVisibility(View.GONE);
                // Matching is by substring, so any URL containing this path, with any host or
                // query, triggers the error read.
                if (url.contains("/webapp/vivawallet/error")) {
                    webView.evaluateJavascript("(function() { var result = '';" +
                                    "if (document.getElementById('vivawallet-error')) {" +
                                    "\tresult = document.getElementById('vivawallet-error').innerHTML;}" +
                                    "return result;})();",
                            errorMessage -> finishWithError(errorMessage));
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                // WebView calls this off the UI thread, which is why stopping the WebView is
                // posted to the main looper. A success URL without "t", or one seen after the
                // fragment is detached, goes through like any other request.
                if (request.getUrl().toString().contains("/webapp/vivawallet/success")) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        String transactionId = request.getUrl().getQueryParameter("t");

                        if (transactionId != null) {
                            Handler mainHandler = new Handler(activity.getMainLooper());
                            mainHandler.post(() -> stopWebView(webView));

                            Intent data = new Intent();
                            data.putExtra("t", transactionId);
                            activity.setResult(Activity.RESULT_OK, data);
                            activity.finish();
                        }
                    }
                }
                // Always defers to the default, which does not intercept, so even the success
                // request is still loaded while the activity finishes.
                return super.shouldInterceptRequest(webView, request);
            }

            private static void stopWebView(WebView webView) {
                webView.stopLoading();
            }

        });

        // Keeps the fragment instance across configuration changes, but its view is still
        // recreated, so onCreateView builds a fresh WebView and onViewCreated loads url again.
        setRetainInstance(true);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // remove this fragment as the listener
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setBackButtonListener(null);
        }
        // The back listener is dropped before the WebView pauses, so back presses while paused
        // never reach the page.
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // let this fragment know when the back button is pressed
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setBackButtonListener(this);
        }
        // Pairing registration here with removal in onPause keeps this fragment the listener only
        // while it is resumed.
        webView.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Loading here is safe to order because onCreateView has already set webView and url.
        super.onViewCreated(view, savedInstanceState);
        // load content once fragment view has been created
        initWebView();
    }
}
