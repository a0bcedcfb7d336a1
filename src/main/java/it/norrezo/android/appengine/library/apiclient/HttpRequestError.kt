/*
 * Error for a failed request that carries a mutable, human-readable message.
 */
package it.norrezo.android.appengine.library.apiclient

class HttpRequestError(var message: String)
