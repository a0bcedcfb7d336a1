/*
 * Hosts CreditCardSettingsFragment in the content frame below a toolbar used as the action bar,
 * which shows a header logo in place of a title, up arrow or home button; the fragment also relies
 * on this activity for its confirmation dialog.
 */
package it.norrezo.android.parkappy;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

/**
 * Credit Card Settings Activity
 */
public class CreditCardSettingsActivity extends ParkAppBaseActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_card_settings);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);

        // Title and home controls are turned off so only the logo shows; setContentInsetsAbsolute
        // takes pixels, so the 60 offset is not scaled by density.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setLogo(getResources().getDrawable(R.drawable.header));
        toolbar.setContentInsetsAbsolute(60, 0);


        CreditCardSettingsFragment fragment = new CreditCardSettingsFragment();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.show(fragment);
        transaction.commit();
    }
}
