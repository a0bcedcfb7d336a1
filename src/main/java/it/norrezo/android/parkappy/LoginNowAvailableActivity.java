/*
 * Shows a "login now available" screen with LoginNowAvailableFragment in its content frame. The
 * close button and the do-not-ask-again link both return to MainActivity; the link first stores a
 * flag in the "user_data" preferences. openMainWithLogin, called from the fragment, returns to
 * MainActivity with an extra asking it to show login.
 */
package it.norrezo.android.parkappy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import it.norrezo.android.appengine.library.common.PrefsHelper;

public class LoginNowAvailableActivity extends ParkAppBaseActivity {

    LoginNowAvailableFragment loginNowFragment;
    protected Toolbar toolbar;

    private void onCloseClick(View view) {
        openMain();
    }

    private void onDoNotAskAgainClick(Context activity, View view) {
        // Save login now available has already shown
        PrefsHelper.INSTANCE.write(activity, "user_data",
                "LOGIN_NOW_AVAILABLE_SHOWN", true);

        openMain();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context activity = this;

        setContentView(R.layout.activity_login_now_available);
        loginNowFragment = new LoginNowAvailableFragment();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ImageView closeButton = (ImageView) findViewById(R.id.close);
        closeButton.setOnClickListener(view -> {
            onCloseClick(view);
        });

        TextView doNotAskAgain = (TextView) findViewById(R.id.do_not_ask_again);
        doNotAskAgain.setOnClickListener(view -> {
            onDoNotAskAgainClick(activity, view);
        });

        Bundle extras = getIntent().getExtras();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, loginNowFragment);
        fragmentTransaction.show(loginNowFragment);
        fragmentTransaction.commit();
    }

    public void openMainWithLogin(){
        Intent mainIntent = new Intent();
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and closes the activities above
        // it, instead of stacking a second copy. The intent then reaches that instance through
        // onNewIntent, and finish removes this screen.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mainIntent.setClassName("it.norrezo.android.parkappy", "it.norrezo.android.parkappy.MainActivity");
        Bundle intentBundle = new Bundle();
        // This boolean extra is the only thing that sets this method apart from openMain.
        intentBundle.putBoolean ("showLoginActivity", true);
        mainIntent.putExtras(intentBundle);
        startActivity(mainIntent);
        finish();
    }

    public void openMain(){
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setClassName("it.norrezo.android.parkappy", "it.norrezo.android.parkappy.MainActivity");

        startActivity(intent);
        finish();
    }
}
