/*
 * Bridges OkHttp's cookie handling to the Android WebView CookieManager, so HTTP requests and
 * WebViews share one cookie store.
 */
package it.norrezo.android.appengine.library.apiclient

import android.webkit.CookieManager

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class CustomCookieJar(private val cookieManager: CookieManager) : CookieJar {
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val cookieString = cookieManager.getCookie(url.toString())

        val cookies = cookieString?.let {
            // getCookie returns header form such as "a=1; b=2"; each piece is parsed against the
            // URL, unparseable pieces are dropped and a null result yields an empty list.
            val cookiesArray = cookieString.split("; ")

            val cookiesList = ArrayList<Cookie>()
            for (cookie in cookiesArray) {
                Cookie.parse(url, cookie)?.let {
                    cookiesList.add(it)
                }
            }

            cookiesList
        } ?: emptyList()

        return cookies
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        for (cookie in cookies) {
            // toString gives Set-Cookie form, so attributes such as expiry and path are stored
            // too.
            cookieManager.setCookie(url.toString(), cookie.toString())
        }
    }
}
