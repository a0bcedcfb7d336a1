/*
 * Callback for a Retrofit file download that turns each outcome into an APIClient call under its
 * action. A 2xx body goes on as bytes, while other codes and transport errors go on as an
 * HttpRequestError.
 */
package it.norrezo.android.appengine.library.apiclient

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Reports a downloaded file's bytes, or the error, to APIClient under the action it was started with.
 */
class RetrofitFileDownloadCallbackHandler(private val action: String, private val parameters: Map<String, Any>?) : Callback<ResponseBody> {
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        APIClient.onRequestFailed(action, parameters, HttpRequestError(t.message ?: "Could not connect to server"))
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        if (response.code() in 200..299) {
            // The whole body is read into one array, and a null body is passed on as a null
            // result.
            APIClient.onRequestSucceed(action, parameters, response.body()?.bytes())
        } else {
            APIClient.onRequestFailed(action, parameters, HttpRequestError(response.message()))
        }
    }
}
