package it.norrezo.android.appengine.library.apiclient

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds every entry of customHeaders to each request; a null map adds nothing.
 */
class CustomHeadersInterceptor(private val customHeaders: HashMap<String, String>?) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        customHeaders?.forEach { (name, value) -> builder.header(name, value) }
        return chain.proceed(builder.build())
    }
}
