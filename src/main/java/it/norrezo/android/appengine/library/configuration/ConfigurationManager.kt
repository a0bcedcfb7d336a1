package it.norrezo.android.appengine.library.configuration

import android.content.Context
import android.util.Log

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import it.norrezo.android.appengine.library.common.AESEncyption
import it.norrezo.android.appengine.library.common.App

import java.io.File
import java.io.IOException

/**
 * Helper singleton object for app configuration.
 */
object ConfigurationManager {

    // application's Context
    var appContext: Context? = null

    // instance of the model, it will be used inside the App.
    lateinit var model: ConfigurationModel

    // instance of EnvironmentManager helper to initialize model
    lateinit var environmentManager: EnvironmentManager

    // set encryption usage for configuration file
    // default value is "false" so you can work with clear file only during development,
    // suggested to it be set to "true" in production
    private var useEncryptedConfig: Boolean = false

    /**
     * Singleton's initialization method.
     * @param useEncryptedConfig indicate whether to use encrypted configuration file or not.
     * @param environment represents a string for AppEnvironment value.
     * Is used to create the right file name inside app assets.
     */
    fun init(useEncryptedConfig: Boolean, environment: String, appContext: Context? = null) {
        // Built first, so an unknown environment name throws before the flag, context or model
        // below is changed.
        environmentManager = EnvironmentManager(string = environment)
        this.useEncryptedConfig = useEncryptedConfig
        this.appContext = appContext
        // Must run last, because loadConfiguration reads the useEncryptedConfig and appContext
        // values set just above.
        model = loadConfiguration(environment = environmentManager.currentEnvironment)

    }

     /**
      * Lets callers check first, since reading model before init has succeeded throws.
      */
     fun isModelInitialized(): Boolean {
        return ::model.isInitialized
    }

    /**
     * Private method used to read configuration assets and generate config model.
     * @param environment represents AppEnvironment value.
     * Is used to create the right file name inside app assets.
     */
    private fun loadConfiguration(environment: EnvironmentManager.AppEnvironment): ConfigurationModel {
        // A null context falls back to App.appContext; if both are null, the asset read below
        // throws IllegalArgumentException.
        val pContext = appContext ?: App.appContext

        // KotlinJsonAdapterFactory lets Moshi build the adapter by reflection on the Kotlin data
        // classes.
        val moshi: Moshi =
            Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
            .build()

        val adapter: JsonAdapter<ConfigurationModel> = moshi.adapter(ConfigurationModel::class.java)

        // Example: STAGE gives configuration.stage.clear.json with encryption off, and
        // configuration.stage.json with it on.
        val fileName = "configuration.${environment.name.lowercase()}.${if (!useEncryptedConfig) "clear." else ""}json"
        val configurationFile = pContext?.assets?.open(fileName)?.bufferedReader()?.use { it.readText() }
            ?: throw IllegalArgumentException("Error: Configuration file not found/broken")
        // Encrypted content is decrypted before parsing; a null decrypt result or a null parse
        // both end in IllegalArgumentException.
        return when (useEncryptedConfig) {
            true -> adapter.fromJson(
                AESEncyption.decrypt(strToDecrypt = configurationFile)
                    ?: throw IllegalArgumentException("Error: Configuration file could not be decrypted")
            ) ?: throw IllegalArgumentException("Error: Configuration file not found/broken")
            else -> adapter.fromJson(configurationFile) ?: throw IllegalArgumentException("Error: Configuration file not found/broken")
        }
    }


    /**
     * Encryption Utility
     * Method for encrypting configuration files to generate your personal encrypted configurations.
     * @param environment represents AppEnvironment value. With it you encrypt the file
     * defined as: configuration.[ambient].clear.json. Once encrypted it is saved as a temp file
     * in the cache folder, with prefix "configuration.prod" and suffix "json". Just copy the file
     * in to assets as configuration.[ambient].json to use in your
     * app after deleting or renaming original file named: configuration.[ambient].clear.json
     */
    @Throws(IOException::class)
    fun encryptConfigurationFile(environment: EnvironmentManager.AppEnvironment) {
        // Always reads the clear file, whatever useEncryptedConfig is set to.
        val pContext = appContext ?: App.appContext

        val moshi: Moshi =
            Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .build()

        val adapter: JsonAdapter<ConfigurationModel> = moshi.adapter(ConfigurationModel::class.java)
        val fileName = "configuration.${environment.name.lowercase()}.clear.json"
        val configurationFile = pContext?.assets?.open(fileName)?.bufferedReader()?.use { it.readText() }
            ?: throw IllegalArgumentException("Error: Configuration file not found/broken")

        val encryptedContent = AESEncyption.encrypt(stringToEncrypt = configurationFile)
        // pContext is non-null here, since a null context already threw at the read above.
        val file = File.createTempFile(
            "configuration.prod",
            "json",
            pContext!!.cacheDir
        )
        file.writeBytes(encryptedContent!!.toByteArray())
        Log.d("ConfigurationManager", "File saved at: ${file.absolutePath}")
    }

}
