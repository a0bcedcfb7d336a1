/*
 * Shows web content in a WebView, loading either a URL or inline HTML taken from the fragment
 * arguments, and turns special link schemes into share, email, store, browser or in-app
 * navigation. onCreateView reads the arguments and configures the WebView and its client, and
 * onViewCreated then calls initWebView to load the first content. shouldOverrideUrlLoading records
 * each link it does not consume in lastUrl and counts it in pages. backButtonPressed uses that
 * counter, the WebView history and firstHtml to step back, and leaves the fragment once the
 * counter is zero. The host BaseActivity routes back presses here only between onResume and
 * onPause.
 */
package it.norrezo.android.parkappy;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import it.norrezo.android.appengine.library.common.BackButtonPressedListener;
import it.norrezo.android.appengine.library.common.BaseActivity;

import java.nio.charset.StandardCharsets;
import java.util.List;

import app.parking.util.AppConstants;
import app.parking.util.ParkingUtils;

import kotlin.Unit;

public class WebViewFragment extends Fragment implements BackButtonPressedListener {

    protected static String TAG = "WebViewFragment";

    /**
     * Initial URL from the "url" argument; it stays "" when none is given, which lets initWebView
     * pick inline HTML.
     */
    protected String url = "";
    protected String date;
    /**
     * Set only when initWebView shows inline HTML, so that backButtonPressed can redisplay it when
     * one page is left.
     */
    protected String firstHtml = "";
    protected String html = "";

    protected Bundle itemBundle;
    protected int sectionNumber = -1;
    protected WebView webView;
    protected boolean viewUpdated = false;
    /**
     * URL of the most recent link followed or stepped back to. initWebView and shareLink prefer
     * it, and onSaveInstanceState stores it.
     */
    protected String lastUrl = "";
    protected String pendingText = "";
    /**
     * Count of link navigations recorded by shouldOverrideUrlLoading, reduced by one on each back
     * step that stays in the fragment.
     */
    protected int pages = 0;
    private FrameLayout webViewContainer;
    private boolean pendingFlag = false;
    private boolean retryFlag = false;
    /**
     * Taken from the "responds_to_daynight_mode" argument; when true, pages get a dark stylesheet
     * if the device is in night mode.
     */
    boolean respondsToDaynightMode = false;

    public WebViewFragment() {
        Log.d(TAG, "WebViewFragment Constructor");

    }

