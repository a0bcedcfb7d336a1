/*
 * How a response body is handled: kept as a STRING or parsed as JSON.
 */
package it.norrezo.android.appengine.library.apiclient

enum class ResponseType {
    STRING, JSON
}
