package app.parking.util

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import it.norrezo.android.appengine.library.apiclient.APIClient
import it.norrezo.android.appengine.library.apiclient.DownloadFileResult
import it.norrezo.android.appengine.library.apiclient.HTTPMethod
import it.norrezo.android.appengine.library.apiclient.HttpRequestError
import it.norrezo.android.appengine.library.apiclient.HttpRequestObserver
import it.norrezo.android.appengine.library.apiclient.ResponseType
import it.norrezo.android.appengine.library.configuration.ConfigurationManager
import result.ApiResult

/**
 * Turns an action into a request on APIClient, with the address taken from the configuration's
 * api services, and posts each outcome as an ApiResult on results (file downloads on
 * downloadResults). Stays usable after onCleared, since the activity keeps its instance.
 */
class ApiViewModel : ViewModel(), HttpRequestObserver {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val downloadActions = HashSet<String>()
    private val resultsData = MutableLiveData<ApiResult>()
    private val downloadData = MutableLiveData<DownloadFileResult>()

    val results: LiveData<ApiResult> get() = resultsData
    val downloadResults: LiveData<DownloadFileResult> get() = downloadData

    /**
     * The address is baseURL + endpoints[endpoint ?: action] + query (which starts with "?");
     * the outcome is reported under action.
     */
    @JvmOverloads
    fun request(
        action: String,
        dataClass: Class<*>?,
        responseType: ResponseType = ResponseType.JSON,
        params: HashMap<String, String>? = null,
        method: HTTPMethod = HTTPMethod.GET,
        appname: String = "parkappy",
        checkCache: Boolean = false,
        endpoint: String? = null,
        headers: HashMap<String, String>? = null,
        query: String? = null
    ) {
        val api = ConfigurationManager.model.api?.get(appname)
        val path = api?.endpoints?.get(endpoint ?: action)
        if (api == null || path == null) {
            onRequestFailed(action, params, HttpRequestError("No endpoint for $appname/${endpoint ?: action}"))
            return
        }
        val allHeaders = HashMap(ParkingUtils.cache)
        headers?.let { allHeaders.putAll(it) }
        APIClient.addObserver(action, this)
        APIClient.loadURL(api.baseURL + path + (query ?: ""), action, params, method, allHeaders, checkCache, responseType, dataClass)
    }

    fun downloadFile(url: String, action: String, params: Map<String, Any>?) {
        downloadActions.add(action)
        APIClient.addObserver(action, this)
        APIClient.downloadFile(url, action, params, HashMap(ParkingUtils.cache))
    }

    override fun onRequestSucceeded(action: String, parameters: Map<String, Any>?, result: Any?) {
        if (downloadActions.contains(action)) {
            post { downloadData.value = DownloadFileResult(parameters, result as? ByteArray, null) }
        } else {
            post { resultsData.value = ApiResult(action, parameters, result, null) }
        }
    }

    override fun onRequestFailed(action: String, parameters: Map<String, Any>?, error: HttpRequestError) {
        if (downloadActions.contains(action)) {
            post { downloadData.value = DownloadFileResult(parameters, null, error.message) }
        } else {
            post { resultsData.value = ApiResult(action, parameters, null, error.message) }
        }
    }

    // Each value is set on the main thread on its own, so back-to-back results are all delivered.
    private fun post(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}
