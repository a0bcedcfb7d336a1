/*
 * Recursively converts a JSONObject into a map, nested arrays into lists and JSONObject.NULL into
 * null.
 */
package it.norrezo.android.appengine.library.common

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.toMap(): Map<String, *> = keys().asSequence().associateWith {
    var value = get(it)
    if (value is JSONArray) {
        val array = value
        // Array items are keyed by their index in a temporary object, so the same recursion
        // converts them.
        value = JSONObject((0 until array.length()).associate { index -> index.toString() to array.get(index) }).toMap().values.toList()
    } else if (value is JSONObject) {
        value = value.toMap()
    } else if (value == JSONObject.NULL) {
        value = null
    }
    value
}
