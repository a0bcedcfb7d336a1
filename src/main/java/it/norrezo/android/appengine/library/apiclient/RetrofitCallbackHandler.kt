/*
 * Retrofit callback that turns a String response into a success or failure report to APIClient,
 * tagged with the action and parameters it was built with. Network errors and codes outside
 * 200..299 become an HttpRequestError carrying a message. For 2xx responses the body passes
 * through as is, or Moshi parses it into the parser class when JSON is requested and both a parser
 * and a body exist.
 */
package it.norrezo.android.appengine.library.apiclient

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RetrofitCallbackHandler(private val action: String, private val parameters: Map<String, Any>?, private val responseType: ResponseType, private val parser: Class<*>? = null) : Callback<String> {
    override fun onFailure(call: Call<String>, t: Throwable) {
        // If the throwable has no message, a generic connection error is reported instead.
        var e = t.message?.let { HttpRequestError(it) }
        if(e == null) {
            e = HttpRequestError("Could not connect to server")
        }
        APIClient.onRequestFailed(action, parameters, e)
    }

    override fun onResponse(call: Call<String>, response: Response<String>) {
        if(response.code() in 200..299) {
            val result: Any? = if(parser != null && responseType == ResponseType.JSON && response.body() != null) {
                try {
                    val adapter: JsonAdapter<Any> = Moshi.Builder().build().adapter<Any>(parser)
                    response.body()?.let { adapter.fromJson(it) }
                } catch (e: Exception) {
                    // On a parse failure the handler reports the failure and returns at once, so
                    // no success report follows it.
                    APIClient.onRequestFailed(action, parameters, HttpRequestError("Could not parse response"))
                    return
                }
            } else {
                response.body()
            }
            APIClient.onRequestSucceed(action, parameters, result)
        } else {
            APIClient.onRequestFailed(action, parameters, HttpRequestError(response.message()))
        }
    }
}
