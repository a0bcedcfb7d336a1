/*
 * Shows a WebViewFragment full-screen below a toolbar that displays only a logo, with no title or
 * up button. The "url" extra of the launching intent, if any, is passed on to the fragment as its
 * argument.
 */
package it.norrezo.android.parkappy;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import it.norrezo.android.appengine.library.common.BaseActivity;

/**
 * Activity that shows a WebViewFragment
 */
public class WebViewActivity extends BaseActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setLogo(getResources().getDrawable(R.drawable.header));
        toolbar.setContentInsetsAbsolute(60, 0);

        // The fragment gets arguments only when the intent carries extras; otherwise it is added
        // with none set.
        Fragment fragment = new WebViewFragment();
        Bundle b = getIntent().getExtras();
        if (b != null) {
            Bundle bb = new Bundle();
            // An empty "item" bundle gives the fragment a non-null itemBundle with no "link", so
            // its share action stays hidden.
            bb.putBundle("item", new Bundle());
            if (b.containsKey("url")) {
                Log.i("WebViewActivity", "URL Found");
                bb.putString("url", b.getString("url"));
            }

            fragment.setArguments(bb);
        }
        // replace removes whatever fragment already sits in content_frame before adding this one.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        ft.show(fragment);
        ft.commit();

    }
}
