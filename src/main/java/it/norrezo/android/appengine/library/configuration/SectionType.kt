/*
 * Lists the section kinds by their text value. forText returns the entry whose value matches the
 * text exactly, including case, or null when none does.
 */
package it.norrezo.android.appengine.library.configuration

import androidx.annotation.Keep

@Keep
enum class SectionType(val value: String) {
    WEBVIEW("webview"),
    LINK("link"),
    FOLDER("folder"),
    CUSTOM_SECTION("custom_section"),
    ACTION("action"),
    SHARE("share"),
    CREDITS("credits");

    companion object {
        fun forText(text: String): SectionType? {
            return SectionType.values().firstOrNull { type -> type.value == text }
        }
    }
}
