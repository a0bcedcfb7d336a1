/*
 * Loads a URL in a WebView and runs a script on each finished page. If an authFrame element has
 * zero height, the script sets it to the window height, then to 1000px after three seconds if it
 * is still zero. If the return marker and a PaRes field are present, the script returns that
 * field's value, which finishes the host with RESULT_OK and a "PaRes" extra; a back press with an
 * empty back stack finishes it with RESULT_CANCELED. onCreateView sets up views and url, and
 * onViewCreated starts loading.
 */
package it.norrezo.android.parkappy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import it.norrezo.android.appengine.library.common.BackButtonPressedListener;
import it.norrezo.android.appengine.library.common.BaseActivity;

import java.io.IOException;
import java.io.StringReader;

import app.parking.util.ParkingUtils;

public class VerifiedByWebViewFragment extends Fragment implements BackButtonPressedListener {

	protected static String TAG = "VerifiedByWebViewFragment";

	protected WebView webView;
	protected LinearLayout container;
	protected ProgressBar progressBar;

	/**
	 * Stays empty unless the arguments carry "url".
	 */
	protected String url = "";

	public VerifiedByWebViewFragment() {
		Log.d(TAG, "VerifiedByWebViewFragment Constructor");
	}

	protected void initWebView() {
		Log.d(TAG, "InitWebView");
		Log.d(TAG,"LOAD URL " + url +" VIA WEBVIEW");
		// The map from getCache is passed as extra HTTP request headers.
		webView.loadUrl(url, ParkingUtils.instance.getCache());
	}

	@Override
	public void backButtonPressed() {
		// Only the activity result ends the flow here, so the caller sees a cancel rather than a
		// missing result.
		if (getFragmentManager().getBackStackEntryCount() == 0) {
			if (getActivity() != null) {
				Intent intent = new Intent();
				getActivity().setResult(Activity.RESULT_CANCELED, intent);
				getActivity().finish();
			}
			return;
		}
		getFragmentManager().popBackStack();
	}


	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewgroup, Bundle savedInstanceState) {

		Log.i(TAG,"onCreateView!");
		setHasOptionsMenu(true);
		View rootView = null;
		rootView = inflater.inflate(R.layout.fragment_verified_by_webview, viewgroup, false);
		FrameLayout container = (FrameLayout) rootView.findViewById(R.id.webview_container);
		// Looked up in the activity's layout, not the fragment's, so the host must contain
		// R.id.loading; both page callbacks use it.
		progressBar = (ProgressBar) this.getActivity().findViewById(R.id.loading);
		this.container = (LinearLayout) rootView.findViewById(R.id.container);
		if (this.getArguments() != null && this.getArguments().containsKey("url")) {
			this.url = this.getArguments().getString("url");
		}

		WebView.setWebContentsDebuggingEnabled(false);
		webView = this.container.findViewById(R.id.webview);
		webView.getSettings().setAllowFileAccess(true);

		webView.setWebViewClient(new WebViewClient() {

			// evaluateJavascript delivers the script value JSON-encoded, so a string arrives
			// quoted and is unwrapped by nextString. Only a non-empty string finishes the
			// activity; the '' returned by the other branches, a JSON null and parse errors change
			// nothing.
			private void handlePaResResponse(String value) {

				JsonReader jsonReader;
				String originalResponse;

				jsonReader = new JsonReader(new StringReader(value));
				jsonReader.setLenient(true);
				try {
					if (jsonReader.peek() == JsonToken.NULL) {
						return;
					}

					if (jsonReader.peek() == JsonToken.STRING) {
						originalResponse = jsonReader.nextString();
						if (originalResponse != null && originalResponse.length()>0) {
							if (getActivity() != null) {
								Intent intent = new Intent();
								intent.putExtra("PARes", originalResponse);
								getActivity().setResult(Activity.RESULT_OK, intent);
								getActivity().finish();
							}
						}
					}
				} catch (IOException ex) {
				} finally {
					try {
						jsonReader.close();
					} catch (IOException ex) {
					}
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Log.d(TAG, "OnPageFinished for url = " + url);
				progressBar.setVisibility(View.GONE);

				if (getContext() != null) {
					// Calculate window height and pass to script
					DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
					// Converts pixels to scaled units for use as CSS px: 2400 px at scaledDensity
					// 3.0 gives 800.
					int height = (int) (displayMetrics.heightPixels / displayMetrics.scaledDensity);

					// Posted to the view's queue, and the result callback then hands the script
					// value to handlePaResResponse.
					view.post(() -> {
						String script = "(function() { if (document.getElementById('authFrame') && document.getElementById('authFrame').clientHeight==0) {" +
							"\tdocument.getElementById('authFrame').style.height = '" + height + "px';" +
							"\twindow.setTimeout(function(){" +
							"\t\tif (document.getElementById('authFrame') && document.getElementById('authFrame').clientHeight==0) {" +
							"\t\t\tdocument.getElementById('authFrame').style.height = '1000px';" +
							"\t\t}   },3000);" +
							"\treturn '';} else if (document.getElementById('verified-by-return-url') &&  document.getElementsByName('PaRes').length>0) {" +
							"\tvar nodes = document.getElementsByName('PaRes');" +
							"\treturn nodes[0].value}return '';})();";
						webView.evaluateJavascript(script, value -> {
							handlePaResResponse(value);
						});
					});
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
			}

		});
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		this.setRetainInstance(true);

		return (rootView);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cleared on pause and set again on resume, so back presses reach this fragment only while
		// it is resumed.
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).setBackButtonListener(null);
		}
		webView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).setBackButtonListener(this);
		}
		webView.onResume();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Loading starts here because initWebView needs webView and url, and both are set in
		// onCreateView.
		initWebView();
	}
}
