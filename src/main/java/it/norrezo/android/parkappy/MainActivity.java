/*
 * Hosts the app's main screen: a toolbar, a side drawer built from configuration sections, a
 * content frame that each section's fragment, web page or external action fills, and a clock
 * label. At creation it restores cached tokens, registers with the broadcaster and the API view
 * model, and requests the server timestamp. Every API result comes back through handleApiResult,
 * which starts the next request: timestamp, then config, then active parkings and the push token.
 * A login broadcast drives postLogin, the device-change screen, acceptance requests, a merge
 * prompt for earlier parkings and device activation, which then reloads user data and license
 * plates. Flags such as stateSaved, changeDeviceActive and startedWithParkingIntent carry state
 * between lifecycle callbacks, API results and delayed handlers.
 */
package it.norrezo.android.parkappy;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.firebase.messaging.FirebaseMessaging;

import result.ApiResult;

import it.norrezo.android.appengine.library.apiclient.APIClient;
import it.norrezo.android.appengine.library.apiclient.HTTPMethod;
import it.norrezo.android.appengine.library.apiclient.ResponseType;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.BroadcasterObserver;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.appengine.library.common.SessionData;
import it.norrezo.android.appengine.library.configuration.Section;
import it.norrezo.android.appengine.library.configuration.SectionType;
import it.norrezo.android.parkappy.model.AcceptanceRequest;
import it.norrezo.android.parkappy.model.ChangeDevice;
import it.norrezo.android.parkappy.model.Config;
import it.norrezo.android.parkappy.model.User;
import it.norrezo.android.parkappy.model.api.AcceptanceRequests;
import it.norrezo.android.parkappy.model.api.AttivaDevice;
import it.norrezo.android.parkappy.model.api.ClearChangeDevice;
import it.norrezo.android.parkappy.model.api.DisattivaDevice;
import it.norrezo.android.parkappy.model.api.GestisciSostePrecedenti;
import it.norrezo.android.parkappy.model.api.GetConfig;
import it.norrezo.android.parkappy.model.api.GetParkingHistory;
import it.norrezo.android.parkappy.model.api.GetTimestamp;
import it.norrezo.android.parkappy.model.api.GetUserData;
import it.norrezo.android.parkappy.model.api.Logout;
import it.norrezo.android.parkappy.model.api.PostLogin;
import it.norrezo.android.parkappy.model.api.TargheUtente;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;


import permission.PermissionCallback;
import permission.PermissionResultListener;

import response.ApiResponse;
import response.ApiResponseData;

import app.parking.util.ApiViewModel;
import app.parking.util.ParkingUtils;

import kotlin.Unit;

/**
 * Acts as its own back-stack listener, terms-dialog result listener, permission-request target and
 * broadcaster observer; the broadcaster registrations made in onCreate are all removed again in
 * onDestroy.
 */
