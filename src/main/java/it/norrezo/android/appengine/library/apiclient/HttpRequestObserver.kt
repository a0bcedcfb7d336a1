/*
 * Callback pair that reports a request's outcome along with its action name and parameters.
 */
package it.norrezo.android.appengine.library.apiclient

interface HttpRequestObserver {
    fun onRequestSucceeded(action: String, parameters: Map<String, Any>?, result: Any?)
    fun onRequestFailed(action: String, parameters: Map<String, Any>?, error: HttpRequestError)
}
