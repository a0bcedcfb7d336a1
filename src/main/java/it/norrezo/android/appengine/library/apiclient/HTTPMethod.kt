/*
 * Enumerates the HTTP verbs POST and GET as constants.
 */
package it.norrezo.android.appengine.library.apiclient

enum class HTTPMethod {
    POST, GET
}
