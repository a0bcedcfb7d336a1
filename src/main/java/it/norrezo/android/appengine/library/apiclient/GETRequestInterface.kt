/*
 * Retrofit GET to a URL given with each call, returning the body as a String.
 */
package it.norrezo.android.appengine.library.apiclient

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

interface GETRequestInterface {
    @GET("")
    fun get(@Url url: String): Call<String>
}
