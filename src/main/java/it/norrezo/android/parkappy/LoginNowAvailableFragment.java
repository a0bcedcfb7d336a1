/*
 * Supplies the content of the login-now-available screen: two feature texts rendered from HTML and
 * a login button that asks the host to return to MainActivity with login requested. While resumed,
 * it registers itself as the host's back button listener, so back either pops the fragment back
 * stack or goes to the main screen. The casts require the host to be a LoginNowAvailableActivity.
 */
package it.norrezo.android.parkappy;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.norrezo.android.appengine.library.common.BackButtonPressedListener;
import it.norrezo.android.appengine.library.common.BaseActivity;

public class LoginNowAvailableFragment extends Fragment implements BackButtonPressedListener {

    protected static String TAG = "LoginNowAvailableFragment";
    protected CustomViewPager viewPager;
    protected LayoutInflater layoutInflater;
    protected boolean attached = false;

    public LoginNowAvailableFragment() {
        Log.d(TAG,"LoginNowAvailableFragment Constructor");
    }


    @Override
    public void backButtonPressed() {

        Log.d(TAG, "BACK BUTTON PRESSED!!");
        // With nothing on the back stack there is no earlier fragment to reveal, so back leaves
        // for MainActivity through openMain; otherwise only the top entry is popped.
        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
            ((LoginNowAvailableActivity)getActivity()).openMain();
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.attached = true;

        Log.i(TAG,"onAttach");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i(TAG,"onCreateView!");
        // Lets this fragment take part in the host's options menu callbacks.
        setHasOptionsMenu(true);

        this.layoutInflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        final View rootView = inflater.inflate(R.layout.fragment_login_now_available, container, false);

        this.viewPager = (CustomViewPager) rootView.findViewById(R.id.root_container);


        TextView first = (TextView) rootView.findViewById(R.id.first_feature_textview);
        TextView second = (TextView) rootView.findViewById(R.id.second_feature_textview);

        // Html.fromHtml renders markup held in the string resources as styled text instead of
        // showing the tags as written.
        first.setText(Html.fromHtml(getResources().getString(R.string.first_feature_lna)));
        second.setText(Html.fromHtml(getResources().getString(R.string.second_feature_lna)));

        Button loginButton = (Button) rootView.findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LoginNowAvailableActivity)getActivity()).openMainWithLogin();
            }
        });

        return rootView;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Clearing the listener on pause and setting it again on resume keeps the host pointing
        // only at the fragment in the foreground, so back presses never reach a paused fragment.
        // The instanceof test also rejects a null activity.
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setBackButtonListener(null);
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setBackButtonListener(this);
        }
        Log.i(TAG, "onResume");
    }
}
