/*
 * Startup screen that decides which screen comes first and forwards notification extras. onCreate
 * stores the optional title, body, invoice_id and url extras; each onResume turns test mode on and
 * calls initApp, which removes expired parkings and then, through openStartScreen, starts the
 * tutorial, the login-now screen or MainActivity before finishing. onPause turns test mode off
 * again.
 */
package it.norrezo.android.parkappy;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import it.norrezo.android.appengine.library.common.BaseActivity;
import it.norrezo.android.appengine.library.common.PrefsHelper;

import app.parking.util.ParkingUtils;

public class SplashScreenActivity extends BaseActivity {
    protected static String TAG = "Splashscreen";

    protected LinearLayout spinner;

    private String title = null;
    private String body = null;
    private String url = null;
    private String invoiceId = null;

    protected boolean initialized = false;

    protected void initApp() {
        ParkingUtils.instance.removeExpiredParkings(this);

        initialized = true;
        openStartScreen();
    }

    protected void openStartScreen() {
        Log.i(TAG,"LOAD MAIN SECTION");
        Intent intent;
        boolean tutorialShown;

        intent = new Intent();

        // Routing order: the tutorial until TUTORIAL_SHOWN is true, then a guest (no LOGIN_TOKEN)
        // who has not seen the login-now screen, otherwise MainActivity. Example: a stored token
        // and a seen tutorial lead to MainActivity.
        tutorialShown = PrefsHelper.INSTANCE.read(this, "user_data","TUTORIAL_SHOWN", false);
        if (!tutorialShown) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setClassName("it.norrezo.android.parkappy", "it.norrezo.android.parkappy.TutorialActivity");

        } else {
            boolean isGuest = PrefsHelper.INSTANCE.read(this, "user_data","LOGIN_TOKEN", null) == null;
            boolean loginNowShown = PrefsHelper.INSTANCE.read(this, "user_data","LOGIN_NOW_AVAILABLE_SHOWN", false);
            if (isGuest && !loginNowShown ) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setClassName("it.norrezo.android.parkappy", "it.norrezo.android.parkappy.LoginNowAvailableActivity");
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setClassName("it.norrezo.android.parkappy", "it.norrezo.android.parkappy.MainActivity");
                // The extras are forwarded only on the MainActivity route and are dropped on the
                // other two.
                if (title != null) {
                    intent.putExtra("title", title);
                }
                if (body != null) {
                    intent.putExtra("body", body);
                }
                // When both are present, invoice_id wins and url is not sent.
                if ( invoiceId != null || url != null) {
                    if (invoiceId != null) {
                        intent.putExtra("invoice_id", invoiceId);
                    } else {
                        intent.putExtra("url", url);
                    }
                }
            }
        }
        startActivity(intent);
        // Finishing removes the splash from the back stack, so back from the next screen does not
        // return here.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ParkingUtils.instance.init();

        // Kept in fields because openStartScreen runs later, from onResume.
        title = getIntent().getStringExtra("title");
        body =  getIntent().getStringExtra("body");
        invoiceId =  getIntent().getStringExtra("invoice_id");
        url = getIntent().getStringExtra("url");

        setContentView(R.layout.activity_splashscreen);
        spinner = (LinearLayout)findViewById(R.id.spinner);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG,"On Pause");
        ParkingUtils.instance.setTestMode(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG,"On Resume");
        ParkingUtils.instance.setTestMode(true);
        // The whole routing runs from onResume, after the layout set in onCreate.
        initApp();
    }
}
