/*
 * Hosts the login screen. onCreate places a LoginFragment in the content frame, and onNewIntent
 * lets a deep link reopen that fragment's login page on the running activity. The open methods
 * only record analytics events and start no screen.
 */
package it.norrezo.android.parkappy;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class LoginActivity extends ParkAppBaseActivity {

    LoginFragment loginFragment;

    public void closeActivity() {
        finish();
    }

    public void openLogin() {
        // Only passes the event name "login", with no parameters, to the inherited logEvent.
        logEvent("login", null);
    }

    public void openSignUp() {
        logEvent("sign_up", null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Create a new Fragment to be placed in the activity layout
        loginFragment = new LoginFragment();
        // Add the fragment to the 'content_frame' container
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace drops any fragment already in content_frame, such as one restored from saved
        // state, so loginFragment always refers to the fragment that is shown.
        fragmentTransaction.replace(R.id.content_frame, loginFragment);
        fragmentTransaction.show(loginFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getAction() != null) {
            Log.d("LoginActivity", "ON NEW INTENT.. action is = " + intent.getAction());
        } else {
            Log.d("LoginActivity", "ON NEW INTENT.. action is NULL");
        }
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            Log.i("LoginActivity", "checkStartIntent - START INTENT ACTION IS ACTION_VIEW");
            Uri url = intent.getData();
            String urlString = url.toString();
            Log.i("LoginActivity", "checkStartIntent - START INTENT ACTION VIEW url = " + urlString);
            urlString= urlString.replace("parkappy://", "");

            if (urlString.equals("login")) {
                loginFragment.showLoginPage();
            }
        }
    }
}
