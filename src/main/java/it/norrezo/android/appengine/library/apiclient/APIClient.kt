/*
 * Runs HTTP GET, POST, file-download and SOAP requests, tracking each request by an action name
 * and notifying observers registered for that name when it finishes. Each request gets a freshly
 * built OkHttpClient with the caller's headers, cookies shared with the WebView cookie store,
 * logging, and, for https URLs once initSSL has succeeded, a client-certificate TLS context. That
 * client is wrapped in a Retrofit service rooted at the URL's scheme and host, and the call is
 * enqueued with a callback handler. onRequestSucceed and onRequestFailed end an action: they drop
 * it from the running set, notify its observers and discard idle clients. Because sslContext and
 * logLevel are read only when a client is built, initSSL and addLoggingInterceptor must run before
 * the requests they should affect.
 */
package it.norrezo.android.appengine.library.apiclient

import android.net.Uri
import android.util.Log
import android.webkit.CookieManager

import retrofit2.converter.scalars.ScalarsConverterFactory

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Retrofit

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.security.GeneralSecurityException
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.concurrent.TimeUnit

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import javax.security.auth.x500.X500Principal
import java.security.cert.CertificateException

object APIClient {
    private var TAG = "APIClient"

    /**
     * Names of actions in flight; loadURL and loadSOAPURL refuse an action already listed here,
     * and onRequestSucceed/onRequestFailed remove it, while downloadFile neither checks nor adds.
     */
    private var runningActions: ArrayList<String> = ArrayList()
    /**
     * Observer lists keyed by action name; addObserver keeps each list free of duplicates.
     */
    private var observers: HashMap<String, ArrayList<HttpRequestObserver>> = HashMap()
    /**
     * Every request builds its own client, kept here so cancelAllConnections can reach each
     * dispatcher; entries are pruned whenever a request finishes.
     */
    private var clients: ArrayList<OkHttpClient> = ArrayList()
    /**
     * True only while cancelAllConnections runs; during that window both completion methods return
     * without touching state or observers.
     */
    private var isCancelingAllRequests: Boolean = false
    private var logLevel: LogLevel = LogLevel.NONE

    /**
     * Set by createCertificate; a non-null value makes initHttpClient apply it to https clients.
     */
    var sslContext: SSLContext? = null
    var trustManagerFactory: TrustManagerFactory? = null

    @Throws(
        IOException::class,
        KeyStoreException::class,
        KeyManagementException::class,
        NoSuchAlgorithmException::class
    )
    /**
     * Loads the keystore from the stream, optionally adds a CA certificate, builds trust and key
     * managers from that same store and initialises a TLS context; the context is stored in the
     * public fields and also returned, and every exception propagates to the caller.
     */
    private fun createCertificate(
        trustedCertificateIS: InputStream,
        password: String,
        trustedCAIS: InputStream?,
        keystoreType: String? = null
    ): SSLContext? {
        // Create a KeyStore containing our trusted certificates (client and parent).
        val keyStoreType = keystoreType ?: KeyStore.getDefaultType()
        val keyStore = KeyStore.getInstance(keyStoreType)

        // Get our keystore password
        val passwordArr: CharArray = password.toCharArray()

        // The same password unlocks the store here and its private keys at kmf.init, so both must
        // share it.
        keyStore.load(trustedCertificateIS, passwordArr)

        // Load server CA certificate to keystore
        if (trustedCAIS != null) {
            val cf = CertificateFactory.getInstance("X.509")
            // use closes the CA stream after reading; the keystore stream is not closed here.
            val ca = trustedCAIS.use {
                cf.generateCertificate(it)
            }

            // A certificate already stored under the alias "ca" is replaced.
            keyStore.setCertificateEntry("ca", ca)
        }

        // Create a TrustManager that trusts the CAs in our KeyStore.
        val tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
        trustManagerFactory = TrustManagerFactory.getInstance(tmfAlgorithm)
        trustManagerFactory!!.init(keyStore)

        // Create the KeyManagers from the same KeyStore.
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, passwordArr)

        val keyManagers = kmf.keyManagers

        // Create a TLS context from the key and trust managers.
        sslContext = SSLContext.getInstance("TLS")
        // A null SecureRandom lets the provider pick its default source.
        sslContext!!.init(keyManagers, trustManagerFactory!!.trustManagers, null)

