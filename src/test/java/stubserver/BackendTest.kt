/*
 * Drives the app's ApiViewModel over real HTTP against StubServer under Robolectric, then checks
 * the parsed model objects it returns. Before each test, setUp starts a new server and points the
 * configured base URLs at its port. It also fixes the server clock at 10:00. Every request goes
 * through call(), which waits for exactly one result. Tests change the server's billing rule or
 * clock between calls to steer what the next answer holds.
 */
package stubserver

import android.os.Looper
import app.parking.util.ApiViewModel
import it.norrezo.android.appengine.library.apiclient.HTTPMethod
import it.norrezo.android.appengine.library.apiclient.ResponseType
import it.norrezo.android.appengine.library.configuration.ConfigurationManager
import it.norrezo.android.parkappy.model.api.GetCostoSosta
import it.norrezo.android.parkappy.model.api.GetZona
import it.norrezo.android.parkappy.model.api.Login
import it.norrezo.android.parkappy.model.api.PurchaseParkingTicket
import it.norrezo.android.parkappy.model.api.Registration
import it.norrezo.android.parkappy.model.api.StopParkingTicket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import result.ApiResult
import java.net.URL
import java.time.Clock
import java.time.LocalDateTime
import java.time.ZoneId

// The app's own ApiViewModel, pointed by the configuration asset at the backend stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BackendTest {

    /**
     * Made again in each setUp and stopped in tearDown, so no tickets, users or mail carry over
     * between tests.
     */
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        // The base URL rewrite below reads ConfigurationManager.model, so init has to run first.
        ConfigurationManager.init(false, "PROD", RuntimeEnvironment.getApplication())
        server = StubServer.start(0)
        // The asset points at 127.0.0.1:18080; this test's server listens on a free port.
        ConfigurationManager.model.api!!.values.forEach { it.baseURL = it.baseURL.replace(":18080/", ":${server.port()}/") }
        // Each test starts at 10:00, inside the paid 8-13 band and equal to the start time that
        // buy sends.
        at(10, 0)
    }

    @After
    fun tearDown() = server.stop()

    /** Moves the server's clock to that time of Wednesday 16 December 2026 (Zona Blu pays 8-13 and 15-20). */
    private fun at(hour: Int, minute: Int) = server.setClock(
        Clock.fixed(LocalDateTime.of(2026, 12, 16, hour, minute).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault()))

    /**
     * Each value posted to vm.results is collected by an observer. The loop sleeps 20 ms and idles
     * Robolectric's main looper each turn, so results posted to the main thread get delivered. It
     * gives up after 20 s. device_id is always sent as "device-1", because the pair added to the
     * map replaces any device_id in params.
     */
    private fun call(action: String, parser: Class<*>, params: Map<String, String>, appname: String = "parkappy", endpoint: String? = null): Any? {
        val vm = ApiViewModel()
        val results = ArrayList<ApiResult>()
        vm.results.observeForever { results.add(it) }
        vm.request(action, parser, ResponseType.JSON, HashMap(params + ("device_id" to "device-1")), HTTPMethod.POST, appname, false, endpoint)
        val end = System.currentTimeMillis() + 20000
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // single() throws when no result arrived or more than one did, so a timeout ends as an
        // exception rather than a wrong value.
        return results.single().data
    }

    /**
     * Always buys tariff 101 for plate AB123CD from 10:00. The defaults give one hour at 1.50, and
     * method is the payment system id sent.
     */
    private fun buy(method: String, end: String = "2026-12-16 11:00:00", cost: String = "1.50", terms: String = "1") =
        call("purchaseParkingTicket", PurchaseParkingTicket::class.java, mapOf("id_tariffa" to "101", "targa" to "AB123CD",
            "dataora_inizio_sosta" to "2026-12-16 10:00:00", "dataora_fine_sosta" to end, "costo" to cost,
            "id_sistema_pagamento" to method, "accept_terms" to terms)) as PurchaseParkingTicket

    @Test
    fun zoneOfAPointAndPriceOfAnInterval() {
        val zona = call("getZona", GetZona::class.java, mapOf("point" to "43.8401,10.5040", "precision" to "30")) as GetZona
        assertEquals(101, zona.results!!.zona!!.idTariffa)
        assertEquals(listOf(102), zona.results!!.zoneLimitrofe!!.map { it["zona"]!!.idTariffa })
        val price = call("getCostoSosta", GetCostoSosta::class.java, mapOf("id_tariffa" to "102",
            "dataora_inizio_sosta" to "2026-12-16 10:00:00", "dataora_fine_sosta" to "2026-12-16 12:00:00")) as GetCostoSosta
        // Tariff 102 from 10:00 to 12:00 costs 2.50, which is 1.25 for each of the two hours.
        assertEquals(2.50f, price.results!!.costo!!, 0.001f)
    }

    @Test
    fun purchaseIsRefusedUnpaidAndAcceptedWhenPaid() {
        // The device is asked the terms until it accepts them; the acceptance is kept though the payment is refused.
        assertTrue(buy("2", terms = "0").results!!.termsAndConditions!!.endsWith("/parkappy-web/page/termini"))
        // Terms are accepted now, but setBilling has not been called yet, so the method 2 purchase
        // gets code P002.
        assertEquals("P002", buy("2").code)
        val card = buy("1", terms = "0")
        assertEquals("pending", card.paymentStatus)
        // The payment id from the method 1 reply is checked with its own action, sent to the
        // purchaseParkingTicket endpoint.
        val check = call("checkCreditCardPaymentStatusForParkingTicket", PurchaseParkingTicket::class.java,
            mapOf("id_pagamento" to card.results!!.paymentId!!), endpoint = "purchaseParkingTicket") as PurchaseParkingTicket
        assertEquals("canceled", check.paymentStatus)
        // The same hour sent with cost 0.50 instead of 1.50 gets S005.
        assertEquals("S005", buy("2", cost = "0.50").code)

        // A billing rule that returns true for any four arguments lets the next method 2 purchase
        // through.
        server.setBilling { _, _, _, _ -> true }
        val paid = buy("2")
        assertEquals("ok", paid.status)
        assertEquals("2026-12-16 11:00:00", paid.results!!.sosta!!.dataFineSosta)
    }

    @Test
    fun extendThenStopChargesTheTimeUsed() {
        server.setBilling { _, _, _, _ -> true }
        val ticket = buy("2").results!!
        val extended = call("extendParkingTicket", PurchaseParkingTicket::class.java, mapOf("id_sosta" to ticket.idSosta!!,
            "auth_code" to ticket.authCode!!, "dataora_fine_sosta" to "2026-12-16 12:00:00", "costo" to "1.50",
            "id_sistema_pagamento" to "2")) as PurchaseParkingTicket
        // Extending to 12:00 adds another 1.50 to the first hour's 1.50, so the total is 3.00.
        assertEquals("3.00", extended.results!!.costo)
        // The clock moves only after the purchase and the extension, so the stop sees 10:00 to
        // 10:30 used.
        at(10, 30)
        // The stop sends the auth code from the extend reply, not the one from the purchase.
        val stopped = call("fineSosta", StopParkingTicket::class.java, mapOf("id_sosta" to ticket.idSosta!!,
            "auth_code" to extended.results!!.authCode!!)) as StopParkingTicket
        assertEquals("2026-12-16 10:30:00", stopped.results!!.dataFineSostaEffettiva)
        // Half an hour at 1.50 per hour is 0.75, even though 3.00 was paid up to 12:00.
        assertEquals(0.75f, stopped.results!!.costo!!, 0.001f)
    }

    @Test
    fun registerConfirmLoginAndWrongPassword() {
        val user = mapOf("name" to "Ada", "surname" to "Rossi", "email" to "ada@example.com", "password" to "segreta1",
            "user_acceptance_requests[1]" to "1", "user_acceptance_requests[2]" to "0")
        // Account calls use the appname appyservices, not the default parkappy.
        assertEquals("R001", (call("register", Registration::class.java, user, "appyservices") as Registration).code)
        val login = mapOf("email" to "ada@example.com", "password" to "segreta1")
        // Logging in before the mailed link is followed gets U003.
        assertEquals("U003", (call("login", Login::class.java, login, "appyservices") as Login).code)
        // Takes the first whitespace-free run starting with "http" in the last message the server
        // queued.
        val link = Regex("http\\S+").find(server.outbox().last())!!.value
        // Only the GET request matters here; the body is thrown away.
        URL(link).readBytes()
        assertNotNull((call("login", Login::class.java, login, "appyservices") as Login).token)
        assertEquals("U002", (call("login", Login::class.java, login + ("password" to "sbagliata"), "appyservices") as Login).code)
    }
}
