/*
 * Process-wide publish/subscribe registry keyed by string. Observers register under a key, and
 * send calls onReceiveBroadcast on each observer of that key, in registration order, passing an
 * optional map. The registry starts empty in init, and removeAll replaces it. Removing an observer
 * leaves its possibly empty list in place.
 */
package it.norrezo.android.appengine.library.common

import android.util.Log

object Broadcaster {
    private lateinit var observers: HashMap<String, ArrayList<BroadcasterObserver>>
    fun addObserver(key: String, observer: BroadcasterObserver) {
        // Registering the same observer twice makes it receive every send twice.
        val observerGroup = if (observers.containsKey(key)) observers[key] else ArrayList()
        observerGroup!!.add(observer)
        observers[key] = observerGroup
    }

    fun removeAll() {
        observers = HashMap()
    }

    fun removeObserver(observer: BroadcasterObserver?) {
        Log.d("Broadcaster", "removing observer...")
        for ((_, value) in observers) {
            value.remove(observer)
        }
    }

    fun removeObserverForKey(key: String, observer: BroadcasterObserver?) {
        Log.d("Broadcaster", "removing observer for key $key...")
        val observerGroup = if (observers.containsKey(key)) observers[key] else null
        observerGroup?.remove(observer)
    }

    fun send(key: String, map: HashMap<String, Any>? = null) {
        val observerGroup = if (observers.containsKey(key)) observers[key] else null
        observerGroup?.forEach { it.onReceiveBroadcast(key, map) }
    }

    init {
        observers = HashMap()
    }
}
