/*
 * Keeps a process-wide, in-memory key-value store with per-key observers. set stores the value and
 * then notifies the key's observers, unless notify is false. notifyError stores nothing and only
 * passes the error to them. Nothing is persisted.
 */
package it.norrezo.android.appengine.library.common

import android.util.Log

object SessionData {

    private var data = HashMap<String, Any>()
    private var observers = HashMap<String, ArrayList<SessionDataKeyObserver>>()

    fun addObserver(key: String, observer: SessionDataKeyObserver) {
        // Adding the same observer twice registers it twice, so it is called twice for each
        // update.
        val observers_list = observers[key] ?: ArrayList()
        observers_list.add(observer)
        observers.put(key, observers_list)
    }

    fun get(key: String): Any? {
        return data[key]
    }

    fun notifyError(key: String, error: Any) {
        observers[key]?.let { observers_list ->
            observers_list.forEach {
                it.onSessionDataUpdateFailed(key, error)
            }
        }
    }

    /**
     * Removing a value notifies no observers and keeps the key's observers registered.
     */
    fun remove(key: String) {
        data.remove(key)
    }

    fun removeAll() {
        // Replaces both maps, so every observer is dropped along with the data.
        data = HashMap<String, Any>()
        observers = HashMap<String, ArrayList<SessionDataKeyObserver>>()
    }

    fun removeObserver(observer: SessionDataKeyObserver) {
        Log.d("SessionData", "removing observer...")
        observers.forEach { (_, observers_list) ->
            observers_list.remove(observer)
        }
    }

    fun removeObserverForKey(key: String, observer: SessionDataKeyObserver) {
        Log.d("SessionData", "removing observer for key $key...")
        observers.get(key)?.remove(observer)
    }

    fun set(key: String, value: Any, notify: Boolean = true) {
        data.put(key, value)
        if (notify) {
            observers[key]?.let { observers_list ->
                observers_list.forEach {
                    it.onSessionDataUpdated(key)
                }
            }
        }
    }
}
