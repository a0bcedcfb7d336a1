/*
 * Describes one API entry: base URL, optional service name and namespace, and endpoint map.
 */
package it.norrezo.android.appengine.library.configuration

data class APIItem(
    var baseURL: String,
    var serviceName: String?,
    var namespace: String?,
    var endpoints: Map<String, String>
)
