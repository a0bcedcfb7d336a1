/*
 * Hosts the tutorial, starting with the welcome section fragment, and offers a menu action to
 * leave it. When the fragment reports the last page, the first menu item is retitled to close;
 * choosing skip_action marks the tutorial as seen and routes the same way as the splash screen: a
 * guest who has not seen the login-now screen goes there, everyone else to MainActivity.
 */
package it.norrezo.android.parkappy;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import it.norrezo.android.appengine.library.common.PrefsHelper;

public class TutorialActivity extends it.norrezo.android.parkappy.ParkAppBaseActivity implements TutorialSectionFragment.PageSelectionListener {
	protected static String TAG = "TutorialActivity";

	protected Toolbar toolbar;
	private Menu optionsMenu;

	@Override
	public void onPageSelected2(int page, int tot) {
		Log.d(TAG,"Page selected = " + page + " tot pages = " + tot);
		// Pages count from zero here: with tot = 5, page 4 is the last. optionsMenu must already
		// be set by onCreateOptionsMenu when this runs.
		if (page == (tot - 1)) {
			// The item at index 0 is retitled, but selecting it still arrives as skip_action if
			// that is its id.
			MenuItem item = optionsMenu.getItem(0);
			item.setTitle(getResources().getString(R.string.close_action));
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		Bundle b = new Bundle();
		b.putString("section_id", TutorialSectionFragment.WELCOME_SECTION);
		TutorialSectionFragment fragment = TutorialSectionFragment.newInstance(b);
		transaction.replace(R.id.content_frame, fragment);
		// The listener is set on the instance, not passed through the arguments Bundle.
		fragment.setPageListener(this);
		transaction.show(fragment);
		transaction.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.tutorial_activity_actions, menu);
		this.optionsMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent;
		int id;

		id = item.getItemId();

		if (id == R.id.skip_action) {
			boolean isGuest;
			boolean loginNowShown;

			Log.i(TAG,"Skip");
			// Written before routing, so the next start of the splash screen skips the tutorial.
			PrefsHelper.INSTANCE.write(this,"user_data","TUTORIAL_SHOWN", true);
			intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			isGuest = PrefsHelper.INSTANCE.read(this, "user_data","LOGIN_TOKEN", null) == null;
			loginNowShown = PrefsHelper.INSTANCE.read(this, "user_data","LOGIN_NOW_AVAILABLE_SHOWN", false);
			if (isGuest && !loginNowShown ) {
				intent.setClassName("it.norrezo.android.parkappy", "it.norrezo.android.parkappy.LoginNowAvailableActivity");
			} else {
				intent.setClassName("it.norrezo.android.parkappy", "it.norrezo.android.parkappy.MainActivity");
			}
			startActivity(intent);
			// Finishing keeps the tutorial out of the back stack of the next screen.
			finish();

			return(true);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
}
