/*
 * Hosts VerifiedByWebViewFragment in content_frame and copies the launch intent's url extra into
 * the fragment's arguments.
 */
package it.norrezo.android.parkappy;

import android.os.BaseBundle;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class VerifiedByActivity extends it.norrezo.android.parkappy.ParkAppBaseActivity {

	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verified_by);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(false);
		}
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		Fragment fragment = new VerifiedByWebViewFragment();
		BaseBundle extras = getIntent().getExtras();
		// Without extras the fragment gets no arguments and keeps its empty url; with extras an
		// empty "item" bundle is always added, and "url" only when present.
		if (extras != null) {
			Bundle b = new Bundle();
			b.putBundle("item", new Bundle());
			if (extras.containsKey("url")) {
				Log.i("VerifiedByActivity", "URL Found");
				b.putString("url", extras.getString("url"));
			}
			fragment.setArguments(b);
		}

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_frame, fragment);
		transaction.show(fragment);
		transaction.commit();

	}
}
