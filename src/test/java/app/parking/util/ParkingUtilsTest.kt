/*
 * Exercises ParkingUtils' local stores and merge rules against Robolectric's application context.
 * Parkings are built relative to the real clock: they start two hours ago and end endOffset from
 * now. Tickets mimic server records. Each parking test saves a local list, runs one ParkingUtils
 * operation and reads the store back as session ids. Other tests cover the invoice map file, the
 * credit card payment preferences, the server time offset, and how menu items from a Config update
 * the stored sections.
 */
package app.parking.util

import android.content.Context
import it.norrezo.android.appengine.library.common.SessionData
import it.norrezo.android.appengine.library.configuration.Section
import it.norrezo.android.parkappy.Parking
import it.norrezo.android.parkappy.model.Config
import it.norrezo.android.parkappy.model.MenuItem
import it.norrezo.android.parkappy.model.ParkingTicket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config as RobolectricConfig
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Date

// A plain Application: these tests drive the core alone, without the app's start-up.
@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(application = android.app.Application::class)
class ParkingUtilsTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val hour = 3600_000L

    @Before
    fun setUp() {
        // Every test begins with ParkingUtils' current date set to the real now.
        ParkingUtils.setCurrentDate(Date())
    }

    /**
     * A negative endOffset gives a parking that has already ended.
     */
    private fun parking(id: Int, endOffset: Long, paid: Boolean = false, minutes: Int = 0, receipt: String? = null) = Parking().apply {
        sessionId = id
        startDate = Date(System.currentTimeMillis() - 2 * hour)
        endDate = Date(System.currentTimeMillis() + endOffset)
        plateNumber = "AB123CD"
        this.paid = paid
        this.minutes = minutes
        receiptCode = receipt
    }

    /**
     * In the merge test the two doubles come back as amount and price, and the numeric strings "3"
     * and "7" as selectedMinutes and paymentId.
     */
    private fun ticket(id: String, authCode: String, costo: Double?, fee: Double?) = ParkingTicket(id, "2030-01-01 10:00:00",
        "2030-01-01 12:00:00", false, null, null, null, null, null, costo, fee, true, "AB123CD", "Z1", "", "Roma", authCode,
        "3", "7", "S$id")

    private fun ids() = ParkingUtils.readParkings(context).map { it.sessionId }

    @Test
    fun parkingsFileRoundTripAndUnreadableFileGivesEmptyList() {
        // The store starts empty in each test, so the first read gives no ids.
        assertEquals(emptyList<Int>(), ids())
        assertTrue(ParkingUtils.saveParkings(context, arrayListOf(parking(5, hour, minutes = 10))))
        val read = ParkingUtils.readParkings(context).single()
        assertEquals(5, read.sessionId)
        assertEquals(10, read.minutes)

        // Overwriting the app_data parkings.data file with unparseable text makes the read give an
        // empty list rather than throw.
        File(context.getDir("app_data", Context.MODE_PRIVATE), "parkings.data").writeText("garbage")
        assertEquals(emptyList<Int>(), ids())
    }

    @Test
    fun mergeKeepsLocalDataDropsPaidAndAppendsExpiredUnpaidLocalOnesNewestFirst() {
        ParkingUtils.saveParkings(context, arrayListOf(parking(1, hour, minutes = 7, receipt = "R1"), parking(2, hour, paid = true),
            parking(3, -hour), parking(4, hour), parking(5, -hour)))

        ParkingUtils.mergeParkings(context, listOf(ticket("1", "", 1.5, 0.2), ticket("2", "R2", 1.0, null)))

        // Local 1 is on the server and kept. Local 2 is on the server but paid, so it is dropped.
        // Local 4 is still running, unpaid and absent from the server, so it is dropped too. The
        // ended unpaid 3 and 5 follow, 5 first.
        assertEquals(listOf(1, 5, 3), ids())
        val merged = ParkingUtils.readParkings(context)[0]
        // The server's empty auth code does not replace the local receipt R1, and the local 7
        // minutes survive, while the cost fields come from the ticket.
        assertEquals("R1", merged.receiptCode)
        assertEquals(7, merged.minutes)
        assertEquals(1.5f, merged.amount)
        assertEquals(0.2f, merged.price)
        assertEquals("7", merged.paymentId)
        assertEquals(3, merged.selectedMinutes)
    }

    @Test
    fun mergeWithNullListLeavesTheStoreUntouched() {
        ParkingUtils.saveParkings(context, arrayListOf(parking(4, hour)))
        ParkingUtils.mergeParkings(context, null)
        assertEquals(listOf(4), ids())
    }

    @Test
    fun removeExpiredDropsPaidEndedAndInvalidOnes() {
        ParkingUtils.saveParkings(context, arrayListOf(parking(1, -hour, paid = true), parking(2, -hour), parking(3, hour, paid = true),
            parking(0, hour)))
        ParkingUtils.removeExpiredParkings(context)
        // The paid ended 1 and the zero session id go. The unpaid ended 2 and the paid running 3
        // stay.
        assertEquals(listOf(2, 3), ids())
    }

    @Test
    fun expiryFollowsTheServerTimeOffset() {
        // The server is two hours ahead: a paid parking ending in one hour device time has ended.
        ParkingUtils.setDeviceTimestamp((System.currentTimeMillis() + 2 * hour) / 1000.0)
        // The timestamp is given in seconds, and getNowWithOffset adds the server-minus-device
        // difference. The check allows two seconds of slack around two hours.
        val drift = ParkingUtils.getNowWithOffset().time - System.currentTimeMillis()
        assertTrue(Math.abs(drift - 2 * hour) < 2000)

        ParkingUtils.saveParkings(context, arrayListOf(parking(1, hour, paid = true)))
        ParkingUtils.removeExpiredParkings(context)
        // An empty store shows that removeExpiredParkings judges expiry by getNowWithOffset rather
        // than by the device clock.
        assertEquals(emptyList<Int>(), ids())
    }

    @Test
    fun invoiceDataFileRoundTrip() {
        // Before any save the read gives an empty map, not null.
        assertEquals(HashMap<String, String>(), ParkingUtils.readInvoiceData(context))
        assertTrue(ParkingUtils.saveInvoiceData(context, hashMapOf("nome" to "Mario", "cap" to "00100")))
        assertEquals(hashMapOf("nome" to "Mario", "cap" to "00100"), ParkingUtils.readInvoiceData(context))
    }

    @Test
    fun creditCardPaymentPrefsKeepTheModeAndAnEarlierAuthCode() {
        assertNull(ParkingUtils.getCreditCardParams(context))
        ParkingUtils.saveCreditCardPayment(context, "pay1", "t1", AppConstants.ParkingMode.EXTEND_PARKING, "A1")
        ParkingUtils.saveCreditCardPayment(context, "pay2", "t2", AppConstants.ParkingMode.SUBSCRIPTION, null)

        // The second save passes a null auth code, so the earlier A1 stays, while the payment id,
        // item and mode come from the second save.
        assertEquals(mapOf("payment_id" to "pay2", "purchased_item_id" to "t2",
            "payment_action" to AppConstants.ParkingMode.SUBSCRIPTION, "auth_code" to "A1"), ParkingUtils.getCreditCardParams(context))
        ParkingUtils.clearCreditCardPrefs(context)
        // clearCreditCardPrefs removes the whole set, so the read is null again.
        assertNull(ParkingUtils.getCreditCardParams(context))
    }

    @Test
    fun updateSectionsInsertsNewMenuEntriesAtTheirIndexAndKeepsStoredOnes() {
        fun section(id: String) = Section(id, "stored $id", null, "webview", null, null, null, null, null, null, null, null)
        SessionData.set("SD_Sections", arrayListOf(section("a"), section("b")), false)
        fun item(id: String, name: Map<String, String>, index: String?) = MenuItem(id, name, "http://127.0.0.1/$id", null, null, "webview", null, index)

        // b already exists and has no index. c has index 1 and both Italian and English names. d
        // has only a French name and no index.
        ParkingUtils.updateSections(Config(listOf(item("b", mapOf("en" to "New B"), null), item("c", mapOf("it" to "Ciao", "en" to "Hello"), "1"),
            item("d", mapOf("fr" to "Salut"), null)), null, null, null, null))

        val sections = SessionData.get("SD_Sections") as ArrayList<*>
        // c is inserted at position 1 and b keeps its stored title. d is appended at the end. c
        // shows its English name, while d, which has no English name, gets an empty title.
        assertEquals(listOf("a" to "stored a", "c" to "Hello", "b" to "stored b", "d" to ""),
            sections.map { (it as Section).id to it.title })
    }
}
