/*
 * Base activity that gives subclasses a logEvent shortcut to Firebase Analytics.
 */
package it.norrezo.android.parkappy

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import it.norrezo.android.appengine.library.common.BaseActivity

open class ParkAppBaseActivity: BaseActivity() {

  private lateinit var firebaseAnalytics: FirebaseAnalytics

  /**
   * Usable only after onCreate has run; earlier calls hit the uninitialized lateinit field and
   * throw.
   */
  fun logEvent(event: String, params: Bundle?) {
    firebaseAnalytics.logEvent(event, params)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    firebaseAnalytics = FirebaseAnalytics.getInstance(this)
  }
}
