package it.norrezo.android.appengine.library.apiclient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Reports a SOAP reply to APIClient as its raw XML text, under the action it was started with.
 */
class RetrofitSOAPCallbackHandler(private val action: String, private val parameters: Map<String, Any>?, private val dataClass: Class<*>) : Callback<String> {
    override fun onFailure(call: Call<String>, t: Throwable) {
        APIClient.onRequestFailed(action, parameters, HttpRequestError(t.message ?: "Could not connect to server"))
    }

    override fun onResponse(call: Call<String>, response: Response<String>) {
        if (response.code() in 200..299) {
            APIClient.onRequestSucceed(action, parameters, response.body())
        } else {
            APIClient.onRequestFailed(action, parameters, HttpRequestError(response.message()))
        }
    }
}
