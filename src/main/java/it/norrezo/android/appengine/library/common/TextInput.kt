/*
 * Adds an EditText helper that reports the text after each change, and a String helper that
 * rewrites a time-zone offset.
 */
package it.norrezo.android.appengine.library.common

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    this.addTextChangedListener(object: TextWatcher {
        override fun afterTextChanged (editable: Editable?) { afterTextChanged.invoke(editable.toString()) }
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged    (s: CharSequence, start: Int, before: Int, count: Int) {}
    })
}
/**
 * Replaces every literal +02:00 with +00:00 without shifting the clock time, and leaves other
 * offsets unchanged.
 */
fun String.fixTimeZone(): String = this.replace("+02:00", "+00:00")
