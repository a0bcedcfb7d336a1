/*
 * Full-screen dialog with a transparent background that loads a terms page from the "url" argument
 * into a WebView. It reports the user's choice through ResultListener: true for confirm, false for
 * cancel. A loader layer is shown while a page loads and hidden when loading finishes. The buttons
 * only call the listener; nothing here dismisses the dialog.
 */
package it.norrezo.android.parkappy;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import it.norrezo.android.appengine.library.common.BaseActivity;

import app.parking.util.ParkingUtils;

public class TermsAndConditionsFragment extends DialogFragment {

    protected static String TAG = "TermsAndConditionsFragment";

    protected View rootView;
    protected WebView webView;
    protected ConstraintLayout loaderLayer;

    /**
     * Filled from the "url" argument in onCreateView.
     */
    protected String url = null;

    protected TextView cancelButton;
    protected TextView confirmButton;

    /**
     * Receives true from the confirm button and false from the cancel button.
     */
    interface ResultListener {
        public void onResult(boolean result);
    }

    /**
     * While this is null, both buttons do nothing.
     */
    protected ResultListener resultListener = null;

    public TermsAndConditionsFragment() {
        Log.d(TAG, "TermsAndConditionsFragment Constructor");
    }



    private void onConfirmClick(View view) {
        if(resultListener != null) {
            resultListener.onResult(true);
        }
    }
    private void onCancelClick(View view) {
        if(resultListener != null) {
            resultListener.onResult(false);
        }
    }

    /**
     * Set it before the user can tap a button, or the choice is lost.
     */
    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView!");

        Bundle args = getArguments();

        if(args!=null && args.containsKey("url")) {

            url = args.getString("url");
            Log.d(TAG, "URL = " + url);
        }


        View contentView = inflater.inflate(
                R.layout.fragment_terms_and_conditions, container, false);
        // The buttons and the loader are looked up inside this container, while the WebView is
        // looked up from the whole inflated layout.
        rootView = contentView.findViewById(R.id.terms_and_conditions_container);

        confirmButton = (TextView)rootView.findViewById(R.id.terms_confirm);
        confirmButton.setOnClickListener(view -> {
            onConfirmClick(view);
        });
        loaderLayer = (ConstraintLayout) rootView.findViewById(R.id.loader_layer);

        cancelButton = (TextView)rootView.findViewById(R.id.terms_cancel);
        cancelButton.setOnClickListener(view -> {
            onCancelClick(view);
        });

        webView = (WebView) contentView.findViewById(R.id.terms_webview);
        // An empty URL skips loading. The value from ParkingUtils is passed as the map of extra
        // HTTP headers for the request.
        if(!url.equals("")) {
            webView.loadUrl(url, ParkingUtils.instance.getCache());
        }

        // The loader is shown on each page start and hidden on each page finish, including pages
        // reached by links.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loaderLayer.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loaderLayer.setVisibility(View.VISIBLE);
            }
        });

        return contentView;
    }

    /**
     * The window is sized here, after the dialog exists, so it fills the screen and its own
     * background stays transparent.
     */
    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null)
        {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only clears the activity's back listener; this class never sets it.
        if(getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).setBackButtonListener(null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }



}
