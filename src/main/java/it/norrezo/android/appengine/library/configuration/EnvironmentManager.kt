package it.norrezo.android.appengine.library.configuration

/**
 * Class used to manage your app's environments.
 */
class EnvironmentManager(val string: String? = null) {

    // Enum values with your app's environment possible values.
    // You can change or add new values.
    enum class AppEnvironment {
        LOCAL,// used for file: configuration.local.clear | encrypted
        STAGE,// used for file: configuration.stage.clear | encrypted
        PROD //used for file: configuration.prod.clear | encrypted
    }

    /**
     * Shared by all instances; a change affects only managers created afterwards with a null
     * string.
     */
    companion object {
        // by default application environment is set to prod
        var appEnvironmentDefault: AppEnvironment = AppEnvironment.PROD
    }

    // Property used to initialize helper with correct configuration file
    val currentEnvironment: AppEnvironment = if (string != null) {
        // Matching ignores input case, so "stage" and "Stage" both give STAGE; any other name
        // throws.
        val environment = AppEnvironment.values().find { it.name == string.uppercase() }
        environment ?: throw IllegalArgumentException("Error: Environment \"${string.uppercase()}\" not found")
    } else {
        appEnvironmentDefault
    }
}
