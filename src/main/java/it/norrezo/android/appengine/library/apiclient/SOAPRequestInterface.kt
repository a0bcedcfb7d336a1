package it.norrezo.android.appengine.library.apiclient

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body

interface SOAPRequestInterface {
    fun postData(@Body body: RequestBody): Call<String>
}
