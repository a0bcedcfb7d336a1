/*
 * Callback for SessionData, told which key was updated, or which key failed and with what error.
 */
package it.norrezo.android.appengine.library.common

interface SessionDataKeyObserver {

    fun onSessionDataUpdated(key: String)

    fun onSessionDataUpdateFailed(key: String, error: Any)

}
