/*
 * Loads the app's sections configuration from an asset file and keeps the parsed SectionsModel in
 * model. init must run before model is read, because model is lateinit. The file name depends on
 * the current environment and on whether the encrypted variant is used, and encrypted content is
 * decrypted before Moshi parses it.
 */
package it.norrezo.android.appengine.library.configuration

import android.content.Context

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import it.norrezo.android.appengine.library.common.AESEncyption
import it.norrezo.android.appengine.library.common.App

object SectionManager {
    private var useEncryptedConfig: Boolean = false
    lateinit var model: SectionsModel

    var appContext: Context? = null

    fun init(useEncryptedConfig: Boolean, appContext: Context? = null) {
        this.useEncryptedConfig = useEncryptedConfig
        this.appContext = appContext
        model = loadSections()
    }

    private fun loadSections(): SectionsModel {
        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
        val adapter: JsonAdapter<SectionsModel> = moshi.adapter(SectionsModel::class.java)
        // The asset context comes from ConfigurationManager or App, not from the appContext set in
        // init. When both are null, loading throws the not-found error.
        val cfgCtx: Context? = ConfigurationManager.appContext ?: App.appContext
        val env = ConfigurationManager.environmentManager.currentEnvironment.name.lowercase()
        // An environment named Dev gives configuration.dev.clear.json in clear mode and
        // configuration.dev.json when encrypted.
        val encrypted = if (!useEncryptedConfig) "clear." else ""
        val jsonString = cfgCtx
            ?.assets
            ?.open("configuration.$env.${encrypted}json")
            ?.bufferedReader()
            ?.use { it.readText() }
            ?: throw IllegalArgumentException("Error: Configuration file not found/broken")
        return if (useEncryptedConfig) {
            val decryptedText = AESEncyption.decrypt(jsonString)
                ?: throw IllegalArgumentException("Error: Configuration file could not be decrypted")
            adapter.fromJson(decryptedText)
                ?: throw IllegalArgumentException("Error: Configuration file not found/broken")
        } else {
            adapter.fromJson(jsonString)
                ?: throw IllegalArgumentException("Error: Configuration file not found/broken")
        }
    }
}
