/*
 * Holds a download's outcome: the request parameters, the fetched bytes, or an error.
 */
package it.norrezo.android.appengine.library.apiclient

data class DownloadFileResult(val parameters: Map<String, Any>? = null, val success: ByteArray? = null, val error: Any? = null)
