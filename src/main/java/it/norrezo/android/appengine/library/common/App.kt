/*
 * Application that exposes its application context through a companion property, which is set in
 * onCreate and is null until then.
 */
package it.norrezo.android.appengine.library.common

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context

class App : Application() {
    companion object {
        @SuppressLint("StaticFieldLeak")
        var appContext: Context? = null
            private set
    }

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
    }
}
