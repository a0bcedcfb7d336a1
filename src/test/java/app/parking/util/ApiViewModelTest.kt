package app.parking.util

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import it.norrezo.android.appengine.library.apiclient.HTTPMethod
import it.norrezo.android.appengine.library.apiclient.ResponseType
import it.norrezo.android.appengine.library.configuration.ConfigurationManager
import it.norrezo.android.parkappy.model.api.GetTimestamp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import result.ApiResult
import java.net.InetSocketAddress
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class ApiViewModelTest {

    private var server: HttpServer? = null
    private val exchanges = ArrayList<String>()
    private var status = 200
    private var body = """{"status":"ok","code":null,"msg":null,"results":{"timestamp":1700000000}}"""

    @Before
    fun setUp() {
        ConfigurationManager.init(false, "PROD", RuntimeEnvironment.getApplication())
        ParkingUtils.cache["XAO-DEVICE-ID"] = "device-1"
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex: HttpExchange ->
                val form = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                synchronized(exchanges) {
                    exchanges.add("${ex.requestMethod} ${ex.requestURI} ${ex.requestHeaders.getFirst("XAO-DEVICE-ID")} $form")
                }
                val bytes = body.toByteArray()
                ex.sendResponseHeaders(status, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        // The asset points at 127.0.0.1:18080; this test's server listens on a free port instead.
        ConfigurationManager.model.api!!.values.forEach {
            it.baseURL = it.baseURL.replace(":18080/", ":${server!!.address.port}/")
        }
    }

    @After
    fun tearDown() {
        server?.stop(0)
    }

    private fun await(vm: ApiViewModel): ApiResult {
        val results = ArrayList<ApiResult>()
        vm.results.observeForever { results.add(it) }
        val end = System.currentTimeMillis() + 20000
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return results.single()
    }

    private fun urlOf(api: String, endpoint: String): URI =
        URI(ConfigurationManager.model.api!![api]!!.let { it.baseURL + it.endpoints[endpoint] })

    @Test
    fun postReachesConfiguredUrlWithHeadersAndParsesTheModel() {
        val vm = ApiViewModel()
        vm.request("getTimestamp", GetTimestamp::class.java, ResponseType.JSON, hashMapOf("device_id" to "device-1"),
            HTTPMethod.POST, "parkappy", false, null, null)

        val result = await(vm)
        assertEquals("getTimestamp", result.action)
        assertEquals("ok", (result.data as GetTimestamp).status)
        assertEquals(1.7E9, (result.data as GetTimestamp).results!!["timestamp"])
        assertNull(result.error)
        assertEquals(listOf("POST ${urlOf("parkappy", "getTimestamp").path} device-1 device_id=device-1"), exchanges)
    }

    @Test
    fun getUsesEndpointOverrideAndQueryButReportsTheAction() {
        val vm = ApiViewModel()
        vm.request("getSosteAttive", GetTimestamp::class.java, ResponseType.JSON, null,
            HTTPMethod.GET, "parkappy", false, "getStoricoSoste", null, "?a=1&b=2")

        assertEquals("getSosteAttive", await(vm).action)
        assertEquals(listOf("GET ${urlOf("parkappy", "getStoricoSoste").path}?a=1&b=2 device-1 "), exchanges)
    }

    @Test
    fun non2xxAnswerBecomesAnErrorEvent() {
        status = 500
        val vm = ApiViewModel()
        vm.request("getTimestamp", GetTimestamp::class.java)

        val result = await(vm)
        assertNull(result.data)
        assertTrue(result.error is String)
    }

    @Test
    fun unreachableServerBecomesAnErrorEvent() {
        server?.stop(0)
        val vm = ApiViewModel()
        vm.request("getTimestamp", GetTimestamp::class.java)

        val result = await(vm)
        assertNull(result.data)
        assertTrue((result.error as String).isNotEmpty())
    }

    @Test
    fun unknownEndpointBecomesAnErrorEventWithoutRequest() {
        val vm = ApiViewModel()
        vm.request("noSuchAction", GetTimestamp::class.java)

        assertTrue(await(vm).error is String)
        assertTrue(exchanges.isEmpty())
    }
}
