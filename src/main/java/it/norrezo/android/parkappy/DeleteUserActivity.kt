/*
 * Shows the account-deletion screen. It turns the toolbar into an action bar without title or home
 * button, sets the header logo, and places a DeleteUserFragment in the content frame.
 */
package it.norrezo.android.parkappy

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat

class DeleteUserActivity : ParkAppBaseActivity() {

    private val tag = "DeleteUserActivity"

    private var toolbar:Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_user)

        toolbar = findViewById(R.id.toolbar) as Toolbar
        toolbar!!.visibility = View.VISIBLE
        // Must run before the supportActionBar calls, which use !! and would throw if no action
        // bar were set.
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        supportActionBar!!.setHomeButtonEnabled(false)
        toolbar = findViewById(R.id.toolbar) as Toolbar?

        toolbar!!.logo = ResourcesCompat.getDrawable(resources, R.drawable.header, null)
        // The inset values are pixels, not density-independent units.
        toolbar!!.setContentInsetsAbsolute(60, 0)

        val fragment = DeleteUserFragment()
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // replace removes any fragment already in content_frame, and commit applies the change
        // asynchronously.
        fragmentTransaction.replace(R.id.content_frame, fragment)
        fragmentTransaction.show(fragment)
        fragmentTransaction.commit()
    }
}
