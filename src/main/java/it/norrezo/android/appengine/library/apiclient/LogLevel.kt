/*
 * Logging detail levels, ordered NONE, BASIC, HEADERS, BODY.
 */
package it.norrezo.android.appengine.library.apiclient

enum class LogLevel {
    NONE, BASIC, HEADERS, BODY
}