    /**
     * Returns kotlin.Unit (as null) to match the OK callback lambda given to showAlertDialog in
     * onOptionsItemSelected.
     */
    private Unit shareLink() {
        if (itemBundle.containsKey("link") || !lastUrl.equals("")) {
            // The last followed URL wins over the item's "link"; with lastUrl "" the item link is
            // shared.
            String link = (!lastUrl.equals(""))? lastUrl : itemBundle.getString("link");
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("text/plain");
            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_friend_subject));
            email.putExtra(Intent.EXTRA_TEXT, link);
            startActivity(Intent.createChooser(email, "Condividi tramite"));
        }
        return null;

    }

    /**
     * Three cases are checked in order. A non-empty lastUrl is reloaded first. Otherwise the URL
     * is loaded unless html is non-empty and url is exactly "". For example, url "" with html
     * "<p>x</p>" shows the HTML, while url "" with html "" loads the empty URL.
     */
    protected void initWebView() {
        Log.d(TAG, "InitWebView");
        if (! lastUrl.equals("")) {
            // The map returned by ParkingUtils.instance.getCache() is passed as loadUrl's
            // additional HTTP headers.
            webView.loadUrl(lastUrl, ParkingUtils.instance.getCache());
        } else if (this.html == null || this.html.equals("") || this.url == null || ! this.url.equals("")) {
            Log.d(TAG, "LOAD URL " + this.url + " VIA WEBVIEW");
            webView.loadUrl(this.url, ParkingUtils.instance.getCache());
        } else {
            // Only inline HTML and no URL: show the HTML directly
            Log.d(TAG, "UpateView with HTML");
            // Kept so that a back press at pages == 1 can restore this first page without WebView
            // history.
            this.firstHtml = this.html;
            updateViewWithHtml(this.firstHtml);
        }
    }

    /**
     * Empty input is replaced by the localized "content unavailable" message. Otherwise the
     * __VERSION__ and __BUILD__ placeholders are filled in; String.format("%1$d", 85) yields "85".
     */
    @SuppressLint("DefaultLocale")
    protected void updateViewWithHtml(String html) {
        viewUpdated = true;
        if (html.equals("")) {
            html = "<div>" + getString(R.string.content_unavailable) + "</div>";
        } else {
            html = html.replace("__VERSION__", "1.6.6").replace("__BUILD__", String.format("%1$d", 85));
        }
        Log.d(TAG, "UPDATE VIEW 2");
        // Encoding the markup as base64 stops loadData from reading '#' or '%' in the HTML as URL
        // syntax.
        webView.loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
    }

    /**
     * Same placeholder handling as updateViewWithHtml. The markup is loaded with baseUrl so that
     * relative links and resources resolve against it; the date parameter is not used here.
     */
    protected void updateViewWithBaseUrl(String baseUrl, String html, String date) {
        viewUpdated = true;
        if (html.equals("")) {
            html = "<div>" + getString(R.string.content_unavailable) + "</div>";
        } else {
            html = html.replace("__VERSION__", "1.6.6").replace("__BUILD__", String.format("%1$d", 85));
        }
        Log.d(TAG, "UPDATE VIEW 1");
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    }

    @Override
    public void backButtonPressed() {
        Log.d(TAG, "BACK BUTTON PRESSED pages = " + pages + "!!");
        // With more than one page recorded, this steps back through WebView history. If the
        // WebView has no history, a hosting WebViewActivity is finished; otherwise the counter is
        // reset and the fragment is left.
        if (pages > 1) {
            // The history entry at index pages - 1 supplies the new lastUrl. For example, pages 3
            // reads entry 2, then goBack runs and pages becomes 2.
            WebBackForwardList list = this.webView.copyBackForwardList();
            if (this.webView.canGoBack()) {
                Log.i(TAG, "Can go back, pages=  " + pages);
                if (list.getItemAtIndex(pages - 1) != null)
                    lastUrl = list.getItemAtIndex(pages - 1).getUrl();

                Log.i(TAG, "Go back to URL = " + lastUrl);
                this.webView.goBack();
                pages -= 1;
            } else {
                Log.d(TAG, "Cannot go back of " + pages);
                // After the reset, the recursive call has pages 0 and takes the last branch, which
                // pops the back stack or opens the first section.
                pages = 0;
                if (getActivity() instanceof WebViewActivity) getActivity().finish();
                else backButtonPressed();
            }
        } else if (pages == 1) {

            if (! firstHtml.equals("")) {
                Log.i(TAG, "UPDATE WEB VIEW WITH FIRST html DOWNLOADED");
                // The cached first HTML is reloaded with url as its base instead of going back in
                // WebView history.
                pages -= 1;
                // Clearing lastUrl means a later initWebView or shareLink no longer prefers the
                // page that was just left.
                lastUrl = "";
                updateViewWithBaseUrl(url, firstHtml, date);

            } else {
                Log.i(TAG, "mFirstHtml is emtpy");
                WebBackForwardList list = this.webView.copyBackForwardList();
                if (this.webView.canGoBack()) {
                    Log.i(TAG,"Can go back, pages=  " + pages);
                    if (list.getItemAtIndex(pages - 1) != null)
                        lastUrl = list.getItemAtIndex(pages - 1).getUrl();

                    Log.i(TAG,"Go back to URL = " + lastUrl);
                    this.webView.goBack();
                    pages -= 1;
                } else {
                    Log.d(TAG, "Cannot go back of " + pages);
                    pages = 0;
                    if (getActivity() instanceof WebViewActivity) getActivity().finish();
                    else backButtonPressed();
                }
            }
        } else {
            // With nothing on the back stack, MainActivity returns to its first section and
            // WebViewActivity finishes. Any other host is left as it is.
            if (getParentFragmentManager().getBackStackEntryCount() == 0) {
                if (getActivity() != null && getActivity() instanceof MainActivity) {
                    ((MainActivity) (getActivity())).openFirstSection();
                } else if (getActivity() instanceof WebViewActivity) {
                    getActivity().finish();
                }
            } else {
                getParentFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The timer views of MainActivity are hidden as soon as this fragment attaches.
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hideTimerViews();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The share action is offered only when the item has a non-empty "link", even though
        // shareLink could also use lastUrl.
        if (itemBundle != null && itemBundle.containsKey("link") && ! itemBundle.getString("link").equals("")) {
            inflater.inflate(R.menu.webview_fragment_actions, menu);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView!");
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        webViewContainer = rootView.findViewById(R.id.webview_container);

        // Each argument key is optional. A missing key keeps the field default, such as url "",
        // html "" or sectionNumber -1.
        if (getArguments().containsKey("url")) url = getArguments().getString("url");
        if (getArguments().containsKey("date")) date = getArguments().getString("date");
        if (getArguments().containsKey("item")) itemBundle = getArguments().getBundle("item");
        if (getArguments().containsKey("html")) html = getArguments().getString("html");
        if (getArguments().containsKey("section_number")) sectionNumber = getArguments().getInt("section_number");


        if (getArguments().containsKey("responds_to_daynight_mode")) {
            respondsToDaynightMode = getArguments().getBoolean("responds_to_daynight_mode");
        }

        // This static setting switches off remote debugging for every WebView in the process, not
        // just this one.
        WebView.setWebContentsDebuggingEnabled(false);
        webView = rootView.findViewById(R.id.webview);

        // File access is disabled, including from file URLs, so loaded content cannot read local
        // files.
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "OnPageFinished for url = " + url);
                // Runs after every finished page. In night mode a style element is appended that
                // sets black background and white text, and its return value is ignored.
                if (respondsToDaynightMode) {
                    boolean isDarkTheme = (getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
                    if (isDarkTheme) {

                        webView.evaluateJavascript(
                                "var style = document.createElement('style'); style.innerHTML = 'body { background-color:#000;color:#fff; } a { color: #fff } .normal { color: #fff }'; " +
                                        "style.id='darkMode'; document.head.appendChild(style)",
                                value -> {
                                    // use javascript return here
                                });
                    }
                }
                // The WebView is made visible only once a page has finished loading.
                webView.setVisibility(View.VISIBLE);
            }

            // Returning true consumes the URL. Returning false lets the WebView load it, and only
            // the fall-through path at the end records it in lastUrl and pages.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i(TAG, "shouldOverrideUrlLoading for url = " + url);

                if (url.indexOf("webview://") == 0) {
                    Log.i(TAG, "IS A WEBVIEW LINK, last url = " + lastUrl + " oppure = " + WebViewFragment.this.url);

                    Bundle i = new Bundle();
                    i.putString("name", "");
                    i.putString("description", "");
                    i.putString("link", "");
                    i.putString("picture", "");

                    // The class is compared by exact name, so a MainActivity subclass does not
                    // match. Other hosts return false and let the WebView load the link, which
                    // then is not counted in pages.
                    if (getActivity().getClass().toString().equals(MainActivity.class.toString())) {
                        ((MainActivity) (getActivity())).openLinkFragment(url.replace("webview://", "http://"), "", i, "webview");

                    } else {
                        return false;
                    }

                    return true;

                } else if (url.indexOf("share.app.url:") == 0 || url.indexOf("share.url:") == 0) {
                    Log.i(TAG, "IS A SHARE LINK url = " + url);
                    String subject = getActivity().getResources().getString(R.string.share_app_subject);
                    String body = "";

                    // "share.app.url:" links have their "//app" part replaced by the sharing web
                    // address. The result is appended to the app-share text, while "share.url:"
                    // links use the generic share text.
                    if (url.indexOf("share.app.url:") == 0) {
                        String appUrl = url.replace("share.app.url:", "");
                        if (appUrl.indexOf("//app") >= 0)
                            appUrl = appUrl.replace("//app", "https://web.sharing-host.example/web/index/share");

                        body = getActivity().getResources().getString(R.string.share_app_text) + " " + appUrl;
                    } else if (url.indexOf("share.url:") == 0) {
                        String shareUrl = url.replace("share.url:", "");

                        body = getActivity().getResources().getString(R.string.share_generic_text) + " " + shareUrl;
                    }
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_SUBJECT, subject);
                    i.putExtra(Intent.EXTRA_TEXT, body);

                    startActivity(Intent.createChooser(i, getActivity().getResources().getString(R.string.share_app_title)));
                    return true;
                } else if (url.indexOf("vnd.youtube:") == 0) {

                    Log.i(TAG, "IS A youtube url = " + url);
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);

                    return true;
                } else if (url.indexOf("mailto:") == 0) {

                    String to = url.replaceFirst("^mailto:(//)?", "");
                    Log.i(TAG, "IS EMAIL url = " + url);
                    Intent i = new Intent(Intent.ACTION_SEND, Uri.fromParts("mailto", to, null));
                    i.setType("message/rfc822");
                    i.putExtra(Intent.EXTRA_SUBJECT, "");
                    i.putExtra(Intent.EXTRA_TEXT, "");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                    startActivity(Intent.createChooser(i,getActivity().getResources().getString(R.string.send_email)));
                    return true;
                } else if (url.indexOf("browser.url.http") == 0) {
                        // Removing "browser.url." leaves the http or https URL, which is opened by
                        // an external viewer rather than the WebView.
                        String s = url.replace("browser.url.", "");
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
                        startActivity(i);
                        return true;
                } else if (url.indexOf("app://") == 0) {
                    if (url.indexOf("app://contact-us") == 0) {
                        String id = ParkingUtils.instance.getAndroidId(WebViewFragment.this.requireContext());
                        if (id != null && id.length() > 0) {

                            String subject = getActivity().getResources().getString(R.string.request_support_subject);
                            // The support message is formatted with the device id, the app name,
                            // the app version and a literal version string.
                            String message = getActivity().getResources().getString(R.string.request_support_message, id, AppConstants.appName,
                                    AppConstants.appVersion, "1.6.6");

                            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
                            sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            WebViewFragment.this.startActivity(Intent.createChooser(sendIntent, ""));

                            return true;
                        }
                    }
                } else if (url.contains("://play.google.com/")) {
                    Uri uri = Uri.parse(url);
                    String paramID = uri.getQueryParameter("id");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + paramID));
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    List<ResolveInfo> otherApps = getContext().getPackageManager().queryIntentActivities(intent, 0);
                    boolean marketOpen = false;
                    for (ResolveInfo otherApp : otherApps) {
                        if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                            ActivityInfo otherAppActivity = otherApp.activityInfo;
                            ComponentName componentName = new ComponentName(
                                    otherAppActivity.applicationInfo.packageName,
                                    otherAppActivity.name
                            );
                            // if the Play Store is installed
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.setComponent(componentName);
                            getContext().startActivity(intent);
                            marketOpen = true;
                            break;
                        }
                    }
                    if (! marketOpen) {
                        Log.i(TAG, "MARKET NOT FOUND");
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        getContext().startActivity(i);
                    } else {
                        Log.i(TAG, "MARKET FOUND");
                    }

                    // The host activity finishes whichever store path is taken, and the URL still
                    // falls through to be counted.
                    getActivity().finish();
                } else {
                    Log.i(TAG, "IS a simple url");
                }
                lastUrl = url;
                pages += 1;
                Log.d(TAG, "Saving last url = " + url + " page no. " + pages);

                return false;
            }

        });

        // JavaScript is enabled for page scripts and for the dark-mode evaluateJavascript call.
        webView.getSettings().setJavaScriptEnabled(true);

        // Keeps this instance across configuration changes, so fields such as pages, lastUrl and
        // firstHtml survive.
        setRetainInstance(true);

        return rootView;

    }


    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // A confirmation dialog is shown first; only its OK button runs shareLink, and cancel
            // does nothing.
            case R.id.action_share:
                ((BaseActivity) getActivity()).showAlertDialog(getResources().getString(R.string.share_url_title),
                        getResources().getString(R.string.share_url_text),
                        true,
                        getResources().getString(R.string.alert_dialog_cancel),
                        null,
                        getResources().getString(R.string.alert_dialog_ok),
                        () -> shareLink(),
                        null, null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering here stops back presses from reaching this fragment while it is paused or
        // being replaced.
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setBackButtonListener(null);
        }

        // Pauses WebView processing such as timers and media while the fragment is not in the
        // foreground.
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration makes backButtonPressed receive the host's back presses while the fragment
        // is resumed.
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setBackButtonListener(this);
        }

        webView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only lastUrl is stored; pages and firstHtml are not part of the saved state.
        outState.putString("lastUrl", lastUrl);
    }

    /**
     * Called immediately after {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
     * has returned; loads the initial content into the web view.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable final Bundle savedState) {
        super.onViewCreated(view, savedState);
        // The arguments read in onCreateView must already be set when initWebView chooses what to
        // load.
        initWebView();

    }

}
