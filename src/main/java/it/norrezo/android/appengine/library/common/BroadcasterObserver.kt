/*
 * Receiver contract for Broadcaster, which passes the sent key and an optional map.
 */
package it.norrezo.android.appengine.library.common

interface BroadcasterObserver {
    fun onReceiveBroadcast(key: String, request: HashMap<String, Any>?)
}
