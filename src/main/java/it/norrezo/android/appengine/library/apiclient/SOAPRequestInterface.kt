/*
 * Retrofit POST of a prebuilt request body to the base URL itself, returning the reply as a
 * String.
 */
package it.norrezo.android.appengine.library.apiclient

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface SOAPRequestInterface {
    @POST(".")
    fun postData(@Body body: RequestBody): Call<String>
}
