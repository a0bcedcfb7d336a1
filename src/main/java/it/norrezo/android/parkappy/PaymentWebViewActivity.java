/*
 * Opens a PaymentWebViewFragment in the content frame under a visible toolbar with no title or
 * home button. When the launching intent has extras, the fragment gets arguments holding an empty
 * "item" bundle and, if present, the "url" extra; without extras it gets no arguments at all.
 */
package it.norrezo.android.parkappy;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class PaymentWebViewActivity extends ParkAppBaseActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verified_by);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);

        // The action bar is the toolbar set just above; title, up arrow and home button are turned
        // off so only the toolbar itself shows.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        Bundle b;
        final Fragment currentFragment = new PaymentWebViewFragment();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            b = new Bundle();
            b.putBundle("item", new Bundle());

            if (extras.containsKey("url")) {
                Log.i("PaymentWebActivity", "URL Found");
                // Only the url is copied; no other extra of the launching intent reaches the
                // fragment.
                b.putString("url", extras.getString("url"));
            }

            currentFragment.setArguments(b);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, currentFragment);
        fragmentTransaction.show(currentFragment);
        fragmentTransaction.commit();
    }

}
