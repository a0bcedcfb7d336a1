/*
 * Shows ConsentsSettingsFragment under a toolbar that holds save, save-and-close and cancel text
 * buttons, and exposes public methods to enable, disable or reveal those buttons. A "review" extra
 * changes the fragment's arguments and suppresses the header logo.
 */
package it.norrezo.android.parkappy;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class ConsentsSettingsActivity extends ParkAppBaseActivity {

    protected Toolbar toolbar;

    public TextView cancelButton;
    public TextView saveAndCloseButton;

    public TextView saveButton;

    /**
     * A disabled save button is also greyed so its state is visible; enableSave restores white
     * text.
     */
    public void disableSave() {
        saveButton.setEnabled(false);
        saveButton.setTextColor(Color.LTGRAY);
    }

    public void enableSave() {
        saveButton.setEnabled(true);
        saveButton.setTextColor(Color.WHITE);
    }

    public void showCancelButton() {
        cancelButton.setVisibility(View.VISIBLE);
    }

    public void showSaveAndCloseButton() {
        saveAndCloseButton.setVisibility(View.VISIBLE);
    }

    /**************************************************************
     * Activity lifecycle
     **************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_consents_settings);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);

        setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        this.getSupportActionBar().setHomeButtonEnabled(false);

        // The button fields are only set here, so the show and enable methods work only after
        // onCreate.
        saveButton = (TextView) toolbar.findViewById(R.id.save_activity);
        saveAndCloseButton = (TextView)toolbar.findViewById(R.id.save_and_close_activity);
        cancelButton = (TextView) toolbar.findViewById(R.id.cancel_login);

        Fragment fragment;

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Absolute insets are in pixels: 60 at the start, none at the end.
        toolbar.setContentInsetsAbsolute(60, 0);

        fragment = new ConsentsSettingsFragment();

        Bundle extras = getIntent().getExtras();
        // Any non-null review extra passes "1" to the fragment. The header logo is shown only
        // outside review mode.
        if (extras != null && extras.get("review") != null) {
            Bundle bundle = new Bundle();
            bundle.putString("review", "1");
            fragment.setArguments(bundle);
        } else {
            toolbar.setLogo(getResources().getDrawable(R.drawable.header));
        }

        // insert that fragment by replacing any existing fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Replace removes any fragment already in content_frame before adding this one.
        transaction.replace(R.id.content_frame, fragment);
        transaction.show(fragment);
        transaction.commit();
    }

    public void showSaveButton() {
        saveButton.setVisibility(View.VISIBLE);
    }
}
