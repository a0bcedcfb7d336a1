/*
 * Replaces a URLSpan in a spannable with a ClickableSpan that covers the same range and keeps the
 * same flags. On click it opens the link with an ACTION_VIEW intent, started from either an
 * Activity or a Fragment. Only http and https URLs are opened, in any letter case; other schemes
 * and a null span do nothing on click.
 */
package it.norrezo.android.appengine.library.common

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View

import androidx.fragment.app.Fragment

fun makeLinkClickable(strBuilder: SpannableStringBuilder, span: URLSpan?, activity: Activity) {
    val start = strBuilder.getSpanStart(span)
    val end = strBuilder.getSpanEnd(span)
    val flags = strBuilder.getSpanFlags(span)
    val clickable: ClickableSpan = object : ClickableSpan() {
        override fun onClick(view: View) {
            if(span != null) {
                if(!span.url.startsWith("http://", true) && !span.url.startsWith("https://", true)) return
                val myIntent = Intent(Intent.ACTION_VIEW)
                myIntent.data = Uri.parse(span.url)
                activity.startActivity(myIntent)
            }
        }
    }
    // Start, end and flags are read before removeSpan, because a span that has been removed
    // reports -1 for its start and end.
    strBuilder.setSpan(clickable, start, end, flags)
    strBuilder.removeSpan(span)
}

fun makeLinkClickable(strBuilder: SpannableStringBuilder, span: URLSpan?, fragment: Fragment) {
    val start = strBuilder.getSpanStart(span)
    val end = strBuilder.getSpanEnd(span)
    val flags = strBuilder.getSpanFlags(span)
    val clickable: ClickableSpan = object : ClickableSpan() {
        override fun onClick(view: View) {
            if(span != null) {
                if(!span.url.startsWith("http://", true) && !span.url.startsWith("https://", true)) return
                val myIntent = Intent(Intent.ACTION_VIEW)
                myIntent.data = Uri.parse(span.url)
                fragment.startActivity(myIntent)
            }
        }
    }
    // The new span takes over the old span's exact range and flags before the original URLSpan is
    // dropped.
    strBuilder.setSpan(clickable, start, end, flags)
    strBuilder.removeSpan(span)
}
