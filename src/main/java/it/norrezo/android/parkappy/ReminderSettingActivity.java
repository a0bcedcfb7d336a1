/*
 * Shows the reminder settings screen: a toolbar with the header drawable as its logo, above a
 * ReminderSettingFragment placed in the content frame.
 */
package it.norrezo.android.parkappy;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class ReminderSettingActivity extends ParkAppBaseActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder_settings);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);

        // setSupportActionBar just installed the toolbar, so the action bar exists here; title, up
        // arrow and home button are all turned off.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        Drawable drawable = getResources().getDrawable(R.drawable.header);
        toolbar.setLogo(drawable);
        // Sets a left inset of 60 and a right inset of 0. These are raw pixels, not dp, so the
        // logo's offset changes with screen density.
        toolbar.setContentInsetsAbsolute(60,0);

        ReminderSettingFragment reminderSettingFragment = new ReminderSettingFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, reminderSettingFragment);
        fragmentTransaction.show(reminderSettingFragment);
        fragmentTransaction.commit();
    }
}
