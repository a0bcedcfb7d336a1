/*
 * Shows a toolbar without a title or home button and hosts a single ChangeDeviceFragment in
 * content_frame. When the launching intent has extras, the "change_device_dict" and
 * "change_device_view" strings are copied into the fragment's arguments before it is committed.
 */
package it.norrezo.android.parkappy;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

public class ChangeDeviceActivity extends ParkAppBaseActivity {

    protected Toolbar toolbar;
    ChangeDeviceFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_changedevice);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(this.toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar has just installed the
        // toolbar.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);




        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        toolbar = findViewById(R.id.toolbar);

        fragment = new ChangeDeviceFragment();

        Bundle extras = getIntent().getExtras();


        // Without extras, the fragment gets no arguments bundle at all. With extras but neither
        // key, it gets an empty bundle.
        if (extras != null) {

            Bundle args = new Bundle();

            if (extras.containsKey("change_device_dict")) {
                Log.d("ChangeDeviceActivity", "changeDeviceDict Found");
                args.putString("change_device_dict", extras.getString("change_device_dict"));
            }


            if (extras.containsKey("change_device_view")) {
                Log.d("ChangeDeviceActivity", "changeDeviceView Found");
                args.putString("change_device_view", extras.getString("change_device_view"));
            }

            fragment.setArguments(args);
        }



        // replace removes any fragment already in content_frame, including one the FragmentManager
        // restored after a configuration change, so only the new fragment remains.
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.content_frame, fragment);
        trans.show(fragment);
        trans.commit();

    }
}