public class MainActivity extends ParkAppBaseActivity implements FragmentManager.OnBackStackChangedListener,
        TermsAndConditionsFragment.ResultListener, PermissionResultListener, BroadcasterObserver {

    protected static String TAG = "Main";

    // Views
    protected TextView currentTimeInfo;
    protected TextView currentTimeLabel;
    protected DrawerLayout drawerLayout;

    /**
     * Pause between clock ticks in milliseconds; at 1000 the label is redrawn about once per
     * second, which matches the seconds shown by refreshTimerLabel.
     */
    protected final long updateIntervalMs = 1000;

    // Layout
    protected PositionFragment positionFragment;

    protected boolean pushTokenUpdated = false;

    protected Context appContext = this;

    /**
     * Content of a pending push notification, filled from a start intent or a
     * Notification_ShowPush broadcast and cleared by showPendingPushNotification after each
     * attempt, whether an alert was shown or not.
     */
    private String pushTitle = null;
    private String pushBody = null;
    private String pushUrl = null;
    private String pushInvoiceId = null;

    protected DrawerStorageFragment drawerItemsStorage = null;

    protected HashMap<String, Integer> sectionIndexes;

    /**
     * Section index opened on the first resume: 0 by default, or the index of "activeparkings"
     * when stored parkings exist or the start intent asks to show a parking. getSectionIndex can
     * store null here, which onResume turns back into 0.
     */
    protected Integer firstFragmentIndex = 0;
    /**
     * Highlighted row as an adapter position, not counting the list header; getView compares it
     * with each row's position to pick the selected colors and the hover icon.
     */
    protected int selectedDrawerIndex = 0;
    /**
     * Set by onCreate in every case, so the first onResume always opens firstFragmentIndex;
     * onResume clears it, so later resumes keep the section the user is in.
     */
    protected Boolean startedWithParkingIntent = false;
    public boolean startIntentHandled = false;
    protected Intent startIntent = null;
    protected String startIntentAction = "";
    /**
     * Becomes true once storeStartIntent has handled a non-null intent, so onResume does not
     * process the same launch intent a second time.
     */
    protected boolean intentConsumed = false;
    protected Bundle startIntentExtras = null;
    /**
     * True once a getConfig response has been stored; sendPushTokenIfNeeded does nothing before
     * that.
     */
    boolean configLoaded = false;
    /**
     * Set when a postLogin request is sent and cleared wherever the login chain stops: a finished
     * or failed postLogin, userData, attivaDevice or getTarghe result.
     */
    protected boolean postLoginPending = false;
    protected boolean sessionStarted = false;
    /**
     * Set in onSaveInstanceState and cleared in onResume. While true, showFragment, push alerts,
     * parking alerts and clock updates are skipped, because committing a fragment transaction
     * after the state is saved throws IllegalStateException.
     */
    protected boolean stateSaved = false;
    protected boolean startupDone = false;
    boolean sessionExpired = false;
    /**
     * True when the current postLogin came from a Notification_Login broadcast;
     * onAcceptanceRequestsDone then checks this device's earlier parkings before activating it,
     * instead of activating at once.
     */
    protected boolean loginJustPerformed;
    /**
     * Also set by Notification_Login. It tells the postLogin handler that a "permitted" device
     * change should open ChangeDeviceActivity rather than log out. It is cleared once that screen
     * is opened or notified, and by the postLogin check in onResume.
     */
    protected boolean activationPending = false;
    /**
     * Set by showLoginActivity, so the onResume that follows the login screen skips the automatic
     * postLogin check once.
     */
    protected boolean returnedFromLogin = false;
    /**
     * True while ChangeDeviceActivity is open. Later postLogin results then reach that screen as
     * broadcasts instead of launching it again, and the merge prompt is deferred.
     */
    protected boolean changeDeviceActive = false;
    /**
     * Records a merge prompt asked for while the device-change screen was open; runPendingMerge
     * shows it after that screen returns RESULT_OK.
     */
    private boolean mergePending = false;
    /**
     * Set when the launch intent carries showLoginActivity=true; onResume then opens the login
     * screen after the first layout pass.
     */
    private boolean showLoginOnResume = false;
    /**
     * Mirrors the drawer's settled state from the toggle callbacks, so onResume restarts the
     * header pulse only while the drawer is open.
     */
    private boolean drawerOpen = false;
    private boolean reviewRequested = false;
    private boolean acceptanceInProgress = false;
    /**
     * Limits the exact-alarm settings prompt to once per activity instance.
     */
    private boolean exactAlarmPromptShown = false;

    // Facebook
    protected CallbackManager callbackManager;
    protected AccessTokenTracker accessTokenTracker;
    protected AccessToken currentAccessToken;

    /**
     * Pulsing alpha animation on the drawer header, used only for anonymous users.
     * updateUserHeader creates it, the drawer callbacks and onResume start it, and it is cancelled
     * on drawer close, on pause, or once a user or a token appears.
     */
    protected ObjectAnimator headerAnimator;
    private com.google.android.play.core.review.ReviewManager reviewManager;
    private ReviewInfo reviewInfo;
    public AlertDialog currentDialog = null;
    ApiViewModel apiViewModel = null;
    // receives the results of the API requests
    private Observer<ApiResult> apiResultObserver = this::handleApiResult;
    protected boolean playServicesErrorShown = false;
    /**
     * Permission callbacks registered by other screens. Each one receives every permission result
     * in onRequestPermissionsResult, before the activity's own location handling; the set keeps a
     * callback from being registered twice.
     */
    private HashSet<PermissionCallback> permissionListeners = new HashSet<>();
    /**
     * Background thread that sends Notification_TimerChanged once per updateIntervalMs;
     * onReceiveBroadcast moves each tick to the UI thread. The loop ends when onDestroy calls
     * stopRunning, which sets the flag the loop tests, or when the sleep is interrupted.
     */
    ClockThread clockThread = new ClockThread() {
        @Override
        public void run() {
            // ticks the on-screen clock until stopped
            while (!running) {
                Broadcaster.INSTANCE.send("Notification_TimerChanged", null);
                try {
                    Thread.sleep(updateIntervalMs);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    };
    TermsAndConditionsFragment terms_dialog = null;

    protected Toolbar toolbar;
    protected DrawerAdapter drawerAdapter;
    protected View headerView;
    private CharSequence windowTitle;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    private ActivityResultLauncher<Intent> activityResultLauncher;


    /**
     * Pops every back-stack entry and then replaces the content frame, so the new fragment becomes
     * the root and Back does not return to the previous section. While the state is saved the swap
     * is dropped, not queued.
     */
    private void showFragment(Fragment fragment) {
        if (!stateSaved) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            ft.replace(R.id.content_frame, fragment).commit();
        }
    }

    /**
     * Returns Unit so it can be passed to showAlertDialog as a Kotlin function callback; the other
     * Unit-returning helpers below have the same shape for the same reason.
     */
    private Unit redirectToLogin() {
        showLoginActivity();
        return null;
    }

    /**
     * Completion handler for the Firebase token request. A failed task only logs and leaves
     * pushTokenUpdated false, so the next sendPushTokenIfNeeded call asks again. On success the
     * flag is set first, and the token is posted with this device's Android id; nothing is sent
     * when the view model or the id is missing.
     */
    private void updatePushToken(Task<String> instIdResult) {
        if (!instIdResult.isSuccessful()) {
            Log.i(TAG, "getInstanceId failed" + instIdResult.getException());
            return;
        }
        // Get the push token
        String pushToken = instIdResult.getResult().toString();
        pushTokenUpdated = true;
        String androidId = ParkingUtils.instance.getAndroidId(this);
        Log.i(TAG, "PUSH - UPDATING PUSH TOKEN for device " + androidId);
        if (apiViewModel != null && androidId != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("device_token", pushToken);
            params.put("device_id", androidId);
            apiViewModel.request("updatePushToken", GetTimestamp.class, ResponseType.JSON,
                    params, HTTPMethod.POST, "parkappy", false, null, null);
        }
    }

    /**
     * Creates the drawer header on the first call, then fills it from the session in one of three
     * states. With a logged user it shows name, surname and either the email or a private-email
     * notice. With only a stored LOGIN_TOKEN it shows "performing login". With neither it shows
     * the anonymous texts and prepares the pulse animator; the drawer callbacks start it, not this
     * method.
     */
    private void updateUserHeader() {
        if (headerView == null) {
            headerView = getLayoutInflater().inflate(R.layout.section_menu_header, null);
            // Added as a non-selectable header, which shifts every list position by one; code that
            // addresses drawerList directly adds getHeaderViewsCount() to adapter positions for
            // this reason.
            drawerList.addHeaderView(headerView, null, false);
            // onHeaderTouch returns false, so the touch is not consumed; an anonymous user
            // touching the header is sent to the login screen.
            headerView.setOnTouchListener(this::onHeaderTouch);
        }

        TextView userFullName = (TextView) headerView.findViewById(R.id.user_firstname_and_lastname);
        TextView userEmail = (TextView) headerView.findViewById(R.id.user_email);
        User user = (User) SessionData.INSTANCE.get("SD_LoggedUser");
        if (user != null) {
            if (headerAnimator != null) {
                headerAnimator.cancel();
                headerAnimator = null;
            }
            userFullName.setText(String.format("%s %s", user.getName(), user.getSurname()));
            if (user.isPrivateEmail()) {
                userEmail.setText(getResources().getString(R.string.private_email_notice));
            } else {
                userEmail.setText(user.getEmail());
            }
        } else {
            String userToken = PrefsHelper.INSTANCE.read(this,
                    "user_data", "LOGIN_TOKEN", null);
            if (userToken != null) {
                if (headerAnimator != null) {
                    headerAnimator.cancel();
                    headerAnimator = null;
                }
                userFullName.setText(getResources().getString(R.string.performing_login));
                userEmail.setText("");
            } else {
                userFullName.setText(getResources().getString(R.string.anonymous_user));
                userEmail.setText(getResources().getString(R.string.tap_to_login));
                if (headerAnimator == null) {
                    // Animates alpha from its current value to 0.5 over 1000 ms and back again,
                    // repeating forever, which gives a slow pulse.
                    headerAnimator =
                            ObjectAnimator.ofPropertyValuesHolder(headerView,
                                    PropertyValuesHolder.ofFloat("alpha", 0.5f));
                    headerAnimator.setDuration(1000);
                    headerAnimator.setRepeatCount(ValueAnimator.INFINITE);
                    headerAnimator.setRepeatMode(ValueAnimator.REVERSE);
                }
            }
        }
    }

    /**
     * True when at least one activity resolves the intent; openSection uses it to decide whether a
     * LINK section's package can be launched or the link has to open in a browser tab.
     */
    public static boolean canHandleIntent(Context context, Intent intent) {
        PackageManager manager = context.getPackageManager();
        List infos = manager.queryIntentActivities(intent, 0);
        if (infos.size() > 0)
            return true;
        return false;
    }

    /**
     * Shows a prompt, once per instance, that leads to the exact-alarm settings page when the app
     * may not schedule exact alarms. Nothing happens below Android 12 (API 31), where
     * canScheduleExactAlarms does not exist, when the alarm service is missing, or when the
     * permission is already granted.
     */
    private void checkExactAlarmPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        if (alarmManager.canScheduleExactAlarms()) {
            return;
        }
        if (exactAlarmPromptShown) {
            return;
        }
        exactAlarmPromptShown = true;
        showAlertDialog(null, getResources().getString(R.string.allow_alarms_reminders),
                true, getResources().getString(R.string.close_action), null,
                getResources().getString(R.string.go_to_settings_button),
                this::openExactAlarmSettings, null, null);
    }

    /**
     * Swaps fragments in the main content view
     */
    private void selectDrawerItem(int position) {
        // The argument is an index into getSections(), not a drawer row; ItemClickListener
        // converts rows to section indexes before calling this.
        openSection(position, null);
    }

    /**
     * Returns the first drawer row whose item id equals the section id, or -1 when no row matches
     * or no items are stored. Rows and section indexes can differ, because buildDrawerItems leaves
     * some sections out, such as the logout action for an anonymous user.
     */
    private int getDrawerPosition(String sectionId) {
        ArrayList<DrawerItem> items = drawerItemsStorage.getItems();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).id.equals(sectionId)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Opens the section at this index of getSections() according to its type. CUSTOM_SECTION and
     * WEBVIEW put a fragment in the content frame, LINK starts another app or a browser tab,
     * FOLDER opens or closes a drawer group, CREDITS shows a bundled HTML page, SHARE opens a
     * share chooser, and the logout action asks for confirmation. A given bundle becomes the
     * fragment's arguments, with section_number and other keys added. Afterwards the matching
     * drawer row is highlighted and the drawer closed, with the exceptions noted below.
     */
    private void openSection(int sectionNumber, Bundle bundle) {
        // An empty section list leaves nothing to open.
        if (getSections().size() == 0) {
            Log.d(TAG, "AppSections are NULL");
            return;
        }
        // Precondition: sectionNumber must be a valid index into getSections(). Callers pass
        // values from getSectionIndex, from the click listener, or fixed values such as 0.
        Section selectedSection = getSections().get(sectionNumber);
        if (selectedSection.getId().equals("logout")) {
            drawerLayout.closeDrawers();
            // give it some time to close the drawer
            new Handler(Looper.getMainLooper()).postDelayed(() -> confirmLogout(), 300);
            return;
        }

        SectionType sectionType = selectedSection.getSectionType();
        String internalView = selectedSection.getController();
        if (internalView == null) {
            internalView = "";
        }

        if (sectionType == SectionType.CUSTOM_SECTION) {

            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putInt("section_number", sectionNumber);

            Log.d(TAG, "CUSTOM SECTION - InternalView = " + internalView);
            // A custom section without a controller is ignored entirely: the method returns before
            // the highlight and drawer-closing steps, so the drawer stays open.
            if (internalView.equals("")) {
                return;
            }
            // The controller is a simple class name under it.norrezo.android.parkappy, created
            // reflectively. A missing class is logged and nothing is shown.
            Fragment fragment = createSectionFragment(internalView);
            if (fragment != null) {
                fragment.setArguments(bundle);
                // Goes through showFragment, so the swap is skipped while the state is saved.
                runOnUiThread(() -> showFragment(fragment));
            }
        } else if (sectionType == SectionType.WEBVIEW) {

            Log.d(TAG, "AppSection SELECTED is  WEBVIEW");

            // Without a controller, a fragment class name is built from the section id: the id
            // "news" gives "NewsFragment", looked up as it.norrezo.android.parkappy.NewsFragment.
            // When no such class can be created, the generic WebViewFragment below shows the
            // section's URL instead.
            if (internalView.equals("")) {
                internalView = selectedSection.getId().substring(0, 1).toUpperCase() +
                        selectedSection.getId().substring(1) + "Fragment";
            }
            Log.i(TAG, "InternalView = " + internalView);
            Fragment fragment = createSectionFragment(internalView);
            if (fragment == null) {
                fragment = new WebViewFragment();
            }

            if (bundle == null) {
                bundle = new Bundle();
            }
            // The URL is stored twice, as "url" and as "link" inside a nested "item" bundle, the
            // same shape that openLinkFragment builds.
            bundle.putString("url", selectedSection.getUrl());
            Bundle bundle1 = new Bundle();
            bundle1.putString("link", selectedSection.getUrl());
            bundle.putBundle("item", bundle1);
            bundle.putInt("section_number", sectionNumber);
            fragment.setArguments(bundle);

            // Insert the fragment by replacing any existing fragment
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .commit();


        } else if (sectionType == SectionType.LINK) {
            // For a LINK section the controller holds a package name. If that package has a
            // launcher activity, the app is started. Otherwise the section's alternative URL opens
            // in a Custom Tab. With no controller at all, the section's main URL opens in a Custom
            // Tab.
            if (selectedSection.getController() != null && selectedSection.getController().length() > 0) {
                Intent lIntent = new Intent(Intent.ACTION_MAIN);
                lIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                lIntent.setPackage(selectedSection.getController());
                Log.d(TAG, "SECTION CONTROLLER " + selectedSection.getController());
                if (canHandleIntent(getApplicationContext(), lIntent)) {
                    PackageManager manager = getApplicationContext().getPackageManager();
                    startActivity(manager.getLaunchIntentForPackage(selectedSection.getController()));
                } else {
                    Log.d(TAG, "AppSection SELECTED is LINK");

                    // open the link in a custom tab
                    CustomTabsIntent.Builder cti_builder = new CustomTabsIntent.Builder();
                    // Turning the share state on gives the tab its share action; CLEAR_TOP is
                    // added to the tab's own intent.
                    cti_builder.setShareState(CustomTabsIntent.SHARE_STATE_ON);
                    CustomTabsIntent _customTabIntent = cti_builder.build();
                    _customTabIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    _customTabIntent.launchUrl(this, Uri.parse(selectedSection.getAlternativeUrl()));

                }
            } else {
                Log.d(TAG, "AppSection SELECTED is LINK");

                // open the link in a custom tab
                CustomTabsIntent.Builder cti_builder = new CustomTabsIntent.Builder();
                cti_builder.setShareState(CustomTabsIntent.SHARE_STATE_ON);
                CustomTabsIntent _customTabIntent = cti_builder.build();
                _customTabIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                _customTabIntent.launchUrl(this, Uri.parse(selectedSection.getUrl()));
            }
        } else if (sectionType == SectionType.FOLDER) {

            Log.d(TAG, "AppSection SELECTED is a FOLDER");

            Log.d(TAG, "Click the folder menu");
            // Folders open or close in place; the drawer stays open because the closing step at
            // the end skips FOLDER.
            toggleFolder(getDrawerPosition(selectedSection.getId()));
        } else if (sectionType == SectionType.CREDITS) {
            Log.d(TAG, "AppSection SELECTED is CREDITS");

            // The credits page is read from the assets, from a localized subfolder when the string
            // resource names one: "en" gives "en/credits.html", while an empty value gives
            // "credits.html".
            String localizedCreditsDir = getResources().getString(R.string.resources_localized_dir);
            String creditsFilePath = null;
            if ((localizedCreditsDir == null) || (localizedCreditsDir.equals(""))) {
                creditsFilePath = "credits.html";
            } else {
                creditsFilePath = localizedCreditsDir + '/' + "credits.html";
            }

            String html = ParkingUtils.instance.readAssetFile(this, creditsFilePath);
            Fragment fragment = new WebViewFragment();

            if (bundle == null) bundle = new Bundle();
            bundle.putString("html", html);
            Bundle bundle1 = new Bundle();
            bundle.putInt("section_number", sectionNumber);
            // Tells the web fragment to follow day/night mode; in this class only the credits page
            // sets this flag.
            bundle.putBoolean("responds_to_daynight_mode", true);
            fragment.setArguments(bundle);

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // Insert the fragment by replacing any existing fragment
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();

        } else if (sectionType == SectionType.SHARE) {

            // The section URL is shared as plain text through a system chooser, with an empty
            // subject.
            String shareLink = selectedSection.getUrl();
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
            startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_app_title)));

        } else {
            // Any other type, for example an ACTION other than logout, does nothing and leaves the
            // drawer as it is.
            return;
        }

        // LINK and FOLDER keep the highlight on the current section, since neither replaces the
        // content. The section id is mapped to its drawer row, and the header count is added
        // because setItemChecked counts the header while selectedDrawerIndex does not.
        if (sectionType != SectionType.LINK && sectionType != SectionType.FOLDER) {
            int drawerPosition = getDrawerPosition(selectedSection.getId());
            if (drawerPosition >= 0) {
                // Highlight the selected item
                drawerList.setItemChecked(drawerPosition + drawerList.getHeaderViewsCount(), true);
                selectedDrawerIndex = drawerPosition;
            }
        }
        if (sectionType != SectionType.FOLDER) {
            drawerLayout.closeDrawer(drawerList);
        }
    }

    /**
     * Returns true when Google Play services are available. A recoverable problem shows the system
     * error dialog once per activity instance; an unrecoverable one finishes the activity.
     * onCreate and every onResume call this, and the flag keeps the dialog from coming back on
     * each resume.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                if (!playServicesErrorShown) {
                    playServicesErrorShown = true;
                    GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
                }
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Clears the session through logout first, then shows an alert whose OK button opens the login
     * screen. handleApiResult calls it for codes U007 and U008 on userData, postLogin and
     * attivaDevice responses.
     */
    private void handleSessionExpired() {
        Log.i(TAG, "TOKEN SCADUTO. ESEGUO IL LOGOUT!");
        logout();
        showAlertDialog(getResources().getString(R.string.session_expired),
                getResources().getString(R.string.session_expired_msg), false,
                getResources().getString(R.string.ok_label),
                () -> redirectToLogin(), null, null, null, null);
    }

    /**
     * Creates a fragment by reflection from a simple class name under it.norrezo.android.parkappy,
     * using its no-argument constructor. Each of the three caught failures is logged and gives
     * null, so callers must handle null. A class that exists but is not a Fragment is not caught
     * here, and the cast throws.
     */
    private Fragment createSectionFragment(String internalView) {
        Fragment fragment = null;
        try {
            Class<?> classToLoad = Class.forName("it.norrezo.android.parkappy." + internalView);
            fragment = (Fragment) classToLoad.newInstance();
        } catch (IllegalAccessException iae) {
            Log.e(TAG, "Illegal access  - " + iae.getMessage());
        } catch (InstantiationException ie) {
            Log.e(TAG, "Error during instatiation - " + ie.getMessage());
        } catch (ClassNotFoundException nfe) {
            Log.e(TAG, "Class NOT FOUND - " + nfe.getMessage());
        }
        return fragment;
    }

    /**
     * Handler for the merge prompt's No button: it sends action "scarta" to
     * gestisciSostePrecedenti, while mergePreviousSessions sends "unisci" for Yes. handleApiResult
     * continues with onDeviceActivated for this action whether the call succeeds, fails or returns
     * no body.
     */
    private Unit discardPreviousSessions() {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "scarta");
        apiViewModel.request("gestisciSostePrecedenti", GestisciSostePrecedenti.class,
                ResponseType.JSON, params, HTTPMethod.POST, "parkappy", false, null, null);
        return null;
    }

    private Unit mergePreviousSessions() {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "unisci");
        apiViewModel.request("gestisciSostePrecedenti", GestisciSostePrecedenti.class,
                ResponseType.JSON, params, HTTPMethod.POST, "parkappy", false, null, null);
        return null;
    }

    /**
     * Opens the system page where the user can allow exact alarms for this app; it is reached only
     * from the prompt that checkExactAlarmPermission shows on Android 12 and later.
     */
    private Unit openExactAlarmSettings() {
        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        startActivity(intent);
        return null;
    }

    /**
     * Alert with Close and Open buttons; Open follows the push's URL or invoice through
     * openPushTarget.
     */
    private void showPushAlert(String alertTitle, String alertMessage, String alertPushUrl, String alertInvoiceId) {
        showAlertDialog(alertTitle, alertMessage,
                true, getResources().getString(R.string.close_label),
                null, getResources().getString(R.string.alert_dialog_open),
                () -> openPushTarget(alertPushUrl, alertInvoiceId),
                null, null);
    }

    private void showSimpleAlert(String alertTitle, String alertMessage) {
        showAlertDialog(alertTitle, alertMessage,
                true, getResources().getString(R.string.close_label),
                null, null, null, null, null);
    }

    /**
     * A non-empty URL takes priority over the invoice id. The URL opens in WebViewActivity, and
     * the invoice opens the history section with invoice_id in its arguments.
     */
    private Unit openPushTarget(String alertPushUrl, String alertInvoiceId) {
        if ((alertPushUrl != null) && (!alertPushUrl.equals(""))) {
            openUrlInWebActivity(alertPushUrl);
        } else if ((alertInvoiceId != null) && (!alertInvoiceId.equals(""))) {
            openInvoice(alertInvoiceId);
        }
        return null;
    }

    /**
     * Runs 400 ms after a logout caused by a "permitted" device change outside a fresh login. It
     * tells an open device-change screen that the request was cancelled, and does nothing when no
     * such screen is open.
     */
    private void notifyChangeDeviceCanceled() {
        if (changeDeviceActive) {
            Broadcaster.INSTANCE.send("Notification_ChangeDeviceCanceledFromOtherDevice", null);
        }
    }

    /**
     * The toolbar's navigation button toggles the start drawer, because setupDrawerToggle turns
     * off the default drawer indicator.
     */
    private void toggleDrawer(View v) {
        if (drawerLayout.isDrawerVisible(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * Starts the in-app review flow only when the request succeeded; a failed request is dropped
     * without a message.
     */
    private void launchReview(Task<ReviewInfo> result) {
        if (result.isSuccessful()) {
            reviewInfo = (ReviewInfo) result.getResult();
            reviewManager.launchReviewFlow(this, reviewInfo);
        }
    }

    /**
     * Runs 700 ms after the device-change screen returns RESULT_OK. It shows the deferred merge
     * prompt only if one was asked for and a user is still logged in, clearing the flag first so
     * the prompt appears once.
     */
    private void runPendingMerge() {
        if (mergePending) {
            mergePending = false;
            if (SessionData.INSTANCE.get("SD_LoggedUser") != null) {
                promptMergePreviousSessions();
            }
        }
    }

    /**
     * Result of ChangeDeviceActivity. RESULT_OK schedules any deferred merge prompt.
     * RESULT_CANCELED with result data logs out, and first asks the server to clear the change
     * request when mClearChangeDevice is set. changeDeviceActive is reset first, so later
     * postLogin results launch the screen again instead of broadcasting to it.
     */
    private void onChangeDeviceResult(ActivityResult result) {
        changeDeviceActive = false;
        Intent data = result.getData();
        if (result.getResultCode() == Activity.RESULT_OK) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> runPendingMerge(), 700);
        } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
            if (data != null) {
                if (data.getBooleanExtra("mClearChangeDevice", false)) {
                    apiViewModel.request("clearChangeDevice", ClearChangeDevice.class, ResponseType.JSON,
                            null, HTTPMethod.GET, "appyservices", false, null, null);
                }
                logout();
            }
        }
        // The screen asks for the login view when this device's own request ended or was given up.
        if (data != null && data.getBooleanExtra("mMustShowLoginView", false)) {
            showLoginActivity();
        }
    }

    private Unit openParkingFromAlert(Integer parkingId) {
        openParkingById(parkingId);
        return null;
    }

    /**
     * Writes the date and the time with seconds, both taken from ParkingUtils.getNowWithOffset,
     * into the clock label; skipped while the state is saved.
     */
    private void refreshTimerLabel() {
        if (!stateSaved) {
            ParkingUtils u = ParkingUtils.instance;
            setTimerText(u.formatDate(u.getNowWithOffset()) + " "
                    + u.formatTimeWithSeconds(u.getNowWithOffset()));
        }
    }

    /**
     * Rebuilds the drawer after logout, which removes the logout row and refreshes the header.
     * syncDrawerSelection runs first, so the highlight follows the selected section to its new
     * row.
     */
    private void refreshDrawerAfterLogout() {
        syncDrawerSelection();
        setupDrawerAdapter();
    }

    private boolean onHeaderTouch(View view, MotionEvent motionEvent) {
        User user = (User) SessionData.INSTANCE.get("SD_LoggedUser");
        if (user == null) {
            showLoginActivity();
        }
        return false;
    }

    private Unit performLogout() {
        logout();
        return null;
    }

    /**
     * Yes logs out; No only closes the dialog.
     */
    private void confirmLogout() {
        showAlertDialog(null, getResources().getString(R.string.logout_confirm),
                true, getResources().getString(R.string.alert_dialog_no),
                null, getResources().getString(R.string.alert_dialog_yes),
                () -> performLogout(), null, null);
    }

    /**
     * Asks the Play review API for a review flow; launchReview starts the flow when the request
     * succeeds.
     */
    protected void requestReview() {
        reviewManager = com.google.android.play.core.review.ReviewManagerFactory.create(this);
        reviewManager.requestReviewFlow().addOnCompleteListener(result -> launchReview(result));
    }

    /**
     * Puts a WebViewFragment on top of the current content and adds it to the back stack under the
     * given tag, so Back returns to the previous screen. The type argument is stored under "date".
     * item must not be null, because its keys are read for logging.
     */
    public void openLinkFragment(String link, String type, Bundle item, String text) {
        Fragment fragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putBundle("item", item);
        bundle.putString("url", link);
        bundle.putString("date", type);
        fragment.setArguments(bundle);
        Log.d(TAG, "onLinkSelected");

        if (item.containsKey("link")) {
            Log.e(TAG, "onLinkSelected link IS THERE");
        } else {
            Log.e(TAG, "onLinkSelected link IS NOT there");
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.content_frame, fragment, text);
        transaction.addToBackStack(text);
        transaction.commit();
    }

    /**
     * Opens the history section with invoice_id in its arguments, so a section with id "history"
     * has to exist.
     */
    public void openInvoice(String invoiceId) {
        Log.d(TAG, "Invoice ID to open: " + invoiceId);
        Bundle pushBundle = new Bundle();
        pushBundle.putString("invoice_id", invoiceId);
        int historyIndex = getSectionIndex("history");
        openSection(historyIndex, pushBundle);
    }

    /**
     * Opens the URL in WebViewActivity, named by explicit class. CLEAR_TOP together with
     * SINGLE_TOP brings an existing instance forward and hands it the new intent, instead of
     * stacking a new one.
     */
    public void openUrlInWebActivity(String url) {
        // open link with the internal webview
        Log.d(TAG, "openPushUrl: " + url);
        Intent detailsActivity = new Intent();
        detailsActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        detailsActivity.setClassName("it.norrezo.android.parkappy", "it.norrezo.android.parkappy.WebViewActivity");
        Bundle extras = new Bundle();
        extras.putString("url", url);
        detailsActivity.putExtras(extras);
        startActivity(detailsActivity);
    }

    /**
     * When the user refuses the acceptance requests, the session ends through logout.
     */
    protected void onAcceptanceRefused() {
        acceptanceInProgress = false;
        logout();
    }

    /**
     * Ends the session on the server, in memory and on disk. The logout request goes out first.
     * Then the stored user, license plates, acceptance requests, saved ids, login tokens and
     * cached token entries are removed, an active Facebook session is closed,
     * Notification_UserLoggedOut is sent and the drawer rebuild is posted. The device deactivation
     * request goes last, and its result, success or failure, triggers refreshParkingData.
     */
    void logout() {
        ApiViewModel vm = this.apiViewModel;
        vm.request("logout", Logout.class, ResponseType.JSON, null,
                HTTPMethod.GET, "appyservices", false, null, null);
        SessionData.INSTANCE.remove("SD_LoggedUser");
        SessionData.INSTANCE.remove("SD_UserLicensePlateNumbers");
        ParkingUtils.instance.clearLastUserId(this);
        ParkingUtils.instance.clearLastLicensePlateInfo(this);
        SessionData.INSTANCE.remove("SD_AcceptanceRequests");
        PrefsHelper.INSTANCE.remove(this, "user_data", "LOGIN_TOKEN");
        PrefsHelper.INSTANCE.remove(this, "user_data", "FB_LOGIN_TOKEN");
        PrefsHelper.INSTANCE.remove(this, "user_data", "APPLE_ID");
        ParkingUtils.instance.getCache().remove("XAO-TOKEN");
        ParkingUtils.instance.getCache().remove("XAO-FB-TOKEN");
        ParkingUtils.instance.getCache().remove("XAO-FB-APPID");
        // Only an unexpired Facebook token leads to a Facebook SDK logout.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = (accessToken != null) && (!accessToken.isExpired());
        if (isLoggedIn) {
            LoginManager.getInstance().logOut();
        }
        Broadcaster.INSTANCE.send("Notification_UserLoggedOut", null);
        // Posted to the main looper, so the drawer adapter and header are rebuilt on the UI thread
        // after the current callback returns.
        new Handler(Looper.getMainLooper()).post(() -> refreshDrawerAfterLogout());
        apiViewModel.request("disattivaDevice", DisattivaDevice.class, ResponseType.JSON,
                null, HTTPMethod.GET, "parkappy", false, null, null);
    }

    /**
     * Sends postLogin only when a LOGIN_TOKEN is stored and APIClient does not report a postLogin
     * already being performed, so the login broadcast, the resume check and
     * Notification_PerformPostLogin do not stack requests. Without a token nothing happens.
     */
    protected void performPostLogin() {
        if (!APIClient.INSTANCE.isPerformingAction("postLogin")) {
            String userToken = PrefsHelper.INSTANCE.read(this,
                    "user_data", "LOGIN_TOKEN", null);
            if (userToken != null) {
                Log.i(TAG, "POST LOGIN");
                postLoginPending = true;
                apiViewModel.request("postLogin", PostLogin.class, ResponseType.JSON, null,
                        HTTPMethod.GET, "appyservices", false, null, null);
            }
        } else {
            Log.i(TAG, "Already performing PostLogin ");
        }
    }

    /**
     * Runs after the device is activated or its earlier parkings have been handled. It reloads the
     * user, forces a new push-token upload and asks other screens to refresh history, active
     * parkings and subscriptions.
     */
    protected void onDeviceActivated() {
        Log.d(TAG, "Proceed with activation");
        fetchUserData();
        pushTokenUpdated = false;
        sendPushTokenIfNeeded();
        Broadcaster.INSTANCE.send("Notification_RefreshParkingHistory", null);
        Broadcaster.INSTANCE.send("Notification_RefreshActiveParkings", null);
        Broadcaster.INSTANCE.send("Notification_RefreshActiveSubscriptions", null);
    }

    /**
     * Last request of the login chain. An ok result goes to onDeviceActivated, and codes U007 or
     * U008 end the session.
     */
    protected void requestDeviceActivation() {
        if (apiViewModel != null) {
            apiViewModel.request("attivaDevice", AttivaDevice.class, ResponseType.JSON, null,
                    HTTPMethod.GET, "parkappy", false, null, null);
        }
    }

    /**
     * Follows device deactivation at logout: the same refreshes as onDeviceActivated, without
     * reloading the user.
     */
    protected void refreshParkingData() {
        pushTokenUpdated = false;
        sendPushTokenIfNeeded();
        Broadcaster.INSTANCE.send("Notification_RefreshParkingHistory", null);
        Broadcaster.INSTANCE.send("Notification_RefreshActiveParkings", null);
        Broadcaster.INSTANCE.send("Notification_RefreshActiveSubscriptions", null);
    }

    /**
     * Adds the fragment over the current content without replacing it, with the enter and leave
     * animations used for both push and pop, and records it in the back stack; clearBackStack pops
     * every entry first. commitAllowingStateLoss lets this run after the state is saved, at the
     * cost of losing the transaction if the activity is recreated. The activity registers itself
     * as back-stack listener on each call.
     */
    public void addFragment(Fragment fragment, int enterAnimId, int leaveAnimId, boolean clearBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (clearBackStack)
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        transaction.add(R.id.content_frame, fragment);
        transaction.setCustomAnimations(enterAnimId, leaveAnimId, enterAnimId, leaveAnimId);
        transaction.addToBackStack(null);
        transaction.show(fragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Asks whether the earlier parkings found by checkParkingHistory should be merged into the
     * account. While the device-change screen is open the question is deferred through
     * mergePending, and runPendingMerge shows it after that screen returns RESULT_OK.
     */
    protected void promptMergePreviousSessions() {
        if (changeDeviceActive) {
            mergePending = true;
        } else {
            showAlertDialog(getResources().getString(R.string.merge_confirm),
                    getResources().getString(R.string.merge_confirm_text), false,
                    getResources().getString(R.string.alert_dialog_no),
                    () -> discardPreviousSessions(), getResources().getString(R.string.alert_dialog_yes),
                    () -> mergePreviousSessions(), null, null);
        }
    }

    /**
     * Rebuilds the drawer items from the current sections while keeping the highlight on the same
     * section. It reads the id of the row at selectedDrawerIndex, builds and stores a new list,
     * and moves selectedDrawerIndex to the row with that id. Example: "history" sits at row 3, and
     * the rebuilt list puts it at row 4, so the index becomes 4. If the id is no longer in the
     * list, the index stays as it was.
     */
    public void syncDrawerSelection() {
        // A missing or empty adapter is rebuilt first, so getItem below has rows to read.
        if (drawerAdapter == null || drawerAdapter.isEmpty()) {
            initDrawerItems();
            setupDrawerAdapter();
        }
        DrawerItem item = drawerAdapter.getItem(selectedDrawerIndex);
        Log.d(TAG, "LAST SELECTED DRAWER ITEM ID = " + item.id);
        ArrayList<Section> sections = getSections();
        if (sections != null) {
            ArrayList<DrawerItem> drawerItems = buildDrawerItems(sections, null);
            drawerItemsStorage.setItems(drawerItems);
            int index = 0;
            boolean selectedChanged = false;
            // index counts the rows visited, and a match is at index - 1 because the increment
            // comes before the comparison.
            Iterator<DrawerItem> i = drawerItems.iterator();
            while (i.hasNext() && !selectedChanged) {
                DrawerItem drawerItem = i.next();
                index += 1;
                if (drawerItem.id.equals(item.id)) {
                    selectedDrawerIndex = index - 1;
                    selectedChanged = true;
                }
            }
        }
    }

    /**
     * Turns sections into drawer rows. Only the listed types become rows, and the logout ACTION
     * only while a user is in the session, so an anonymous drawer has no logout row. Folders start
     * collapsed, and titles are resolved by resource name through getStringByName. Both calls in
     * this class pass a null parent, so the items built here have no parent.
     */
    protected ArrayList<DrawerItem> buildDrawerItems(ArrayList<Section> sections, DrawerItem parentItem) {
        if (sections == null) {
            return new ArrayList<>();
        }
        User user = (User) SessionData.INSTANCE.get("SD_LoggedUser");

        ArrayList<DrawerItem> items = new ArrayList();
        for (int i = 0; i < sections.size(); i++) {
            Log.d(TAG, "Checking section " + sections.get(i));
            Section section = sections.get(i);
            SectionType sectionType = section.getSectionType();


            if ((sectionType == SectionType.WEBVIEW) ||
                    (sectionType == SectionType.LINK) ||
                    (sectionType == SectionType.FOLDER) ||
                    (sectionType == SectionType.CUSTOM_SECTION) ||
                    (sectionType == SectionType.CREDITS) ||
                    ((sectionType == SectionType.ACTION) && (!section.getId().equals("logout") || user != null)) ||
                    (sectionType == SectionType.SHARE)) {


                DrawerItem item = new DrawerItem();
                item.id = section.getId();
                if (section.getColor() != null) {
                    item.color = section.getColor();
                }
                if (section.getImage() != null) {
                    item.image = section.getImage();
                }
                item.title = ParkingUtils.instance.getStringByName(this, section.getTitle());
                item.parent = parentItem;


                if (sectionType == SectionType.FOLDER) {
                    item.folder = 1;
                    item.collapsed = 1;
                } else {
                    item.folder = 0;
                    item.collapsed = 0;
                }
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Asks for at most one parking for this device with tipo_utente "temporaneo" (offset 0, limit
     * 1), which is enough to tell whether any exist. The result arrives under the action
     * checkStoricoSosteDevice: any result leads to the merge question, while none or a failed call
     * goes straight to device activation.
     */
    public void checkParkingHistory() {
        Log.i(TAG, "CHECK DEVICE PARKING HISTORY");
        String androidId = ParkingUtils.instance.getAndroidId(this);
        HashMap<String, String> params = new HashMap();
        params.put("tipo_utente", "temporaneo");
        params.put("offset", "0");
        params.put("limit", "1");
        params.put("device_id", androidId);
        apiViewModel.request("checkStoricoSosteDevice", GetParkingHistory.class,
                ResponseType.JSON, params, HTTPMethod.POST, "parkappy", false, "getStoricoSoste",
                null);
    }

    public void setTimerText(String s) {
        if (currentTimeInfo != null) {
            currentTimeInfo.setText(s);
        }
    }

    /**
     * Shows the pending push only when no alert dialog is up and the state is not saved. A
     * non-empty URL or invoice id gives an alert with an Open button, anything else a close-only
     * alert, and an empty title is replaced by a generic one. The values are copied into locals
     * for the posted lambdas, and the fields are cleared at the end in every case, so a push that
     * cannot be shown now is not kept for later.
     */
    void showPendingPushNotification() {
        if (!isShowingAlertDialog() && !stateSaved) {
            if ((pushTitle != null) || (pushBody != null) || (pushUrl != null) || (pushInvoiceId != null)) {
                Log.d(TAG, "CAN SHOW");
                boolean simpleAlert = false;

                if ((pushUrl != null) && (!pushUrl.equals(""))) {
                    if ((pushTitle == null) || (pushTitle.length() == 0)) {
                        pushTitle = getResources().getString(R.string.new_push_notification);
                    }
                    Log.d(TAG, "MSG_NEW_ITEM - Open a push URL : " + pushUrl);
                } else if ((pushInvoiceId != null) && (!pushInvoiceId.equals(""))) {
                    if ((pushTitle == null) || (pushTitle.length() == 0)) {
                        pushTitle = getResources().getString(R.string.new_push_notification);
                    }
                    Log.d(TAG, "MSG_NEW_ITEM - Open a push Invoice : " + pushInvoiceId);
                } else {
                    if ((pushTitle == null) || (pushTitle.length() == 0)) {
                        pushTitle = getResources().getString(R.string.new_push_notification);
                    }
                    simpleAlert = true;
                    Log.d(TAG, "Simple alert");
                }

                String alertTitle = pushTitle;
                String alertMessage = pushBody;
                String alertUrl = pushUrl;
                String alertInvoiceId = pushInvoiceId;

                if (simpleAlert) {
                    runOnUiThread(() -> showSimpleAlert(alertTitle, alertMessage));
                } else {
                    runOnUiThread(() -> showPushAlert(alertTitle, alertMessage, alertUrl, alertInvoiceId));
                }
            }
        }
        pushTitle = null;
        pushInvoiceId = null;
        pushBody = null;
        pushUrl = null;
    }

    /**
     * Builds a new DrawerAdapter over the stored items, or over an empty array when none are
     * stored, and sets it on the list wrapped in a HeaderViewListAdapter with no header or footer
     * lists. The header text update is posted only when items exist.
     */
    protected void setupDrawerAdapter() {
        DrawerItem[] drawerItemsArray;
        if (drawerItemsStorage.getItems() != null) {
            ArrayList<DrawerItem> drawerItems = drawerItemsStorage.getItems();
            new Handler(Looper.getMainLooper()).post(() -> updateUserHeader());
            drawerItemsArray = drawerItems.toArray(new DrawerItem[drawerItems.size()]);
        } else {
            drawerItemsArray = new DrawerItem[0];
        }
        drawerAdapter = new DrawerAdapter(this, R.layout.drawer_list_item,
                drawerItemsArray, new ItemClickListener());
        drawerList.setAdapter(new HeaderViewListAdapter(null, null, drawerAdapter));
    }

    /**
     * Copies the push fields from the intent only when none are pending, so a push that arrived by
     * broadcast and is not yet shown is not replaced. A SHOW_PARKING action makes the next resume
     * open the active-parkings section with the intent extras, which may carry parking_id.
     */
    protected void handleStartIntent(Intent intent) {
        storeStartIntent(intent);
        if ((pushTitle == null) && (pushBody == null) && (pushInvoiceId == null) && (pushUrl == null)) {
            pushTitle = intent.getStringExtra("title");
            pushBody = intent.getStringExtra("body");
            pushInvoiceId = intent.getStringExtra("invoice_id");
            pushUrl = intent.getStringExtra("url");
        }
        if ((startIntentAction != null) &&
                startIntentAction.equals("it.norrezo.android.parkappy.intent.action.SHOW_PARKING")) {
            Log.i(TAG, "checkStartIntent - START INTENT ACTION IS SHOW_PARKING_ACTION_INTENT");
            startIntentExtras = intent.getExtras();
            if (startIntentExtras != null) {
                if (startIntentExtras.containsKey("parking_id")) {
                    Log.i(TAG, "mStartIntentExtras contains parking_id = " + startIntentExtras.getInt("parking_id"));
                } else {
                    Log.i(TAG, "mStartIntentExtras DOESN'T contains parking_id");
                }
            }
            startedWithParkingIntent = true;
            // getSectionIndex returns null when no "activeparkings" section exists; onResume then
            // falls back to 0.
            firstFragmentIndex = getSectionIndex("activeparkings");
            if (firstFragmentIndex != null) {
                Log.i(TAG, "mFirstFragment = " + firstFragmentIndex);
            } else {
                Log.i(TAG, "mFirstFragment IS NULL");
            }
        }
    }

    /**
     * Keeps the intent, its action and its extras; a non-null intent also marks the launch intent
     * consumed, so onResume does not process it again. A null intent resets the stored values but
     * leaves intentConsumed as it was.
     */
    protected void storeStartIntent(Intent intent) {
        if (intent != null) {
            startIntent = intent;
            startIntentAction = intent.getAction();
            startIntentExtras = intent.getExtras();
            intentConsumed = true;
        } else {
            startIntent = null;
            startIntentAction = "";
            startIntentExtras = null;
        }
    }

    /**
     * Central handler for all API results, keyed by action name. It separates ok ApiResponse, ok
     * ApiResponseData, non-ok ApiResponseData and non-ok ApiResponse results, and treats a missing
     * body as a failed call. Successful results mostly start the next request of the startup or
     * login chain. Failures clear postLoginPending, end the session on U007 or U008, or skip ahead
     * so the chain still finishes; for example, a failed history check still activates the device.
     * As a LiveData observer it runs on the main thread.
     */
    void handleApiResult(ApiResult apiResultEvent) {
        Log.d(TAG, "DID RECEIVE RESULT " + apiResultEvent);
        if (apiResultEvent.getData() != null) {
            if ((apiResultEvent.getData() instanceof ApiResponse) &&
                    (((ApiResponse) apiResultEvent.getData()).getStatus().equals("ok"))) {

                if ((apiResultEvent.getAction() != null)) {
                    switch (apiResultEvent.getAction()) {
                        case "attivaDevice":
                            onDeviceActivated();
                            break;
                        case "disattivaDevice":
                            refreshParkingData();
                            break;
                        // The config stores settings, sections and, when present, the user, and
                        // the drawer is rebuilt so sections and the logout row match. configLoaded
                        // has to be true before sendPushTokenIfNeeded runs, or the upload would be
                        // skipped.
                        case "getConfig":
                            Config config = ((GetConfig) apiResultEvent.getData()).getResults();
                            SessionData.INSTANCE.set("SD_Config", config, false);
                            ParkingUtils.instance.updateSections(config);
                            if (config.getAppyUser() != null) {
                                SessionData.INSTANCE.set("SD_LoggedUser", config.getAppyUser(),
                                        false);
                                PrefsHelper.INSTANCE.write(this, "app_data",
                                        "last_user_id", config.getAppyUser().getId());
                                Broadcaster.INSTANCE.send("Notification_UserDataReceived", null);
                            }
                            Log.d(TAG, "Reset Drawer items");
                            syncDrawerSelection();
                            Log.d(TAG, "setDrawerAdapter menu");
                            setupDrawerAdapter();
                            Log.d(TAG, "Notify drawer menu data set changed");
                            drawerAdapter.notifyDataSetChanged();
                            configLoaded = true;
                            Broadcaster.INSTANCE.send("Notification_ConfigDownloaded", null);
                            fetchActiveParkings();
                            sendPushTokenIfNeeded();
                            break;
                        // The server timestamp arrives as a Double and is handed to
                        // setDeviceTimestamp. Config is requested next whether or not a timestamp
                        // was found, so startup runs timestamp, then config, then active parkings.
                        case "getTimestamp":
                            if (((GetTimestamp) apiResultEvent.getData()).getResults().containsKey("server_timestamp")
                                    && ((GetTimestamp) apiResultEvent.getData()).getResults().get("server_timestamp") != null) {
                                Double serverTimestamp =
                                        (Double) ((GetTimestamp) apiResultEvent.getData()).getResults().get("server_timestamp");
                                if (serverTimestamp != null) {
                                    Log.i("checkServerTimestamp", "results.server_timestamp FOUND : " + serverTimestamp);
                                    ParkingUtils.instance.setDeviceTimestamp(serverTimestamp);
                                } else {
                                    Log.e("checkServerTimestamp", "results.server_timestamp NOT FOUND");
                                }
                            }
                            fetchConfig();
                            break;
                        // A non-empty plate list is stored in the session and an empty or missing
                        // one removes the entry; in both cases listeners are notified.
                        case "getTarghe":
                            postLoginPending = false;
                            if (((TargheUtente) apiResultEvent.getData()).getResults() != null &&
                                    ((TargheUtente) apiResultEvent.getData()).getResults().size() > 0) {
                                SessionData.INSTANCE.set("SD_UserLicensePlateNumbers",
                                        ((TargheUtente) apiResultEvent.getData()).getResults(), false);
                            } else {
                                SessionData.INSTANCE.remove("SD_UserLicensePlateNumbers");
                            }
                            Broadcaster.INSTANCE.send(" Notification_UserLicensePlateNumbersDownloaded",
                                    null);
                            break;
                        case "gestisciSostePrecedenti":
                            onDeviceActivated();
                            break;
                        // Active parkings from the server are merged with the locally stored ones,
                        // the drawer is redrawn so the active-parkings badge updates, and the
                        // widget broadcast is sent.
                        case "getSosteAttive":
                            ParkingUtils u = ParkingUtils.instance;
                            u.mergeParkings(this, ((GetParkingHistory) apiResultEvent.getData()).getResults());
                            drawerAdapter.notifyDataSetChanged();
                            u.sendWidgetBroadcast(this,
                                    "it.norrezo.android.parkappy.intent.action.WIDGET_ACTIVE_PARKINGS_UPDATED", null);
                            break;
                        // Any earlier parking for this device leads to the merge question; none
                        // goes straight to activation.
                        case "checkStoricoSosteDevice":
                            if (((GetParkingHistory) apiResultEvent.getData()).getResults() != null &&
                                    ((GetParkingHistory) apiResultEvent.getData()).getResults().size() > 0) {
                                promptMergePreviousSessions();
                            } else {
                                requestDeviceActivation();
                            }
                            break;
                    }
                }
            } else if ((apiResultEvent.getData() instanceof ApiResponseData) &&
                    (((ApiResponseData) apiResultEvent.getData()).getStatus().equals("ok"))) {

                if ((apiResultEvent.getAction() != null)) {
                    // Stores the user and its id, rebuilds the drawer for the logged-in state,
                    // forces a push-token upload and loads the license plates; on success, the
                    // login chain ends here.
                    if ((apiResultEvent.getAction().equals("userData"))) {

                        SessionData.INSTANCE.set("SD_LoggedUser",
                                ((GetUserData) apiResultEvent.getData()).getUser(), false);
                        ParkingUtils.instance.saveLastUserId(this,
                                ((GetUserData) apiResultEvent.getData()).getUser().getId());
                        Broadcaster.INSTANCE.send("Notification_UserDataReceived", null);
                        syncDrawerSelection();
                        setupDrawerAdapter();
                        pushTokenUpdated = false;
                        sendPushTokenIfNeeded();
                        fetchLicensePlates();
                    } else if ((apiResultEvent.getAction().equals("postLogin"))) {

                        // changeDevice is filled when the response carries a change-device map,
                        // and mustChangeDevice is set when it carries the string "permitted". The
                        // Moshi adapter serializes a ChangeDevice back to JSON for
                        // ChangeDeviceActivity.
                        ChangeDevice changeDevice = null;
                        Map userData = null;
                        boolean mustChangeDevice = false;

                        com.squareup.moshi.JsonAdapter<ChangeDevice> changeDeviceJsonAdapter = new com.squareup.moshi.Moshi.Builder().build().adapter(ChangeDevice.class);
                        // Code C002 ends the session and shows the server's message.
                        if ("C002".equals(((PostLogin) apiResultEvent.getData()).getCode())) {
                            // Error : Generic code to show !
                            logout();
                            showAlertDialog(null,
                                    ((PostLogin) apiResultEvent.getData()).getMessage(),
                                    true, getResources().getString(R.string.ok_label),
                                    null, null, null, null, null);
                        } else {

                            // getChangeDevice holds either the string "permitted" or a map decoded
                            // from JSON, whose numeric timestamp and timeout arrive as Double and
                            // are narrowed to int.
                            if (((PostLogin) apiResultEvent.getData()).getChangeDevice() != null) {
                                if (((PostLogin) apiResultEvent.getData()).getChangeDevice() instanceof String &&
                                        ((PostLogin) apiResultEvent.getData()).getChangeDevice().equals("permitted")) {
                                    mustChangeDevice = true;

                                } else if (((PostLogin) apiResultEvent.getData()).getChangeDevice() instanceof Map) {
                                    Map rawChangeDeviceData = (Map) ((PostLogin) apiResultEvent.getData()).getChangeDevice();
                                    changeDevice = new ChangeDevice((String) rawChangeDeviceData.get("status"),
                                            ((Double) rawChangeDeviceData.get("timestamp")).intValue(),
                                            ((Double) rawChangeDeviceData.get("timeout")).intValue(),
                                            (String) rawChangeDeviceData.get("device_id"),
                                            (String) rawChangeDeviceData.get("method"),
                                            (String) rawChangeDeviceData.get("code"));
                                }
                            }

                            // During a fresh login, a permitted device change opens
                            // ChangeDeviceActivity, or notifies it when it is already open.
                            // Outside a fresh login, such as the check in onResume, the session is
                            // logged out instead, and an open change screen is told 400 ms later
                            // that the request was cancelled.
                            if (mustChangeDevice) {
                                Log.i(TAG, "MUST LOGOUT AND SHOW REQUEST VIEW");
                                postLoginPending = false;
                                if (activationPending) {
                                    if (!changeDeviceActive) {
                                        Log.d(TAG, "Must create...");
                                        changeDeviceActive = true;
                                        Broadcaster.INSTANCE.send("Notification_ShowChangeDeviceRequest", null);
                                        Intent changeDeviceActivity = new Intent();
                                        changeDeviceActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        changeDeviceActivity.setClassName("it.norrezo.android.parkappy", "it.norrezo.android.parkappy.ChangeDeviceActivity");
                                        activityResultLauncher.launch(changeDeviceActivity);
                                    } else {
                                        Log.i(TAG, "Already existing...");
                                        Broadcaster.INSTANCE.send("Notification_ShowChangeDeviceRequest", null);
                                    }
                                    activationPending = false;

                                } else {
                                    logout();
                                    new Handler(Looper.getMainLooper()).postDelayed(() -> notifyChangeDeviceCanceled(), 400);
                                }
                            } else {
                                // User data carrying device_id and user_id is the normal path. A
                                // pending change requested by this device shows the request view
                                // and stops the chain. One requested by another device shows the
                                // approve view, and an approved change for this device is only
                                // broadcast to an open screen. Every case except the request view
                                // goes on to acceptance requests.
                                userData = (Map) ((PostLogin) apiResultEvent.getData()).getUserData();
                                String androidId = ParkingUtils.instance.getAndroidId(this);
                                if (userData != null) {
                                    if (userData.get("device_id") != null && userData.get("user_id") != null) {
                                        // mustLogout true leads to fetchAcceptanceRequests; only
                                        // the request-view case sets it false, which ends the
                                        // chain here.
                                        boolean mustLogout = true;
                                        if (changeDevice != null) {
                                            if (changeDevice.getDeviceId() != null && changeDevice.getStatus() != null &&
                                                    androidId != null && androidId.equals(changeDevice.getDeviceId()) &&
                                                    changeDevice.getStatus().equals("pending")) {
                                                Log.i(TAG, "1. MUST SHOW REQUEST VIEW");

                                                if (changeDeviceActive) {
                                                    HashMap changeDeviceRequestData = new HashMap();
                                                    changeDeviceRequestData.put("response", changeDevice);
                                                    Broadcaster.INSTANCE.send("Notification_ShowChangeDevicePending", changeDeviceRequestData);

                                                } else {
                                                    Intent changeDeviceActivity = new Intent();
                                                    changeDeviceActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                    changeDeviceActivity.setClassName("it.norrezo.android.parkappy", "it.norrezo.android.parkappy.ChangeDeviceActivity");
                                                    String changeDeviceJson = changeDeviceJsonAdapter.toJson(changeDevice);

                                                    Bundle extras = new Bundle();
                                                    extras.putString("change_device_dict", changeDeviceJson);
                                                    extras.putString("change_device_view", "request");
                                                    changeDeviceActivity.putExtras(extras);
                                                    activityResultLauncher.launch(changeDeviceActivity);
                                                }
                                                mustLogout = false;

                                            } else if (changeDevice.getDeviceId() != null && changeDevice.getStatus() != null &&
                                                    androidId != null && !androidId.equals(changeDevice.getDeviceId()) &&
                                                    changeDevice.getStatus().equals("pending")) {
                                                Log.i(TAG, "1. MUST SHOW APPROVE VIEW");
                                                if (changeDeviceActive) {
                                                    HashMap changeDeviceRequestData = new HashMap();
                                                    changeDeviceRequestData.put("response", changeDevice);
                                                    Broadcaster.INSTANCE.send("Notification_ShowChangeDeviceApprove", changeDeviceRequestData);
                                                } else {
                                                    Intent changeDeviceActivity = new Intent();
                                                    changeDeviceActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                    changeDeviceActivity.setClassName("it.norrezo.android.parkappy", "it.norrezo.android.parkappy.ChangeDeviceActivity");
                                                    String changeDeviceJson = changeDeviceJsonAdapter.toJson(changeDevice);
                                                    Bundle extras = new Bundle();
                                                    extras.putString("change_device_dict", changeDeviceJson);
                                                    extras.putString("change_device_view", "approve");
                                                    changeDeviceActivity.putExtras(extras);
                                                    activityResultLauncher.launch(changeDeviceActivity);
                                                }

                                            } else if (changeDevice.getDeviceId() != null && changeDevice.getStatus() != null &&
                                                    androidId != null && androidId.equals(changeDevice.getDeviceId()) &&
                                                    changeDevice.getStatus().equals("ok")) {
                                                Log.i(TAG, "1. APPROVED");
                                                if (changeDeviceActive) {
                                                    HashMap changeDeviceRequestData = new HashMap();
                                                    changeDeviceRequestData.put("response", changeDevice);
                                                    Broadcaster.INSTANCE.send("Notification_ShowChangeDeviceApproved", changeDeviceRequestData);
                                                }
                                            }
                                        }
                                        if (mustLogout) {
                                            fetchAcceptanceRequests();
                                        } else {
                                            postLoginPending = false;
                                        }
                                    }
                                } else {
                                    // Without user data only the two pending cases are handled:
                                    // this device's own request shows the request view and another
                                    // device's request the approve view. No acceptance requests
                                    // are fetched on this path.
                                    if ((changeDevice != null)) {
                                        if ((changeDevice.getDeviceId() != null && changeDevice.getStatus() != null &&
                                                androidId != null && androidId.equals(changeDevice.getDeviceId()) &&
                                                changeDevice.getStatus().equals("pending"))) {
                                            Log.i(TAG, "2. MUST SHOW REQUEST VIEW");
                                            postLoginPending = false;
                                            if (changeDeviceActive) {
                                                HashMap changeDeviceRequestData = new HashMap();
                                                changeDeviceRequestData.put("response", changeDevice);
                                                Broadcaster.INSTANCE.send("Notification_ShowChangeDevicePending", changeDeviceRequestData);
                                            } else {
                                                Intent changeDeviceActivity = new Intent();
                                                changeDeviceActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                changeDeviceActivity.setClassName("it.norrezo.android.parkappy", "it.norrezo.android.parkappy.ChangeDeviceActivity");
                                                String changeDeviceJson = changeDeviceJsonAdapter.toJson(changeDevice);
                                                Bundle extras = new Bundle();
                                                extras.putString("change_device_dict", changeDeviceJson);
                                                extras.putString("change_device_view", "request");
                                                changeDeviceActivity.putExtras(extras);
                                                activityResultLauncher.launch(changeDeviceActivity);
                                            }
                                        } else if ((changeDevice.getDeviceId() != null && changeDevice.getStatus() != null &&
                                                androidId != null && !androidId.equals(changeDevice.getDeviceId()) &&
                                                changeDevice.getStatus().equals("pending"))) {
                                            Log.i(TAG, "2. MUST SHOW APPROVE VIEW");
                                            if (changeDeviceActive) {
                                                HashMap changeDeviceRequestData = new HashMap();
                                                changeDeviceRequestData.put("response", changeDevice);
                                                Broadcaster.INSTANCE.send("Notification_ShowChangeDeviceApprove", changeDeviceRequestData);
                                            } else {
                                                Broadcaster.INSTANCE.send("Notification_ShowChangeDeviceRequest", null);
                                                Intent changeDeviceActivity = new Intent();
                                                changeDeviceActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                changeDeviceActivity.setClassName("it.norrezo.android.parkappy", "it.norrezo.android.parkappy.ChangeDeviceActivity");
                                                String changeDeviceJson = changeDeviceJsonAdapter.toJson(changeDevice);
                                                Bundle extras = new Bundle();
                                                extras.putString("change_device_dict", changeDeviceJson);
                                                extras.putString("change_device_view", "approve");
                                                changeDeviceActivity.putExtras(extras);
                                                activityResultLauncher.launch(changeDeviceActivity);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (apiResultEvent.getAction().equals("acceptanceRequests")) {
                        // Stores the requests and notifies listeners, and each request with ask
                        // true opens ConsentsSettingsActivity in review mode. With nothing to ask,
                        // the chain goes on at once through onAcceptanceRequestsDone. Otherwise it
                        // waits for Notification_DoneWithAcceptanceRequests or
                        // Notification_AcceptanceRequestsRefused.
                        List<AcceptanceRequest> acceptanceRequests =
                                ((AcceptanceRequests) apiResultEvent.getData()).getAcceptanceRequests();
                        SessionData.INSTANCE.set("SD_AcceptanceRequests", acceptanceRequests, false);
                        Broadcaster.INSTANCE.send("Notification_AcceptanceRequestsReceived", null);

                        boolean showAcceptanceWindow = false;
                        for (int i = 0; i < acceptanceRequests.size(); i++) {
                            if (acceptanceRequests.get(i).getAsk() != null && acceptanceRequests.get(i).getAsk()) {
                                Intent acceptanceActivity = new Intent();
                                acceptanceActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                acceptanceActivity.setClassName("it.norrezo.android.parkappy",
                                        "it.norrezo.android.parkappy.ConsentsSettingsActivity");
                                Bundle extras = new Bundle();
                                extras.putString("review", "1");
                                acceptanceActivity.putExtras(extras);
                                startActivity(acceptanceActivity);
                                showAcceptanceWindow = true;
                            }
                        }

                        if (!showAcceptanceWindow) {
                            onAcceptanceRequestsDone();
                        } else {
                            Log.d(TAG, "Acceptance requests found");
                        }
                    }
                }
            } else if ((apiResultEvent.getData() != null) && (apiResultEvent.getData() instanceof ApiResponseData)) {
                // Non-ok ApiResponseData results: U007 or U008 on userData or postLogin means the
                // session has expired, and a failed acceptanceRequests call logs out.
                if ((apiResultEvent.getAction() != null)) {
                    if ((apiResultEvent.getAction().equals("userData"))) {
                        postLoginPending = false;
                        if ((((GetUserData) apiResultEvent.getData()).getCode() != null) &&
                                ((((GetUserData) apiResultEvent.getData()).getCode().equals("U007") ||
                                        (((GetUserData) apiResultEvent.getData()).getCode().equals("U008"))))) {
                            handleSessionExpired();
                        }
                    } else if ((apiResultEvent.getAction().equals("postLogin"))) {
                        postLoginPending = false;
                        if ((((PostLogin) apiResultEvent.getData()).getCode() != null) &&
                                ((((PostLogin) apiResultEvent.getData()).getCode().equals("U007") ||
                                        (((PostLogin) apiResultEvent.getData()).getCode().equals("U008"))))) {
                            handleSessionExpired();
                        }
                    } else if (apiResultEvent.getAction().equals("acceptanceRequests")) {
                        logout();
                    }
                }
            } else if ((apiResultEvent.getData() != null) && (apiResultEvent.getData() instanceof ApiResponse)) {

                // Non-ok ApiResponse results. gestisciSostePrecedenti still continues to
                // onDeviceActivated, disattivaDevice still refreshes, and getStoricoSoste or
                // appendStoricoSoste results reaching this branch are announced with
                // Notification_HistoryDownloaded.
                if ((apiResultEvent.getAction() != null)) {
                    if ((apiResultEvent.getAction().equals("getPasses"))) {
                    } else if ((apiResultEvent.getAction().equals("gestisciSostePrecedenti"))) {
                        onDeviceActivated();
                    }
                    if ((apiResultEvent.getAction().equals("attivaDevice"))) {
                        postLoginPending = false;
                        if ((((AttivaDevice) apiResultEvent.getData()).getCode() != null) &&
                                ((((AttivaDevice) apiResultEvent.getData()).getCode().equals("U007") ||
                                        (((AttivaDevice) apiResultEvent.getData()).getCode().equals("U008"))))) {
                            handleSessionExpired();
                        }
                    } else if (apiResultEvent.getAction().equals("disattivaDevice")) {
                        refreshParkingData();
                    } else if (apiResultEvent.getAction().equals("getStoricoSoste") || apiResultEvent.getAction().equals("appendStoricoSoste")) {
                        Broadcaster.INSTANCE.send("Notification_HistoryDownloaded", null);
                    }
                }
            }
        } else {
            // No response body means the call failed. A config failure is broadcast, and
            // login-chain steps clear postLoginPending. The merge, history-check and deactivation
            // steps continue as if they had succeeded, so the chain does not stall, and a failed
            // acceptance call logs out.
            if ((apiResultEvent.getAction().equals("getConfig"))) {
                Broadcaster.INSTANCE.send("Notification_ConfigError", null);
            } else if ((apiResultEvent.getAction().equals("userData"))) {
                postLoginPending = false;
            } else if ((apiResultEvent.getAction().equals("postLogin"))) {
                postLoginPending = false;
            } else if ((apiResultEvent.getAction().equals("gestisciSostePrecedenti"))) {
                onDeviceActivated();
            } else if ((apiResultEvent.getAction().equals("attivaDevice"))) {
                postLoginPending = false;
            } else if (apiResultEvent.getAction().equals("disattivaDevice")) {
                refreshParkingData();
            } else if (apiResultEvent.getAction().equals("acceptanceRequests")) {
                logout();
            } else if (apiResultEvent.getAction().equals("checkStoricoSosteDevice")) {
                requestDeviceActivation();
            } else if (apiResultEvent.getAction().equals("getTarghe")) {
                Log.d(TAG, "Error while downloading targhe");
                postLoginPending = false;
                Broadcaster.INSTANCE.send(" Notification_ErrorDownloadingUserLicensePlateNumbers", null);
            }
        }

    }

    /**
     * Opens the active-parkings section with parking_id in its arguments; the parking alert's Show
     * button uses it.
     */
    public void openParkingById(int parking_id) {

        int sectionId = getSectionIndex("activeparkings");

        Bundle bundle = new Bundle();
        bundle.putInt("parking_id", parking_id);

        openSection(sectionId, bundle);

    }

    /**
     * End of acceptance handling. After a fresh login this device's earlier parkings are checked
     * first; otherwise, as for the check in onResume, the device is activated directly.
     */
    protected void onAcceptanceRequestsDone() {
        Log.d(TAG, "Done with acceptance requests");
        acceptanceInProgress = false;
        if (loginJustPerformed) {
            loginJustPerformed = false;
            checkParkingHistory();
        } else {
            requestDeviceActivation();
        }
    }

    public void showTimerViews() {
        if (currentTimeInfo != null) {
            currentTimeInfo.setVisibility(View.VISIBLE);
        }
        if (currentTimeLabel != null) {
            currentTimeLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The header update is posted first, because by now a token or user exists and the header
     * leaves the anonymous state.
     */
    protected void fetchAcceptanceRequests() {
        new Handler(Looper.getMainLooper()).post(() -> updateUserHeader());
        apiViewModel.request("acceptanceRequests", AcceptanceRequests.class, ResponseType.JSON,
                null, HTTPMethod.GET, "appyservices", false, null, null);
    }

    /**
     * Opens LoginActivity and removes XAO-TOKEN from the cache, leaving the stored LOGIN_TOKEN
     * preference in place. returnedFromLogin makes the resume after the login screen skip the
     * automatic postLogin check.
     */
    protected void showLoginActivity() {
        returnedFromLogin = true;
        ParkingUtils.instance.getCache().remove("XAO-TOKEN");
        Intent loginActivity = new Intent();
        loginActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        loginActivity.setClassName("it.norrezo.android.parkappy", "it.norrezo.android.parkappy.LoginActivity");
        startActivity(loginActivity);
    }

    /**
     * Requests this device's active parkings; the getSosteAttive result merges them into local
     * storage.
     */
    public void fetchActiveParkings() {
        String androidId = ParkingUtils.instance.getAndroidId(this);
        HashMap<String, String> params = new HashMap<>();
        params.put("tipo", "attive");
        params.put("device_id", androidId);
        apiViewModel.request("getSosteAttive", GetParkingHistory.class, ResponseType.JSON, params,
                HTTPMethod.POST, "parkappy", false, "getStoricoSoste", null);
    }

    /**
     * Waits for the content frame's first layout pass, removes the listener so it fires only once,
     * then opens the login screen 500 ms later.
     */
    protected void showLoginAfterLayout() {
        FrameLayout frame = ((FrameLayout) findViewById(R.id.content_frame));
        frame.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    private void openLogin() {
                        showLoginActivity();
                    }

                    @Override
                    public void onGlobalLayout() {
                        frame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        new Handler(Looper.getMainLooper()).postDelayed(() -> openLogin(), 500);
                    }
                });
    }

    /**
     * Sections live in the session under SD_Sections; this returns null until something stores
     * them there.
     */
    public ArrayList<Section> getSections() {
        return (ArrayList<Section>) SessionData.INSTANCE.get("SD_Sections");
    }

    /**
     * Shows the terms dialog for the URL; the answer comes back through onResult.
     */
    public void showTermsDialog(String url) {

        terms_dialog = new TermsAndConditionsFragment();
        Bundle returnData = new Bundle();
        returnData.putString("url", url);
        terms_dialog.setArguments(returnData);
        terms_dialog.setResultListener(this);
        terms_dialog.show(getSupportFragmentManager(), "TermsAndConditionsDialogFragment");
    }

    /**
     * Only "activeparkings" has a badge: the number of stored parkings not marked paid, so three
     * stored parkings with one paid show 2. Any other id returns null, which hides the badge.
     */
    public Integer getBadgeCount(String sectionIdentifier) {
        if (sectionIdentifier.equals("activeparkings")) {
            int count = 0;
            for (Parking parking : ParkingUtils.instance.readParkings(this)) {
                if (!parking.paid) {
                    count += 1;
                }
            }
            return Integer.valueOf(count);
        }
        return null;
    }

    /**
     * Config is requested with the device id, which is also cached as XAO-DEVICE-ID.
     */
    protected void fetchConfig() {
        String androidId = ParkingUtils.instance.getAndroidId(this);
        ParkingUtils.instance.getCache().put("XAO-DEVICE-ID", androidId);

        HashMap<String, String> params = new HashMap<>();
        params.put("device_id", androidId);
        apiViewModel.request("getConfig", GetConfig.class, ResponseType.JSON, params, HTTPMethod.POST,
                "parkappy", false, null, null);
    }

    /**
     * Flips a folder row's collapsed flag and rotates its arrow. The row view is found by turning
     * the item position into a child index: add the header count and subtract the first visible
     * position, because ListView keeps children only for visible rows. Example: item 2 with one
     * header and first visible position 1 gives child 2, so the row must be on screen. The new
     * arrow image and the list refresh wait for the end of the animation.
     */
    protected void toggleFolder(int position) {
        final ImageView folder_icon = (ImageView) ((RelativeLayout) drawerList.getChildAt(position
                + drawerList.getHeaderViewsCount() - drawerList.getFirstVisiblePosition())).findViewById(R.id.ico_folder);
        Animation rot;
        if (drawerItemsStorage.getItems().get(position).collapsed == 0) {
            Log.d(TAG, "CLOSE MENU!");
            drawerItemsStorage.getItems().get(position).collapsed = 1;
            rot = AnimationUtils.loadAnimation(appContext, R.anim.rotate_up);
            rot.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    folder_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_folder));
                    drawerAdapter.notifyDataSetChanged();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            Log.d(TAG, "OPEN MENU!");
            drawerItemsStorage.getItems().get(position).collapsed = 0;
            rot = AnimationUtils.loadAnimation(appContext, R.anim.rotate_down);
            rot.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    folder_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_folder_down));
                    drawerAdapter.notifyDataSetChanged();

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        folder_icon.startAnimation(rot);
    }

    /**
     * Closes the terms dialog and broadcasts the answer as the string "true" or "false" under
     * "response".
     */
    @Override
    public void onResult(boolean r) {
        terms_dialog.getDialog().cancel();
        Log.d(TAG, "USER RESPONSE IS = " + (r ? "YES" : "NO"));
        HashMap dataDict = new HashMap();
        dataDict.put("response", r ? "true" : "false");
        Broadcaster.INSTANCE.send("Notification_TermsAndConditionsAccepted", dataDict);

    }

    /**
     * Scans every section and keeps the last index whose id matches, or null when none does;
     * callers that pass the result to openSection need the section to exist.
     */
    protected Integer getSectionIndex(String sectionId) {
        ArrayList<Section> _sections = getSections();

        Integer _index = null;
        for (int i = 0; i < _sections.size(); i++) {
            if (_sections.get(i).getId().equals(sectionId)) {
                _index = i;
            }
        }
        return _index;
    }

    /**
     * Puts a web fragment into webview_frame, a different container from the content frame, with
     * an empty item bundle and the back-stack tag webview_details.
     */
    public void openWebViewDetails(String link) {
        Fragment fragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        Bundle bundle_not = new Bundle();
        bundle.putBundle("item", bundle_not);
        bundle.putString("url", link);
        bundle.putString("date", "");
        fragment.setArguments(bundle);
        Log.d(TAG, "OPEN WEBVIEW : " + link);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.webview_frame, fragment, "webview_details")
                .addToBackStack("webview_details")
                .commit();
    }

    /**
     * Uploads the Firebase token only after the config is loaded and while pushTokenUpdated is
     * false. Callers clear the flag to force a new upload after activation, user data or
     * deactivation.
     */
    protected void sendPushTokenIfNeeded() {
        Log.i(TAG, "STARTING UPDATE PUSH TOKEN");
        if (!pushTokenUpdated && configLoaded) {
            Log.i(TAG, "ENTERING UPDATE PUSH TOKEN");
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(instIdResult -> updatePushToken(instIdResult));
        }
    }

    /**
     * Request codes 20 and 30 ask for fine location and for external-storage write access; other
     * codes are ignored. onRequestPermissionsResult passes every code to the listeners and handles
     * code 20 itself.
     */
    @Override
    public void onPermissionRequested(int requestCode) {
        switch (requestCode) {

            case 20:
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        20);

                break;
            case 30:
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        30);

                break;

        }
    }

    /**
     * Creates the position fragment on first use, registers it as the application's app state and
     * places it in its container; later calls return the same instance.
     */
    public PositionFragment getPositionFragment() {
        if (positionFragment == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            positionFragment = PositionFragment.newInstance(new Bundle());
            BootstrapApplication.getInstance().setAppState(positionFragment);

            fragmentTransaction.replace(R.id.position_fragment_container, positionFragment);
            fragmentTransaction.commit();
        }
        return positionFragment;
    }

    @Override
    public void addPermissionListener(PermissionCallback callbackClass) {
        if (!permissionListeners.contains(callbackClass)) {
            permissionListeners.add(callbackClass);
        }
    }

    /**
     * Its ok result stores the user and continues with the push token and the license plates.
     */
    protected void fetchUserData() {
        Log.d(TAG, "GETTING USER DATA");
        if (apiViewModel != null) {
            apiViewModel.request("userData", GetUserData.class, ResponseType.JSON, null,
                    HTTPMethod.GET, "appyservices", false, null, null);
        }
    }

    /**
     * Plates are requested only while a user is logged in, and listeners are told first that the
     * download has started.
     */
    public void fetchLicensePlates() {
        if ((User) SessionData.INSTANCE.get("SD_LoggedUser") != null) {
            Log.d(TAG, "HEADERS set");
            Broadcaster.INSTANCE.send("Notification_UserLicensePlateNumbersStartedDownloading", null);
            Log.i(TAG, "GET USER LICENSE PLATE NUMBERS");
            apiViewModel.request("getTarghe", TargheUtente.class, ResponseType.JSON, null,
                    HTTPMethod.GET, "parkappy", false, null, null);
        }
    }

    /**
     * Opens section index 0 of getSections().
     */
    public void openFirstSection() {
        selectDrawerItem(0);
    }

    public void hideTimerViews() {
        if (currentTimeInfo != null) {
            currentTimeInfo.setVisibility(View.GONE);
        }
        if (currentTimeLabel != null) {
            currentTimeLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the adapter before the toggle. The built-in drawer indicator is turned off and
     * replaced by the home icon, whose click toggles the drawer. The open and close callbacks keep
     * drawerOpen current, refresh the options menu and start or stop the header pulse.
     */
    protected void setupDrawerToggle() {
        setupDrawerAdapter();
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close) {

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            @Override
            public void onDrawerClosed(View view) {
                drawerOpen = false;
                Log.d(TAG, "User has closed the menu on his own");
                MainActivity.this.supportInvalidateOptionsMenu();       // creates call to
                // onPrepareOptionsMenu()
                if (headerAnimator != null) {
                    headerAnimator.cancel();
                }
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            @Override
            public void onDrawerOpened(View drawerView) {
                drawerOpen = true;
                Log.d(TAG, "User has opened the menu on his own");
                MainActivity.this.supportInvalidateOptionsMenu();        // creates call to
                // onPrepareOptionsMenu()
                if (headerAnimator != null) {
                    headerAnimator.start();
                }
            }
        };

        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setHomeAsUpIndicator(R.drawable.home);
        drawerToggle.setToolbarNavigationClickListener(v -> toggleDrawer(v));

        // Set the drawer toggle as the DrawerListener
        drawerLayout.addDrawerListener(drawerToggle);
    }

    /**
     * Builds the drawer items only when the storage fragment exists and holds nothing yet. When
     * sections are not in the session it calls ParkingUtils.init() and leaves the items unset; a
     * later getConfig result rebuilds them through syncDrawerSelection.
     */
    public void initDrawerItems() {
        if ((drawerItemsStorage != null) && (drawerItemsStorage.getItems() == null)) {
            Log.i(TAG, "initDrawerItems..");
            ArrayList<DrawerItem> drawerItems;
            ArrayList<Section> sections = getSections();
            if (sections == null) {
                ParkingUtils.instance.init();
            }
            if (sections != null) {
                Log.i(TAG, "root sections count = " + sections.size());
                drawerItems = buildDrawerItems(sections, null);
                drawerItemsStorage.setItems(drawerItems);
            }
        } else {
            Log.i(TAG, "Drawer Items already called");
        }
    }

    /**
     * Every back-stack change resets ZoneListFragment's static confirmed flag.
     */
    @Override
    public void onBackStackChanged() {
        Log.i(TAG, "onBackStackChanged");
        if (ZoneListFragment.confirmed) {
            ZoneListFragment.confirmed = false;
        }

    }

    /**
     * The drawer toggle has to see configuration changes to keep its indicator in step.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        drawerToggle.onConfigurationChanged(config);
    }

    /**
     * Sets up caches, drawer, toolbar, clock and listeners, then starts the startup chain with a
     * getTimestamp request. The result launcher is registered here because
     * registerForActivityResult must be called before the activity reaches the STARTED state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ParkingUtils u;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        if (apiViewModel == null) {
            // ViewModelProvider hands back the same ApiViewModel when the activity is recreated.
            apiViewModel = new ViewModelProvider(this).get(ApiViewModel.class);
        }
        apiViewModel.getResults().observeForever(apiResultObserver);

        String androidId = ParkingUtils.instance.getAndroidId(this);
        ParkingUtils.instance.getCache().put("XAO-DEVICE-ID", androidId);

        ParkingUtils.instance.getCache().put("XAO-DEVICE-ID", androidId);

        windowTitle = getTitle();
        String userToken = PrefsHelper.INSTANCE.read(this,
                "user_data", "LOGIN_TOKEN", null);
        // Login tokens saved by earlier sessions are copied into the ParkingUtils cache; a
        // Facebook token is stored together with the app id.
        if ((userToken != null) && (userToken.length() > 0)) {
            ParkingUtils.instance.getCache().put("XAO-TOKEN", userToken);
        }
        String facebookToken = PrefsHelper.INSTANCE.read(this,
                "user_data", "FB_LOGIN_TOKEN", null);
        if ((facebookToken != null) && (facebookToken.length() > 0)) {
            ParkingUtils.instance.getCache().put("XAO-FB-TOKEN", facebookToken);
            ParkingUtils.instance.getCache().put("XAO-FB-APPID", getResources().getString(R.string.facebook_app_id));
        }

        currentAccessToken = AccessToken.getCurrentAccessToken();

        boolean isLoggedIn = (currentAccessToken != null) && (!currentAccessToken.isExpired());

        // A token tracker is created only when a valid Facebook session exists; it writes each new
        // token to both the cache and the preferences.
        if (isLoggedIn) {
            callbackManager = CallbackManager.Factory.create();
            accessTokenTracker = new AccessTokenTracker() {

                @Override
                protected void onCurrentAccessTokenChanged(AccessToken oldToken, AccessToken currentToken) {
                    if ((currentToken != null)) {
                        ParkingUtils.instance.getCache().put("XAO-FB-TOKEN", currentToken.getToken());
                        PrefsHelper.INSTANCE.write(MainActivity.this,
                                "user_data", "FB_LOGIN_TOKEN", currentToken.getToken());
                    }
                }
            };
        }
        sectionIndexes = new HashMap<>();

        FragmentManager fragmentManager = getSupportFragmentManager();


        /**
         * Retained fragment that keeps the items of the sidebar menu
         */
        drawerItemsStorage = (DrawerStorageFragment) fragmentManager.findFragmentByTag("drawerItemsStorage");

        // After a recreation the retained fragment is found by its tag and still holds the old
        // drawer items; a new one is added only on a first start.
        if (drawerItemsStorage == null) {
            Log.i(TAG, "Items Storage is NULL");
            drawerItemsStorage = new DrawerStorageFragment();
            fragmentManager.beginTransaction().add(drawerItemsStorage, "drawerItemsStorage").commit();
        }

        initDrawerItems();

        /**
         * CHECK START INTENT
         */
        Intent startIntent = getIntent();
        Bundle startIntentExtras = startIntent.getExtras();
        if (startIntentExtras != null) {
            Log.d(TAG, "Intent Extras are NOT NULL");
            // Only intents with extras are handled here. One without extras is picked up by
            // onResume through handleStartIntent.
            handleStartIntent(getIntent());
            if (startIntentAction != null) {
                Log.i(TAG, "mStartIntentAction is NOT NULL");
            } else {
                Log.i(TAG, "mStartIntentAction is NULL");
            }
            // showLoginActivity=true in the extras defers the login screen to onResume, after the
            // layout is done.
            if (startIntentExtras.containsKey("showLoginActivity") &&
                    startIntentExtras.getBoolean("showLoginActivity")) {
                showLoginOnResume = true;
            }
        } else {
            Log.d(TAG, "Intent Extras are NULL");
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.left_drawer);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(ResourcesCompat.getDrawable(getResources(),
                R.drawable.home, null));
        toolbar.setLogo(ResourcesCompat.getDrawable(getResources(),
                R.drawable.header, null));
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        // setupDrawerToggle needs drawerLayout, drawerList and toolbar, which are looked up just
        // above.
        setupDrawerToggle();

        currentTimeLabel = findViewById(R.id.currentTimeInfoLabel);
        currentTimeInfo = findViewById(R.id.currentTimeInfo);
        showTimerViews();

        positionFragment = getPositionFragment();

        // The clock thread is started once per activity, and onDestroy stops it.
        clockThread.start();

        Log.d(TAG, "savedInstanceState IS NULL");
        // Makes the first onResume open a section. Active parkings come first when stored parkings
        // exist and no credit card parameters are stored; otherwise firstFragmentIndex keeps its
        // value, 0 or the index set by the start intent.
        startedWithParkingIntent = true;
        // 1- Look for active parkings
        u = ParkingUtils.instance;
        Log.d(TAG, "-- LOOK FOR ACTIVE PARKINGS");
        if ((u.getCreditCardParams(this) == null) && (u.readParkings(this).size() > 0)) {
            Log.d(TAG, "-- ACTIVE PARKINGS FOUND");
            firstFragmentIndex = getSectionIndex("activeparkings");
        } else {
            Log.d(TAG, "-- ACTIVE PARKINGS NOT FOUND OR PAYMENT PENDING");
        }

        activityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onChangeDeviceResult);

        // Each of these notifications is routed to onReceiveBroadcast; onDestroy removes them all
        // with one call.
        Broadcaster.INSTANCE.addObserver("Notification_Login", this);
        Broadcaster.INSTANCE.addObserver("Notification_Logout", this);
        Broadcaster.INSTANCE.addObserver("Notification_DoneWithAcceptanceRequests", this);
        Broadcaster.INSTANCE.addObserver("Notification_AcceptanceRequestsRefused", this);
        Broadcaster.INSTANCE.addObserver("it.norrezo.android.parkappy.intent.action.PARKING_STARTED", this);
        Broadcaster.INSTANCE.addObserver("it.norrezo.android.parkappy.intent.action.WIDGET_PARKING_STOPPED", this);
        Broadcaster.INSTANCE.addObserver("Notification_TimerChanged", this);
        Broadcaster.INSTANCE.addObserver("Notification_ShowPush", this);
        Broadcaster.INSTANCE.addObserver("Notification_PerformPostLogin", this);
        Broadcaster.INSTANCE.addObserver("Notification_DisplayParkingMessage", this);

        if (checkPlayServices()) {
            Log.d(TAG, "Play services OK");
        } else {
            Log.d(TAG, "Play services NOK");
        }

        Log.d(TAG, "Start loading active parkings");
        // Starts the startup chain: timestamp, then config, then active parkings and the push
        // token.
        apiViewModel.request("getTimestamp", GetTimestamp.class, ResponseType.JSON, null,
                HTTPMethod.GET, "parkappy", false, null, null);
    }

    /**
     * Undoes onCreate's registrations: the clock loop, the Facebook tracker, the forever observer
     * on API results and every broadcaster subscription.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "On Destroy");
        clockThread.stopRunning();
        if (accessTokenTracker != null) {
            accessTokenTracker.stopTracking();
        }
        apiViewModel.getResults().removeObserver(apiResultObserver);

        Broadcaster.INSTANCE.removeObserver(this);
    }

    /**
     * A data string containing creditcard-payment-failed is announced as a failed card payment.
     * Any other new intent is handled like a launch intent, including push fields and
     * SHOW_PARKING.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if ((intent.getDataString() != null) && (intent.getDataString().contains("creditcard-payment-failed"))) {
            Broadcaster.INSTANCE.send("Notification_CreditCardPaymentFailed", null);
        } else {
            if (intent.getAction() != null) {
                Log.d(TAG, "ON NEW INTENT.. action is = " + intent.getAction());
            } else {
                Log.d(TAG, "ON NEW INTENT.. action is NULL");
            }
            handleStartIntent(intent);
        }
    }

    /**
     * The drawer toggle gets the item first; no other item id is handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * setTestMode(false) here pairs with setTestMode(true) in onResume, so the mode is on only
     * while the activity is resumed; the header pulse also stops.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "On Pause");
        ParkingUtils.instance.setTestMode(false);
        if (headerAnimator != null) {
            headerAnimator.cancel();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    /**
     * While the drawer is open every item except settings is hidden; the local drawerOpen is read
     * from the layout and hides the field of the same name.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // if the drawer is not showing. Enable all menu items.
        boolean drawerOpen = drawerLayout.isDrawerOpen(drawerList);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == (R.id.action_settings)) {
                continue;
            }
            item.setVisible(drawerOpen ? false : true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches broadcaster notifications. A login marks a fresh login and starts postLogin, and
     * a logout clears the session. Acceptance outcomes continue or end the login chain, and a
     * started parking opens the active-parkings section. Parking messages and pushes show alerts,
     * and timer ticks refresh the clock on the UI thread.
     */
    @Override
    public void onReceiveBroadcast(@NonNull String broadcastId, @Nullable HashMap<String, Object> data) {
        if (broadcastId.equals("Notification_Login")) {
            Log.i(TAG, "RECEIVED LOGIN NOTIFICATION");
            loginJustPerformed = true;
            activationPending = true;
            performPostLogin();
        } else if (broadcastId.equals("Notification_Logout")) {
            Log.i(TAG, "RECEIVED LOGOUT NOTIFICATION");
            logout();
        } else if (broadcastId.equals("Notification_DoneWithAcceptanceRequests")) {
            onAcceptanceRequestsDone();
        } else if (broadcastId.equals("Notification_AcceptanceRequestsRefused")) {
            onAcceptanceRefused();
        } else if (broadcastId.equals("it.norrezo.android.parkappy.intent.action.PARKING_STARTED")) {
            int parking_frag_idx = getSectionIndex("activeparkings");
            selectDrawerItem(parking_frag_idx);
        } else if (broadcastId.equals("it.norrezo.android.parkappy.intent.action.WIDGET_PARKING_STOPPED")) {

            Log.d(TAG, "Drawer list notifyDataSetChanged");
            drawerAdapter.notifyDataSetChanged();
        } else if (broadcastId.equals("Notification_DisplayParkingMessage")) {
            if (!stateSaved) {
                String alertParkingMessage = (String) data.get("message");
                // parking_id arrives as a string and is parsed; type "0" picks the first title and
                // any other value the "ended" title. data must carry message, parking_id and type.
                Integer alertParkingId = Integer.valueOf((String) data.get("parking_id"));
                String title = ((String) data.get("type")).equals("0") ?
                        getResources().getString(R.string.notification_alert_title) :
                        getResources().getString(R.string.notification_alert_title_ended);
                showAlertDialog(title, alertParkingMessage, true,
                        getResources().getString(R.string.alert_dialog_cancel), null,
                        getResources().getString(R.string.alert_dialog_show_parking),
                        () -> openParkingFromAlert(alertParkingId), null, null);
            }
        } else if (broadcastId.equals("Notification_ShowPush")) {
            if (data != null) {

                // Unlike handleStartIntent, this overwrites the fields, so the newest push
                // replaces any pending one before it is shown.
                pushTitle = (String) data.get("title");
                pushBody = (String) data.get("body");
                pushInvoiceId = (String) data.get("invoice_id");
                pushUrl = (String) data.get("url");

                Log.d(TAG, "Push title is " + pushTitle);
                showPendingPushNotification();
            }
        } else if (broadcastId.equals("Notification_PerformPostLogin")) {
            performPostLogin();
        } else if (broadcastId.equals("Notification_TimerChanged")) {
            runOnUiThread(() -> refreshTimerLabel());
        }
    }

    /**
     * Every registered listener receives each result first. Code 20 is then handled here: when
     * granted, location updates start on the existing position fragment, or the fragment is
     * created. LOCATION_REQUESTED is written for code 20 whether it was granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        PositionFragment positionFragment;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("PERMISSIONS", "onRequestPermissionsResult");
        if (permissionListeners != null) {
            for (PermissionCallback l : permissionListeners) {
                l.onPermissionResult(requestCode, permissions, grantResults);
            }
        }
        if (requestCode != 20) {
            return;
        }
        Log.d("PERMISSIONS", "onRequestPermissionsResult - ACCESS_FINE_LOCATION");
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            positionFragment = BootstrapApplication.getInstance().getAppState();
            if (positionFragment != null) {
                Log.d("PERMISSIONS", "onRequestPermissionsResult - ACCESS_FINE_LOCATION GRANTED and positionfragment exixts, so startLocationRequest");
                positionFragment.startLocationRequest();
            } else {
                Log.d("PERMISSIONS", "onRequestPermissionsResult - ACCESS_FINE_LOCATION GRANTED and positionfragment NOT exixts, so initPositionFragment");
                getPositionFragment();
            }


            Log.d("PERMISSIONS", "onRequestPermissionsResult - ACCESS_FINE_LOCATION IS GRANTED");

        } else {
            // Permission denied
            Log.d("PERMISSIONS", "onRequestPermissionsResult - ACCESS_FINE_LOCATION IS NOT GRANTED");
        }
        PrefsHelper.INSTANCE.write(this, "user_data", "LOCATION_REQUESTED", true);
    }

    /**
     * Clears stateSaved first, so the fragment work and alerts below are allowed. It then handles
     * the launch intent unless it came from history or was already consumed, opens the first
     * section once, decides about postLogin and shows any pending push.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.i(TAG, "On Resume");

        stateSaved = false;

        if (drawerList != null) {
            drawerAdapter.notifyDataSetChanged();
        }

        Intent i = getIntent();
        // A launch from the recents list delivers the original intent again, so its push or
        // SHOW_PARKING extras are not processed a second time.
        boolean activityStartedFromHistory = i != null && (i.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;

        if (activityStartedFromHistory || intentConsumed) {
            Log.i(TAG, ":: Activity  STARTED FROM HISTORY or INTENT  CONSUMED");
        } else {
            Log.i(TAG, ":: Activity NOT STARTED FROM HISTORY and INTENT NOT CONSUMED");
            handleStartIntent(getIntent());
        }

        if (startedWithParkingIntent) { // Select the first fragment on the first resume
            if (firstFragmentIndex == null) {
                Log.d(TAG, "mFirstFragment IS NULL so set as 0");
                firstFragmentIndex = 0;
            }
            Log.d(TAG, "selectDrawerItem = " + firstFragmentIndex);
            Log.d(TAG, "Set first fragment");
            // startIntentExtras become the section's arguments, for example parking_id from a
            // SHOW_PARKING intent; the exact-alarm prompt follows 1 s later.
            openSection(firstFragmentIndex, startIntentExtras);
            startedWithParkingIntent = false;
            new Handler(Looper.getMainLooper()).postDelayed(() -> checkExactAlarmPermission(), 1000);
        }

        ParkingUtils.instance.setTestMode(true);

        checkPlayServices();

        // After a return from the login screen the check is skipped once. Otherwise a stored token
        // without a session user starts postLogin as a non-fresh login: a permitted device change
        // then logs out, and acceptance leads straight to activation.
        if (showLoginOnResume) {
            showLoginOnResume = false;
            showLoginAfterLayout();
        } else if (returnedFromLogin) {
            returnedFromLogin = false;
        } else {
            String userToken = PrefsHelper.INSTANCE.read(this,
                    "user_data", "LOGIN_TOKEN", null);
            User loggedUser = (User) SessionData.INSTANCE.get("SD_LoggedUser");
            if (userToken != null && loggedUser == null) {
                loginJustPerformed = false;
                activationPending = false;
                performPostLogin();
            }
        }

        if (drawerOpen && headerAnimator != null) {
            headerAnimator.start();
        }

        showPendingPushNotification();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Set before the super call; stateSaved explains which steps this blocks.
        stateSaved = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Holds the flag run() tests; stopRunning sets running to true, and the loop runs only while
     * it is false.
     */
    class ClockThread extends Thread {
        boolean running = false;

        public void stopRunning() {
            this.running = true;
        }
    }

    /**
     * One drawer row: section id, image name or URL, color string, resolved title, parent row, and
     * folder and collapsed as 0/1 flags.
     */
    public class DrawerItem {
        public String id;
        public String image;
        public String color;
        public String title;
        public DrawerItem parent;
        public int collapsed = 0;
        public int folder = 0;
    }

    /**
     * Headless fragment holding the drawer items, added by onCreate under the tag
     * drawerItemsStorage and found by that tag after recreation. The adapter array holds the same
     * DrawerItem objects, so toggleFolder changing collapsed here changes what the adapter draws.
     */
    public static class DrawerStorageFragment extends Fragment {

        private ArrayList<DrawerItem> items;

        /**
         * Retained so that the drawer items survive configuration changes
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        public ArrayList<DrawerItem> getItems() {
            return (items);
        }

        public void setItems(ArrayList<DrawerItem> items) {
            this.items = items;
        }
    }

    private class ItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Log.d(TAG, "Drawer Item Selected = " + v.getId());
            // getView stores the row's adapter position as its view id; the row's item id is
            // then mapped to its section index.
            selectDrawerItem(getSectionIndex(drawerAdapter.getItem(v.getId()).id));
        }
    }

    /**
     * Draws each drawer row through a ViewHolder kept in the row's tag. Positions are adapter
     * positions, without the list header.
     */
    public class DrawerAdapter extends ArrayAdapter<DrawerItem> {

        protected int layoutResId;
        protected View.OnClickListener clickListener;
        private LayoutInflater inflater;

        public DrawerAdapter(Context context, int layoutResId, DrawerItem[] items,
                             View.OnClickListener clickListener) {
            super(context, layoutResId, items);
            this.layoutResId = layoutResId;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.clickListener = clickListener;
        }

        /**
         * Reuses a row only when it carries a ViewHolder tag and inflates a new one otherwise. It
         * then sets the folder arrow by collapsed state, indents child rows, colors the selected
         * row, hides the children of a collapsed parent, and draws the icon, color block and
         * badge.
         */
        @Override
        public View getView(final int flat_position, View convertView, ViewGroup parent) {
            final ViewHolder localViewHolder;
            final DrawerItem item = getItem(flat_position);
            RelativeLayout itemLayout = null;
            int selected_drawable_id;
            int selected_color_id;

            if (convertView == null || convertView.getTag() == null) {
                itemLayout = (RelativeLayout) inflater.inflate(
                        layoutResId, null);
                localViewHolder = new ViewHolder();
                localViewHolder.icon = (ImageView) itemLayout
                        .findViewById(R.id.icon);
                localViewHolder.label = (TextView) itemLayout
                        .findViewById(R.id.text_item);
                localViewHolder.folderIcon = (ImageView) itemLayout
                        .findViewById(R.id.ico_folder);

                localViewHolder.badge = (TextView) itemLayout
                        .findViewById(R.id.badge);

                // Attach ViewHolder to the View
                itemLayout.setTag(localViewHolder);

                convertView = itemLayout;
            } else {
                localViewHolder = (ViewHolder) convertView.getTag();
            }

            // The click listener reads this id back to find the row's item, so
            // every row must carry its adapter position as its view id. Recycled rows are
            // re-stamped here on every bind.
            convertView.setId(flat_position);

            if (clickListener != null)
                convertView.setOnClickListener(clickListener);

            if (item.folder == 1) {
                localViewHolder.folderIcon.setVisibility(View.VISIBLE);
                // clearAnimation stops any rotation left from toggleFolder before the arrow image
                // is set from the current collapsed state.
                localViewHolder.folderIcon.clearAnimation();
                if (item.collapsed == 0) {
                    localViewHolder.folderIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_folder_down));
                } else {
                    localViewHolder.folderIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_folder));
                }
            } else {
                localViewHolder.folderIcon.setVisibility(View.GONE);
            }

            if (item.parent != null) {
                // add left padding
                int pxPaddingLeft = 20;
                // The value 20 is scaled by the screen density and rounded: density 2.0 gives 20 ×
                // 2 + 0.5 = 40.5, truncated to 40 pixels.
                int dpPaddingLeft = (int) (pxPaddingLeft * MainActivity.this.getResources()
                        .getDisplayMetrics().density + 0.5f);

                localViewHolder.label.setPadding(dpPaddingLeft,
                        localViewHolder.label.getPaddingTop(),
                        localViewHolder.label.getPaddingRight(),
                        localViewHolder.label.getPaddingBottom());
            } else {
                // set original padding
                int pxPaddingLeft = 10;
                // Top-level rows use 10, scaled the same way: density 3.0 gives 30.5, truncated to
                // 30 pixels.
                int dpPaddingLeft = (int) (pxPaddingLeft * MainActivity.this.getResources()
                        .getDisplayMetrics().density + 0.5f);
                localViewHolder.label.setPadding(dpPaddingLeft,
                        localViewHolder.label.getPaddingTop(),
                        localViewHolder.label.getPaddingRight(),
                        localViewHolder.label.getPaddingBottom());
            }

            // Set the name with the ViewHolder
            localViewHolder.label.setText(item.title);

            // Row 0 is always marked selected as a view state, separately from the highlight
            // below.
            if (flat_position == 0) {
                convertView.setSelected(true);
            }

            // The highlight compares the adapter position with selectedDrawerIndex; folders that
            // are not selected get their own background.
            if (flat_position == (MainActivity.this.selectedDrawerIndex)) {
                selected_color_id = R.color.drawer_selected_item_text_color;
                selected_drawable_id = R.drawable.drawer_item_activated_bg;
            } else {
                if (item.folder == 1) {
                    selected_drawable_id = R.drawable.drawer_item_folder_bg;
                    selected_color_id = R.color.drawer_item_text_color;
                } else {
                    selected_drawable_id = R.drawable.drawer_item_bg;
                    selected_color_id = R.color.drawer_item_text_color;
                }
            }

            localViewHolder.label.setTextColor(MainActivity.this
                    .getResources().getColor(selected_color_id));

            // open or close menu
            if (item.parent != null) {
                // Children of a collapsed parent hide all their views and lose their background,
                // leaving an empty row. Otherwise every view except the folder arrow is shown, and
                // the arrow keeps the visibility set above.
                if (item.parent.collapsed == 1) {
                    // close menu
                    for (int k = 0; k < ((ViewGroup) convertView)
                            .getChildCount(); ++k) {
                        View view = ((ViewGroup) convertView).getChildAt(k);
                        view.setVisibility(View.GONE);
                    }
                    convertView.setBackgroundResource(0);
                } else {
                    // open menu
                    for (int k = 0; k < ((ViewGroup) convertView)
                            .getChildCount(); ++k) {
                        View view = ((ViewGroup) convertView).getChildAt(k);
                        if (view.getId() != R.id.ico_folder)
                            view.setVisibility(View.VISIBLE);
                    }
                    convertView.setBackgroundResource(selected_drawable_id);
                }
            } else {
                // open menu
                for (int k = 0; k < ((ViewGroup) convertView).getChildCount(); ++k) {
                    View view = ((ViewGroup) convertView).getChildAt(k);
                    if (view.getId() != R.id.ico_folder)
                        view.setVisibility(View.VISIBLE);
                }
                convertView.setBackgroundResource(selected_drawable_id);
            }

            String itemImage = item.image;
            // With neither an image nor a color, the whole icon container is hidden.
            if ((itemImage == null) && (item.color == null)) {
                RelativeLayout graphicType = (RelativeLayout) localViewHolder.icon
                        .getParent();
                graphicType.setVisibility(View.GONE);
            } else {
                // write icon
                if (itemImage != null) {
                    // An image starting with "http" is only logged here. For the selected row
                    // "_hover" is inserted before the last dot, so a name ending "/menu.png"
                    // becomes "/menu_hover.png".
                    if (itemImage.indexOf("http") == 0) {
                        if (flat_position == MainActivity.this.selectedDrawerIndex) {
                            int lastApex = itemImage.lastIndexOf(".");
                            if (lastApex != -1) {
                                itemImage = itemImage.substring(0, lastApex)
                                        + "_hover"
                                        + itemImage.substring(lastApex);
                            }
                        }
                        Log.d(TAG, "Section image = " + itemImage);
                    } else {
                        // Any other image is a drawable resource name, with "_hover" appended for
                        // the selected row. getIdentifier returns 0 when no such drawable exists,
                        // and the icon is then left unchanged.
                        String menu_view_xib_url = itemImage;

                        if (flat_position == MainActivity.this.selectedDrawerIndex) {
                            menu_view_xib_url = menu_view_xib_url + "_hover";
                        }

                        Resources resources = getResources();
                        final int menu_drawable_id = getResources()
                                .getIdentifier(menu_view_xib_url, "drawable",
                                        getPackageName());

                        if (menu_drawable_id != 0) {
                            Drawable menuIcon = resources.getDrawable(menu_drawable_id);
                            localViewHolder.icon.setImageDrawable(menuIcon);
                        }
                    }
                } else {
                    Log.d(TAG, "Section image IS NULL");
                    localViewHolder.icon.setVisibility(View.GONE);
                }

                if (item.color != null) {
                    RelativeLayout graphicType = (RelativeLayout) localViewHolder.icon
                            .getParent();
                    // color must be a string that Color.parseColor accepts, such as "#RRGGBB"; it
                    // becomes the background of the icon container.
                    graphicType.setBackgroundColor(Color.parseColor(item.color));
                }

                localViewHolder.badge
                        .setTextColor(MainActivity.this.getResources().getColor(
                                selected_color_id));

                // The badge is set only inside this branch, so a row with neither image nor color
                // keeps whatever badge its view last showed. getBadgeCount reads the stored
                // parkings and is called twice per bind.
                if (MainActivity.this.getBadgeCount(item.id) != null) {
                    localViewHolder.badge.setText(String.valueOf(MainActivity.this.getBadgeCount(item.id)));
                    localViewHolder.badge.setVisibility(View.VISIBLE);
                } else {
                    localViewHolder.badge.setText("");
                    localViewHolder.badge.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView label;
            ImageView folderIcon;
            TextView badge;

        }

    }

}
