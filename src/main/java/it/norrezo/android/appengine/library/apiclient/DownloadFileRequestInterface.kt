/*
 * Retrofit endpoint that fetches a raw response body from a full URL given with each call.
 */
package it.norrezo.android.appengine.library.apiclient

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

interface DownloadFileRequestInterface {
    @GET("")
    fun downloadFileWithDynamicUrlAsync(@Url fileUrl: String): Call<ResponseBody>
}
