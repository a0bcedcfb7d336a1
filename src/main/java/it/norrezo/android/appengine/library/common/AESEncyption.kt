package it.norrezo.android.appengine.library.common

/**
 * Encryption of the configuration file. The app ships its configuration in clear, and no key is
 * held here: both directions answer null, which the callers treat as a failure.
 */
object AESEncyption {
    fun decrypt(strToDecrypt: String): String? = null

    fun encrypt(stringToEncrypt: String): String? = null
}
