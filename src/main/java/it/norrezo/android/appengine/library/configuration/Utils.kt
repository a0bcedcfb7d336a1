/*
 * Provides an MD5 hex digest of a string and lookups of enum constants by name.
 */
package it.norrezo.android.appengine.library.configuration

import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

@Throws(NoSuchAlgorithmException::class)
fun md5(input: String): String {
    val md = MessageDigest.getInstance("MD5")
    val dig = md.digest(input.toByteArray())
    // Signum 1 keeps the number positive, and padStart restores leading zeros that toString drops,
    // so the result is always 32 hex digits.
    return BigInteger(1, dig).toString(16).padStart(32, '0')
}

inline fun <reified T : Enum<T>> enumContains(name: String): Boolean = name in enumValues<T>().map { it.name }

/**
 * Matching is case-sensitive, and an unknown name gives null instead of an exception.
 */
inline fun <reified T : Enum<T>> enumValueOfOrNull(name: String): T? = when(enumContains<T>(name)) {
    true -> T::class.java.enumConstants.first { it.name == name }
    false -> null
}