        return sslContext
    }

    /**
     * Splits the RFC 2253 subject on commas not preceded by a backslash and returns the first CN
     * value, or null if none. For example, "CN=api.host,O=Foo\, Bar,C=IT" yields three parts and
     * returns "api.host".
     */
    private fun getFirstCn(cert: X509Certificate): String? {
        val subjectPrincipal = cert.subjectX500Principal.getName(X500Principal.RFC2253)
        val subjectDSs = subjectPrincipal.split(Regex("(?<!\\\\),")).toTypedArray()

        for (subjectDS in subjectDSs) {
            if (subjectDS.startsWith("CN=", ignoreCase = true))
                return subjectDS.substring(3)
        }

        return null
    }

    /**
     * The ampersand is replaced first so the entities added afterwards are not escaped again:
     * "a<b" becomes "a&lt;b", while an input "&lt;" becomes "&amp;lt;".
     */
    private fun escapeXml(value: String): String {
        return value.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
    }

    /**
     * Unlike the other service builders, no converter factory is registered here.
     */
    private fun initFileDownloadService(client: OkHttpClient, baseURL: String): DownloadFileRequestInterface {
        val retrofit = Retrofit.Builder()
            .baseUrl(baseURL)
            .client(client)
            .build()

        return retrofit.create(DownloadFileRequestInterface::class.java)
    }

    /**
     * The scalars converter lets the service exchange plain String bodies and results.
     */
    private fun initGETService(client: OkHttpClient, baseURL: String): GETRequestInterface {
        val retrofit = Retrofit.Builder()
            .baseUrl(baseURL)
            .addConverterFactory(ScalarsConverterFactory.create())
            .client(client)
            .build()

        return retrofit.create(GETRequestInterface::class.java)
    }

    /**
     * A null secure flag is treated the same as false.
     */
    private fun initHttpClient(customHeaders: HashMap<String, String>?, secure: Boolean? = false): OkHttpClient {
        val loggingInterceptor = HttpLoggingInterceptor()

        // The level is copied at build time, so later calls to addLoggingInterceptor do not affect
        // existing clients.
        when (logLevel) {
            LogLevel.NONE -> loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE)
            LogLevel.BASIC -> loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC)
            LogLevel.HEADERS -> loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS)
            LogLevel.BODY -> loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY)
        }

        val customHeadersInterceptor = CustomHeadersInterceptor(customHeaders)

        val cookieManager: CookieManager = CookieManager.getInstance()

        // Cookies are read from and written to the WebView CookieManager; every timeout is 30
        // seconds.
        val okClientBuilder = OkHttpClient()
                .newBuilder()
                .cookieJar(CustomCookieJar(cookieManager))
                .addInterceptor(loggingInterceptor)
                .addInterceptor(customHeadersInterceptor)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(true)

        // The custom socket factory is used only when initSSL has set a context and the request is
        // https; it is paired with the platform's default X509 trust manager.
        return if (sslContext != null && secure != null && secure && systemDefaultTrustManager() != null) {
            okClientBuilder
                    .sslSocketFactory(sslContext!!.socketFactory, systemDefaultTrustManager()!!)
                    .hostnameVerifier { hostname: String, sslSession: SSLSession ->
                        // Accept the host if the platform verifier accepts it, or if it matches the certificate's CN when the certificate has no DNS subject alternative names
                        if (HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession)) {
                            true
                        } else {
                            // Index 0 of the peer chain is the server's own certificate.
                            val x509Certificate = sslSession.peerCertificates[0] as X509Certificate
                            val trimmedHostname = hostname.trim().lowercase(Locale.ENGLISH)
                            // Each subject alternative name is a list whose first element is the
                            // X.509 GeneralName type, where 2 means dNSName. Example: hostname "
                            // API.Host " is trimmed and lowercased to "api.host" and accepted only
                            // if the certificate has no dNSName entries and its CN is also
                            // "api.host".
                            val hasDnsNames = x509Certificate.subjectAlternativeNames?.any { it.size >= 2 && it[0] == 2 } == true
                            val cn = getFirstCn(x509Certificate)?.trim()?.lowercase(Locale.ENGLISH)
                            !hasDnsNames && cn != null && trimmedHostname == cn
                        }
                    }
                    .build()
        }
        else {
            okClientBuilder.build()
        }
    }

    private fun initPOSTService(client: OkHttpClient, baseURL: String): POSTRequestInterface {
        val retrofit = Retrofit.Builder()
            .baseUrl(baseURL)
            .addConverterFactory(ScalarsConverterFactory.create())
            .client(client)
            .build()

        return retrofit.create(POSTRequestInterface::class.java)
    }

    /**
     * Only the five listed exception types are caught and printed; any other exception from
     * createCertificate propagates.
     */
    fun initSSL(inputStream: ByteArrayInputStream, password: String, trustedCAIS: InputStream?, keystoreType: String? = null) {
        try {
            sslContext = createCertificate(inputStream, password, trustedCAIS, keystoreType)
        } catch (e: CertificateException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: KeyStoreException) {
            e.printStackTrace()
        } catch (e: KeyManagementException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
    }

    /**
     * The created proxy is cast to SOAPRequestInterface, so requestInterface must extend it or the
     * cast throws ClassCastException.
     */
    private fun initXMLService(client: OkHttpClient, baseURL: String, requestInterface: Class<*>): SOAPRequestInterface {
        val retrofit = Retrofit.Builder()
            .baseUrl(baseURL)
            .addConverterFactory(ScalarsConverterFactory.create())
            .client(client)
            .build()

        return retrofit.create(requestInterface) as SOAPRequestInterface
    }

    /**
     * Initialising with a null KeyStore selects the platform's default CAs; check throws
     * IllegalStateException unless exactly one X509TrustManager results, and security exceptions
     * become AssertionError, so a value is returned only on success.
     */
    private fun systemDefaultTrustManager(): X509TrustManager? {
        try {
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trustManagerFactory.init(null as KeyStore?)
            val trustManagers = trustManagerFactory.trustManagers
            check(trustManagers.size == 1 && trustManagers[0] is X509TrustManager) { "Unexpected default trust managers:${trustManagers.contentToString()}" }
            return trustManagers[0] as X509TrustManager
        } catch (e: GeneralSecurityException) {
            throw AssertionError()
        }
    }

    fun addLoggingInterceptor(level: LogLevel) {
        logLevel = level
    }

    /**
     * The list for an action is created on its first observer; a duplicate, judged by equals, is
     * skipped.
     */
    fun addObserver(action: String, observer: HttpRequestObserver) {
        val observersArray = observers[action] ?: ArrayList()

        if (!observersArray.contains(observer)) {
            Log.d(TAG, "ADDING OBSERVER $observer TO ACTION $action")
            observersArray.add(observer)
        }
        else {
            Log.d(TAG, "ALREADY CONTAINS OBSERVER $observer FOR ACTION $action")
        }

        observers[action] = observersArray
    }

    /**
     * Observers survive; only calls, running actions and the client list are reset.
     */
    fun cancelAllConnections() {
        isCancelingAllRequests = true

        for (client in clients) {
            client.dispatcher.cancelAll()
        }

        runningActions = ArrayList()
        clients = ArrayList()

        isCancelingAllRequests = false
    }

    fun downloadFile(
            url: String,
            action: String,
            params: Map<String, Any>? = null,
            headers: HashMap<String, String>? = HashMap()
    ) {
        val secureUrl = url.startsWith("https://")
        val client = initHttpClient(headers, secureUrl)

        clients.add(client)

        val uri = Uri.parse(url)
        val retrofitService = initFileDownloadService(client, "${uri.scheme}://${uri.host}")

        val request = retrofitService.downloadFileWithDynamicUrlAsync(url)

        val retrofitCallbackHandler = RetrofitFileDownloadCallbackHandler(action, params)

        // When the service returns null, nothing is enqueued.
        request?.enqueue(retrofitCallbackHandler)
    }

    fun isPerformingAction(action: String): Boolean {
        return runningActions.contains(action)
    }

    /**
     * Posts a SOAP 1.1 envelope whose body element is soapMethod in namespace + "/", with one
     * child element per parameter.
     */
    fun loadSOAPURL(
        baseURL: String,
        action: String,
        soapMethod: String,
        soapInterface: Class<*>,
        dataClass: Class<*>,
        params: Map<String, Any>? = null,
        namespace: String = "http://tempuri.org",
        headers: HashMap<String, String>? = HashMap()
    ) {
        if (runningActions.contains(action)) {
            Log.d(TAG, "Already performing action \"$action\"")
            return
        }

        Log.d(TAG, "PERFORMING ACTION $action")

        runningActions.add(action)

        headers?.put("SOAPAction", "$namespace/$soapMethod")
        headers?.put("Content-Type", "text/xml; charset=utf-8")

        // The headers must be in the map before this call so the client's interceptor sees them.
        val client = initHttpClient(headers, baseURL.startsWith("https://"))

        clients.add(client)

        var xmlBody = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \n" +
                "  xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" \n" +
                "  xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                "  <soap:Body>\n"

        if (params != null) {
            xmlBody += "    <$soapMethod xmlns=\"$namespace/\">\n"

            for (item in params) {
                // Keys are written unescaped and values escaped from toString(): a parameter "id"
                // to 5 becomes <id>5</id>.
                xmlBody += "<${item.key}>${escapeXml(item.value.toString())}</${item.key}>\n"
            }

            xmlBody += "    </$soapMethod>\n"
        } else {
            // Without parameters the method element is self-closing
            xmlBody += "    <$soapMethod xmlns=\"$namespace/\"/>\n"
        }

        xmlBody += "  </soap:Body>\n" +
                "</soap:Envelope>"

        val requestBody: RequestBody = xmlBody.toRequestBody("text/xml".toMediaType())

        val retrofitService: SOAPRequestInterface = initXMLService(client, baseURL, soapInterface)
        // If the service returns null, nothing is enqueued.
        val request: Call<String>? = retrofitService.postData(requestBody)

        val retrofitCallbackHandler = RetrofitSOAPCallbackHandler(action, params, dataClass)

        request?.enqueue(retrofitCallbackHandler)
    }

    fun loadURL(
        url: String,
        action: String,
        params: Map<String, String>? = null,
        method: HTTPMethod = HTTPMethod.GET,
        headers: HashMap<String, String>? = null,
        checkCache: Boolean = false,
        responseType: ResponseType = ResponseType.STRING,
        dataClass: Class<*>? = null
    ) {
        if (runningActions.contains(action)) {
            Log.d(TAG, "Already performing action \"$action\"")
            return
        }

        // The cache flag only produces a log line; no cache is consulted.
        if (checkCache) {
            Log.d(TAG, "Need to get cached response")
        }

        runningActions.add(action)

        val secureUrl = url.startsWith("https://")

        val client = initHttpClient(headers, secureUrl)
        clients.add(client)

        val uri = Uri.parse(url)

        when (method) {
            HTTPMethod.POST -> {
                val retrofitService = initPOSTService(client, "${uri.scheme}://${uri.host}")

                // A null params map is sent as an empty map.
                val request = retrofitService.getStringScalar(url, params ?: HashMap())
                val retrofitCallbackHandler = RetrofitCallbackHandler(action, params, responseType, dataClass)

                request.enqueue(retrofitCallbackHandler)
            }
            HTTPMethod.GET -> {
                val retrofitService = initGETService(client, "${uri.scheme}://${uri.host}")

                // GET does not send params; they are passed to the handler only.
                val request = retrofitService.get(url)
                val retrofitCallbackHandler = RetrofitCallbackHandler(action, params, responseType, dataClass)

                request.enqueue(retrofitCallbackHandler)
            }
        }

    }

    /**
     * A null error is replaced by HttpRequestError("") so observers always receive a non-null
     * error.
     */
    fun onRequestFailed(action: String, params: Map<String, Any>?, error: HttpRequestError?) {
        if (isCancelingAllRequests) {
            return
        }

        runningActions.remove(action)

        val observersArray = observers[action]

        observersArray?.forEach { observer ->
            observer.onRequestFailed(action, params, error ?: HttpRequestError(""))
        }

        // Clients whose dispatcher has no running calls are dropped from the tracking list.
        clients.removeAll { c: OkHttpClient ->
            (c.dispatcher.runningCallsCount() == 0)
        }
    }

    /**
     * Mirrors onRequestFailed but passes the response unchanged, including null.
     */
    fun onRequestSucceed(action: String, params: Map<String, Any>?, response: Any?) {
        if (isCancelingAllRequests) {
            return
        }

        runningActions.remove(action)

        val observersArray = observers[action]

        observersArray?.forEach { observer ->
            observer.onRequestSucceeded(action, params, response)
        }

        clients.removeAll { c: OkHttpClient ->
            (c.dispatcher.runningCallsCount() == 0)
        }
    }

    /**
     * Cancels everything and then drops every registered observer.
     */
    fun removeAll() {
        cancelAllConnections()

        observers = HashMap()
    }

    /**
     * Removes the observer from every action's list; emptied lists stay in the map.
     */
    fun removeObserver(observer: HttpRequestObserver?) {
        Log.d(TAG, "removing observer...")

        for (entry in observers) {
            entry.value.remove(observer)
        }
    }

    /**
     * Does nothing if no observers were ever added for this action.
     */
    fun removeObserverForAction(action: String, observer: HttpRequestObserver?) {
        Log.d(TAG, "removing observer for action $action...")

        val observersArray = observers[action]

        observersArray?.remove(observer)
    }
}
