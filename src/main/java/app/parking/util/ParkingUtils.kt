/*
 * Gathers the app's shared helpers for parking sessions. It stores parkings and invoice data as
 * Java-serialized files in a private directory. It keeps settings and the last payment in
 * preferences, caches ticket-history pages in SessionData, and tracks the server clock as a
 * seconds offset. It also parses and formats dates and time keys, and schedules or cancels
 * parking-end alarms. Server tickets pass through mergeParkings, which reads the stored list,
 * rebuilds it and saves it back. setCurrentDate or setDeviceTimestamp must run before
 * getNowWithOffset reflects server time. scheduleParkingNotification and cancelParkingNotification
 * must build identical intents for a cancel to match.
 */
package app.parking.util

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.View
import it.norrezo.android.appengine.library.apiclient.APIClient
import it.norrezo.android.appengine.library.apiclient.LogLevel
import it.norrezo.android.appengine.library.common.Broadcaster
import it.norrezo.android.appengine.library.common.PrefsHelper
import it.norrezo.android.appengine.library.common.SessionData
import it.norrezo.android.appengine.library.configuration.ConfigurationManager
import it.norrezo.android.appengine.library.configuration.Section
import it.norrezo.android.appengine.library.configuration.SectionManager
import it.norrezo.android.parkappy.BootstrapApplication
import it.norrezo.android.parkappy.NotificationAlertReceiver
import it.norrezo.android.parkappy.Parking
import it.norrezo.android.parkappy.R
import it.norrezo.android.parkappy.WidgetProvider
import it.norrezo.android.parkappy.model.Comune
import it.norrezo.android.parkappy.model.Config
import it.norrezo.android.parkappy.model.ParkingTicket
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.regex.Pattern
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.SecretKeySpec

/**
 * A singleton object, so its mutable fields are shared by every caller for the life of the
 * process.
 */
object ParkingUtils {

    private val TAG: String = "Utils"
    /**
     * Only read and written through getTestMode and setTestMode.
     */
    private var testMode = false
    /**
     * Server time minus device time, in whole seconds. It stays 0 until setCurrentDate runs, so
     * getNowWithOffset returns plain device time until then.
     */
    private var secondsOffset: Int = 0
    /**
     * The last server date passed to setCurrentDate. It is stored but only the derived
     * secondsOffset is read elsewhere here.
     */
    private var currentDate: Date? = null
    val cache = HashMap<String, String>()
    @JvmField val instance: ParkingUtils = this

    /**
     * Sends an explicit broadcast to WidgetProvider and also posts the action to Broadcaster. Only
     * String-valued params become intent extras. Broadcaster.send gets the full map, including
     * non-String values, or null.
     */
    fun sendWidgetBroadcast(context: Context, action: String, params: HashMap<String, Any>?) {
        val intent = Intent()
        intent.action = action
        // Setting the component makes the broadcast explicit, so only WidgetProvider receives it.
        intent.component = ComponentName(context, WidgetProvider::class.java)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        params?.let { p ->
            for (key in p.keys) {
                val v = p.get(key)
                // Non-String values are skipped: for params {"id": 5, "name": "x"} only "name" is
                // put on the intent.
                if (v is String) {
                    intent.putExtra(key, v)
                }
            }
        }
        context.sendBroadcast(intent)
        Broadcaster.send(action, params)
    }

    /**
     * Same as sendWidgetBroadcast but with no component, so any receiver registered for the action
     * and the default category can get it.
     */
    fun sendBroadcastAction(context: Context, action: String, params: HashMap<String, Any>?) {
        val intent = Intent()
        intent.action = action
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        params?.let { p ->
            for (key in p.keys) {
                val v = p.get(key)
                if (v is String) {
                    intent.putExtra(key, v)
                }
            }
        }
        context.sendBroadcast(intent)
        Broadcaster.send(action, params)
    }

    /**
     * Writes the map to invoice.data in the app_data directory. It returns false on any exception,
     * after writeObject has already deleted the partly written file.
     */
    fun saveInvoiceData(context: Context, data: HashMap<String, String>): Boolean {
        // Serialize the object
        Log.d(TAG, "Saving invoice...")
        // String literals are interned, so this lock and the one in readInvoiceData are the same
        // object and a read never overlaps a write.
        synchronized ("INVOICE_MONITOR") {
            try {
                val file = getDataDir(context)
                writeObject(file.path, getInvoiceFileName(), data)
            } catch (e: Exception) {
                Log.e(TAG, "ERROR WHILE SERIALIZING InvoiceData: " + e.message)
                Log.e(TAG, "Error saving invoice data, failed")
                return false
            }

        }
        Log.i(TAG, "Invoice saved")
        return true
    }

    /**
     * Reads invoice.data back. Any failure, including FileNotFoundException when nothing was
     * saved, gives an empty map instead of an exception.
     */
    fun readInvoiceData(context: Context): HashMap<String, String> {
        var results: HashMap<String, String> = HashMap<String, String>()
        Log.i(TAG, "Invoice data reading...")
        // Deserialize the object
        synchronized ("INVOICE_MONITOR") {
            try {
                val file = getDataDir(context)
                // The cast checks only that the object is a HashMap. The key and value types are
                // not verified here.
                @Suppress("UNCHECKED_CAST")
                results = readObject(
                    file.path,
                    getInvoiceFileName()
                ) as HashMap<String, String>
            } catch (e: Exception) {
                Log.e(TAG, "ERROR DESERIALIZING InvoiceData: " + e.message)
                // A fresh empty map rather than null, so callers can iterate without a null check.
                return HashMap()
            }

        }
        Log.i(TAG, "invoice data read")
        return results
    }

    /**
     * Replaces parkings.data with the given list. It returns false if serialization fails, in
     * which case no file is left behind.
     */
    fun saveParkings(context: Context, parkings: ArrayList<Parking>): Boolean {
        // Serialize the object
        Log.d(TAG, "Saving parkings...")
        // The same interned literal as in readParkings, so saving and reading parkings are
        // serialized across threads.
        synchronized ("PARKING_MONITOR") {
            try {
                val file = getDataDir(context)
                writeObject(file.path, getParkingsFileName(), parkings)
            } catch (e: Exception) {
                Log.e(TAG, "ERROR WHILE SERIALIZING OBJECT: " + e.message)
                Log.e(TAG, "Error saving parkings, failed")
                return false
            }

        }
        Log.e(TAG, "Parking saved")
        return true
    }

    /**
     * Returns the stored parkings, or the empty list created above when reading fails for any
     * reason.
     */
    fun readParkings(context: Context): ArrayList<Parking> {
        var results: ArrayList<Parking> = ArrayList<Parking>()
        // Deserialize the object
        synchronized ("PARKING_MONITOR") {
            try {
                val file = getDataDir(context)
                @Suppress("UNCHECKED_CAST")
                results = readObject(file.path, getParkingsFileName()) as ArrayList<Parking>
            } catch (e: Exception) {
                // The exception is swallowed, and results keeps the empty list it was initialised
                // with.
                Log.e(TAG, "ERROR WHILE DESERIALIZING PARKING: " + e.message)
            }
        }
        return results
    }

    /**
     * Context.getDir creates the directory if needed and prefixes the name with "app_". Both
     * parkings.data and invoice.data live there.
     */
    private fun getDataDir(context: Context): File {
        return context.getDir("app_data", Context.MODE_PRIVATE)
    }

    /* *
     * Name of the file to save your parking object
     */
    private fun getParkingsFileName(): String {
        return "parkings.data"
    }

    /* *
     * Name of the file to save the invoice data
     */
    private fun getInvoiceFileName(): String {
        return "invoice.data"
    }

    /* *
     * Stores the server time and the offset in seconds from the device clock
     */
    fun setCurrentDate(date: Date){
        // The offset is server milliseconds minus device milliseconds, then truncated toward zero
        // by integer division. A server 5900 ms ahead gives 5, and one 5900 ms behind gives -5.
        this.currentDate = date

        // Inside the initializer, Calendar still means the class. After this line, the local name
        // Calendar refers to this instance.
        val Calendar = Calendar.getInstance()

        // Device time is read before the instance is overwritten with the server date.
        val SystemCal = Calendar.timeInMillis

        Calendar.time = this.currentDate
        val ToSetCal = Calendar.timeInMillis

        Log.d(TAG, "NOW TIMESTAMP  = " + SystemCal)
        Log.d(TAG, "TOSET TIMESTAMP  = " + ToSetCal)
        val DiffTimestamps = ToSetCal - SystemCal
        Log.d(TAG, "DIFF MILLISECONDS   = " + DiffTimestamps)
        Log.d(TAG, "DIFF SECONDS  = " + DiffTimestamps / 1000)
        Log.d(TAG, "DIFF SECONDS IN INT = " + (DiffTimestamps / 1000).toInt())

        secondsOffset = (DiffTimestamps / 1000).toInt()
    }

    /**
     * Takes server epoch time in seconds. toLong drops the fraction, so 100.75 becomes 100000 ms.
     * The resulting Date goes to setCurrentDate, which updates secondsOffset against the device
     * clock.
     */
    fun setDeviceTimestamp(timestampInSeconds: Double){


        val Calendar = Calendar.getInstance()

        val SystemCal = Calendar.timeInMillis

        Log.d(TAG, "TIMESTAMP (IN SECONDS) TO SET IN DOUBLE = " + timestampInSeconds)
        Log.d(TAG, "TIMESTAMP (IN SECONDS) TO SET IN LONG = " + timestampInSeconds.toLong())
        Log.d(TAG, "TIMESTAMP (IN MILLISECONDS) TO SET IN LONG = " + timestampInSeconds.toLong() * 1000)

        val Millis: Long  = (timestampInSeconds.toLong() * 1000)
        Log.d(TAG, "CURRENT TIMESTAMP = " + SystemCal + " NEW TIMESTAMP = " + Millis)

        Calendar.timeInMillis = Millis
        Log.d(TAG, "CURRENT DATE IS = " + Calendar.time)
        setCurrentDate(Calendar.time)
    }

    /**
     * Removes all four keys that saveCreditCardPayment writes, after which getCreditCardParams
     * returns null.
     */
    fun clearCreditCardPrefs(context: Context){
        PrefsHelper.remove(context, "creditcard_pref", "payment_id_pref")
        PrefsHelper.remove(context, "creditcard_pref", "purchased_item_id_pref")
        PrefsHelper.remove(context, "creditcard_pref", "payment_action_pref")
        PrefsHelper.remove(context, "creditcard_pref", "auth_code_pref")
    }

    /**
     * Stores the pending card payment in the "creditcard_pref" file, with the ParkingMode kept as
     * its int value. auth_code_pref is written only when auth_code is non-null, so a value from an
     * earlier payment remains unless clearCreditCardPrefs ran first.
     */
    fun saveCreditCardPayment(context: Context, paymentId: String, parkingTicketId: String, paymentAction: AppConstants.ParkingMode, auth_code: String?){
        PrefsHelper.write(context, "creditcard_pref", "payment_id_pref", paymentId)
        PrefsHelper.write(context, "creditcard_pref", "purchased_item_id_pref", parkingTicketId)
        PrefsHelper.write(context, "creditcard_pref", "payment_action_pref", paymentAction.value)
        auth_code?.let {
            PrefsHelper.write(context, "creditcard_pref", "auth_code_pref", auth_code)
        }
    }

    /**
     * Rebuilds the saved payment. It returns null unless payment id, item id and an action value
     * of 0 or more are all stored; -1 is the marker for a missing action. The action is turned
     * back into a ParkingMode, and auth_code is added only when stored.
     */
    fun getCreditCardParams(context: Context): Map<String, Any>?{

        val paymentId: String?  = PrefsHelper.read(context, "creditcard_pref", "payment_id_pref",  null)
        val purchasedItemId: String? = PrefsHelper.read(context, "creditcard_pref", "purchased_item_id_pref", null)
        val paymentActionValue: Int = PrefsHelper.read(context, "creditcard_pref", "payment_action_pref", -1)
        val authCode: String? = PrefsHelper.read(context, "creditcard_pref", "auth_code_pref", null)

        if (paymentId != null && purchasedItemId != null && paymentActionValue >= 0) {
            val p: MutableMap<String, Any> = HashMap()
            p["payment_id"] = paymentId
            p["purchased_item_id"] = purchasedItemId
            p["payment_action"] = AppConstants.ParkingMode.fromValue(paymentActionValue)
            authCode?.let {
                p["auth_code"] = authCode
            }
            return p
        }
        return null
    }

    /**
     * Runs startup wiring with the application context. It initializes configuration for "PROD"
     * and the section manager, then tries the client SSL setup. Finally it seeds SD_Sections and
     * merges menu entries from a cached SD_Config when one exists.
     */
    fun init(){

        val context = BootstrapApplication.getInstance().applicationContext

        ConfigurationManager.init(false, "PROD", context)
        SectionManager.init(false, context)

        // The client keystore is stored AES-encrypted in raw/feedupdates, keyed by raw/feedpreview
        var certificate: ByteArrayInputStream? = null
        // Any failure while reading or decrypting is swallowed and certificate stays null, so
        // initSSL below is not called.
        try {
            val feedPreviewPasswdBytes = readAllBytes(context.resources.openRawResource(R.raw.feedpreview))

            val feedUpdatesFileBytes = readAllBytes(context.resources.openRawResource(R.raw.feedupdates))
            certificate = ByteArrayInputStream(decryptAes(feedPreviewPasswdBytes, feedUpdatesFileBytes))
        } catch (e: Exception) {
            // do nothing
        }
        if (certificate != null) {
            APIClient.initSSL(certificate,"getResources().getString(R.string.error_generic)", context.resources.openRawResource(R.raw.xaosca), "PKCS12")
        }

        // Network logging is turned off for the API client.
        APIClient.addLoggingInterceptor(LogLevel.NONE)

        // When the model has no sections, SD_Sections is left unset and updateSections is not run
        // from here.
        val currentSections = SectionManager.model.sections
        currentSections?.let {
            // toMutableList makes a new list, so the SessionData entry is not the model's own
            // list.
            val sections = it.toMutableList()
            SessionData.set("SD_Sections", sections, false)
            // The cached value is used only if it is a Config. Anything else is ignored without a
            // log.
            SessionData.get("SD_Config")?. let {
                (it as? Config)?.also { r ->
                    updateSections(r)
                }
            }
        }
    }

    /**
     * Starts from the Section objects already in SD_Sections and adds each menu entry whose id is
     * not yet present. Existing sections are never replaced or updated. Each new entry goes at its
     * menu index when one is given and is otherwise appended, and the merged list is stored back.
     */
    fun updateSections(responseConfig: Config){
        val sessionsFromConfig = mutableListOf<Section>()
        // Elements that are not Section are filtered out here, so they are missing from the list
        // saved at the end.
        val sessionsFromPrefs = SessionData.get("SD_Sections") as? List<*>
        sessionsFromPrefs?.let {
            sessionsFromConfig.addAll(it.filterIsInstance<Section>())
        }

        responseConfig.menu?.forEach {
                // The language is the first two characters of AppConstants.locale, lowercased, so
                // "it_IT" looks up "it". The name falls back to the "en" entry, then to an empty
                // string.
                val name = it.name?.get(AppConstants.locale.substring(0,2).lowercase())
                val sectionToCompare: Section = Section(it.id,
                    // if name is null it gets name from default lang and if null from english
                    if (name != null) it.name!![AppConstants.locale.substring(0,2).lowercase()]!! else if (it.name?.get("en") != null) it.name!!["en"]!! else "",
                    null,
                    it.type,
                    null,
                    it.androidPackageName,
                    it.image,
                    null,
                    null,
                    it.url,
                    it.alternativeUrl,
                    null
                )
            // Matching is by id only. A menu id that is already present, or that repeats within
            // the menu, is added at most once.
            val index = sessionsFromConfig.indexOfFirst { s -> s.id == sectionToCompare.id }
            if (index == -1) {
                // Positions apply in menu order and shift later ones. From [A, B], X at 0 gives
                // [X, A, B], then Y at 1 gives [X, Y, A, B]. An index past the current size makes
                // add throw IndexOutOfBoundsException.
                it.index?.let { index ->
                    sessionsFromConfig.add(index.toInt(), sectionToCompare)
                } ?: sessionsFromConfig.add(sectionToCompare)
            }
        }

        SessionData.set("SD_Sections", sessionsFromConfig.toMutableList(), false)
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class)
    /**
     * Uses raw directly as the AES key, so it must be 16, 24 or 32 bytes or init throws
     * InvalidKeyException. The plain "AES" transformation takes the provider's default mode and
     * padding. doFinal throws BadPaddingException or IllegalBlockSizeException when the key and
     * the data do not match.
     */
    fun decryptAes(raw: ByteArray?, encrypted: ByteArray?): ByteArray? {
        val skeySpec = SecretKeySpec(raw, "AES")
        val cipher: Cipher = Cipher.getInstance("AES")
        cipher.init(Cipher.DECRYPT_MODE, skeySpec)
        return cipher.doFinal(encrypted)
    }

    @Throws(IOException::class)
    fun readAllBytes(input: InputStream): ByteArray {
        val buf: ByteArray
        if (input is ByteArrayInputStream) {
            val size: Int = input.available()
            buf = ByteArray(size)
            input.read(buf, 0, size)
        } else {
            val bos = ByteArrayOutputStream()
            val chunk = ByteArray(1024)
            var l: Int = 0
            while ((input.read(chunk, 0, chunk.size).also { l = it }) != -1) {
                bos.write(chunk, 0, l)
            }
            buf = bos.toByteArray()
        }
        return buf
    }

    /**
     * Loads the AES key from the feedpreview raw resource and reads the private file "token" from
     * the app's files directory. It decrypts the file and decodes it as UTF-8. It returns null
     * when the key cannot be read, the file is missing or decryption fails.
     */
    fun readCreditCardToken(context: Context): String? {
        var password: ByteArray? = null
        var fis: FileInputStream? = null
        try {
            password = readAllBytes(context.resources.openRawResource(R.raw.feedpreview))
        } catch (e: Resources.NotFoundException) {
            Log.e(TAG, "Error NotFoundException: " + e.message)
        } catch (e: IOException) {
            Log.e(TAG, "Error IO exception: " + e.message)
        }
        // Without the key bytes the file is never opened and the method falls through to null.
        password?.let {
            try {
                fis = context.openFileInput("token")
                val bos = ByteArrayOutputStream()
                val b = ByteArray(1024)
                var l: Int = 0
                while ((fis!!.read(b, 0, b.size).also { l = it }) != -1) {
                    bos.write(b, 0, l)
                }
                val encrypted = bos.toByteArray()
                fis!!.close()
                val decrypted: ByteArray? = decryptAes(password, encrypted)
                return decrypted?.let { String(it, Charsets.UTF_8) }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                Log.e(TAG, "Error IO exception: " + e.message)
            } catch (e: Exception) {
                Log.e(TAG, "Error decrypting: " + e.message)
            }
        }
        return null
    }

    fun deleteToken(context: Context){
        // deleteFile also returns false when no token file exists, so "not deleted" is logged in
        // that case too.
        val deleted = context.deleteFile("token")
        if (deleted) {
            Log.i(TAG, "file deleted")
        } else {
            Log.e(TAG, "file not deleted!")
        }
    }

    /**
     * Looks up a cached page list in SD_History. The key is built without "offset", so every page
     * of the same query shares one entry. It returns a new list holding only the ParkingTicket
     * elements, or null when there is no history map or no entry for the key.
     */
    fun getParkingTicketsHistory(params : HashMap<String, String>): ArrayList<ParkingTicket>?{

        // Works on a copy so the caller's map keeps its offset.
        val copyParams = HashMap(params)
        copyParams.remove("offset")
        val key = buildQueryKey(copyParams)

        Log.d(TAG,"GET / KEY IS " + key)

        (SessionData.get("SD_History") as? HashMap<*, *>)?.let { map ->
                val list = if (map[key] != null) (map[key] as? ArrayList<*>) else null
                list?.let {
                    return ArrayList(list.filterIsInstance<ParkingTicket>().toList())
                }
            }
        return null
    }

    /**
     * Replaces the entry for this query with a copy of soste, creating the history map when
     * absent. This is the call that resets a query's cache, typically with its first page.
     */
    fun saveHistory(soste : List<ParkingTicket>, params: Map<String, Any>){
        val copyParams = HashMap(params)
        copyParams.remove("offset")
        val key: String = buildQueryKey(copyParams)

        @Suppress("UNCHECKED_CAST")
        var map = SessionData.get("SD_History") as? HashMap<String, Any>

        Log.d(TAG,"SET / KEY IS " + key)
        if (map != null){
            // The map from SessionData is changed in place and then set again below.
            map[key] = ArrayList(soste)
        }
        else{
            map = HashMap()
            map[key] = ArrayList(soste)
        }
        SessionData.set("SD_History", map)
    }

    /**
     * Appends to the stored list for this query, changing it in place. Nothing happens when there
     * is no history map or no entry for the key, so a page appended before saveHistory is not
     * cached.
     */
    fun appendHistory(soste : List<ParkingTicket>, params: Map<String, Any>){
        val copyParams = HashMap(params)
        copyParams.remove("offset")
        val key = buildQueryKey(copyParams)

        Log.d(TAG,"APPEND / KEY IS " + key)
        @Suppress("UNCHECKED_CAST")
        var map = SessionData.get("SD_History") as? HashMap<String, Any>
        map?.let {
            @Suppress("UNCHECKED_CAST")
            val list = map[key] as ArrayList<ParkingTicket>?
            list?.let {
                list.addAll(soste)
                map[key] = list
            }
        }
        map?.let {
            SessionData.set("SD_History", it)
        }

    }

    /**
     * Builds a cache key from the String parameters; the keys are sorted so the same
     * parameters always give the same key.
     */
    fun buildQueryKey(params: Map<String, Any>): String{
        // Only String values are included. For {"targa":"AB","status":"1","limit":10}, the result
        // is "status=1&targa=AB", with limit skipped because it is an Int. An empty map gives "".
        var keys = ""
        for (k in params.keys.sortedBy { it }) {
            if (params[k] is String) {
                if (keys.isNotEmpty()) keys += "&"
                keys += "$k=${params[k]}"
            }
        }
        return keys
    }

    /**
     * Adds 0.00001 before rounding so values stored just under a half step round up. 1.005f is
     * held as about 1.00499 and would print "1.00"; nudged, it prints "1.01". The default locale
     * picks the decimal separator, so an Italian locale prints "1,01".
     */
    fun formatPrice(price: Float): String {

        val forprice = price + 0.00001f
        val s = String.format("%.2f", forprice)

        return s

    }

    /**
     * Same nudge as formatPrice, but Locale.ENGLISH always gives a dot separator, e.g. "1.01".
     */
    fun formatPriceEnglish(price: Float): String {

        val forprice = price + 0.00001f
        val s = String.format(Locale.ENGLISH,"%.2f", forprice)

        return s

    }

    fun formatTimeWithSeconds(date: Date): String? {

        // Without a locale or time zone, SimpleDateFormat uses the device defaults, as do the
        // other formatters below.
        val dfh = SimpleDateFormat("HH:mm:ss")
        return dfh.format(date)

    }

    fun formatTime(date: Date): String {

        val dfh = SimpleDateFormat("HH:mm")
        return dfh.format(date)

    }

    fun formatDate(date: Date): String {

        val dfh = SimpleDateFormat("dd/MM/yyyy")
        return dfh.format(date)

    }

    /**
     * "HH" is the 0–23 hour, so a time of 9 pm returns 21.
     */
    fun getHour(date: Date): Int {

        val dfh = SimpleDateFormat("HH")
        return dfh.format(date).toInt()
    }

    fun getMinute(date: Date): Int {

        val dfh = SimpleDateFormat("mm")
        return dfh.format(date).toInt()
    }

    fun getSecond(date: Date): Int {

        val dfh = SimpleDateFormat("ss")
        return dfh.format(date).toInt()
    }

    /**
     * Reads the whole file on each call. It returns the first parking whose sessionId matches, or
     * null when none does or the file cannot be read.
     */
    fun findParkingById(context: Context, id: Int): Parking? {
        val parkingList: ArrayList<Parking> = readParkings(context)

        for (parking in parkingList) {

            if (parking.sessionId == id) {
                Log.d(TAG, "mParking FOUND!")

                return parking
            }
        }

        return null
    }

    @Throws(IOException::class)
    fun writeObject(dir: String, name: String, obj: Any?) {
        val file = File(dir + File.separator + name)
        val parentDir = file.parentFile
        this.ensureDir(parentDir)
        if (file.exists()) {
            file.delete()
        }
        try {
            ObjectOutputStream(FileOutputStream(file)).use { objectOutputStream ->
                objectOutputStream.writeObject(obj)
                objectOutputStream.flush()
            }
        } catch (e: Exception) {
            file.delete()
            throw e
        }
    }

    @Throws(IOException::class, ClassNotFoundException::class)
    fun readObject(dir: String, name: String): Any? {
        // Files use Java serialization. A change to the serialized form of Parking can make
        // existing files unreadable, and readParkings treats that as an empty list. Throws
        // FileNotFoundException when nothing has been saved yet.
        val inputStream = ObjectInputStream(FileInputStream(File(dir + File.separator + name)))
        // use closes the stream whether or not readObject throws.
        val obj = inputStream.use { it.readObject() }
        return obj
    }

    /**
     * Returns true only when this call created the directory. It returns false when the directory
     * already existed or mkdirs failed.
     */
    fun ensureDir(dir: File): Boolean {
        var dirCreated = false
        if (!dir.exists()) {
            Log.d(TAG, "Crea la dir:$dir")
            dirCreated = dir.mkdirs()
        }
        return dirCreated
    }

    /**
     * Sums left positions up the parent chain until the parent has rootViewId or is the root view,
     * which gives x relative to that ancestor. A view at left 10 inside a parent at left 20, whose
     * own parent has rootViewId, returns 10 + 20 = 30.
     */
    fun getLeftOffset(myView: View, rootViewId: Int): Int {
        return if ((myView.parent as View).id == rootViewId || myView.parent == myView.rootView) myView.left else myView.left + this.getLeftOffset(myView.parent as View, rootViewId)
    }

    /**
     * Same walk as getLeftOffset, summing top positions instead.
     */
    fun getTopOffset(myView: View, rootViewId: Int): Int {
        return if ((myView.parent as View).id == rootViewId || myView.parent == myView.rootView) myView.top else myView.top + this.getTopOffset(myView.parent as View, rootViewId)
    }

    /**
     * Copies the view's drawing cache into a new bitmap. It then paints the bitmap white and draws
     * the view over it, so transparent areas come out white. The view must already be laid out for
     * the drawing cache to have a size.
     */
    fun createViewBitmap(v: View): Bitmap {
        v.isDrawingCacheEnabled = true
        val b = Bitmap.createBitmap(v.drawingCache)
        v.isDrawingCacheEnabled = false
        val c = Canvas(b)
        v.background
        c.drawColor(Color.WHITE)
        v.draw(c)

        return b
    }

    /**
     * createTempFile inserts generated characters between prefix and suffix, e.g.
     * "receipt_<digits>.jpg". It sits outside the try, so its IOException reaches the caller.
     * Compression failures are logged and give null.
     */
    fun saveBitmapToCache(context: Context, bitmap: Bitmap, filename: String): File? {
        val cacheDir = context.cacheDir
        val img = File.createTempFile("${filename}_", ".jpg", cacheDir)
        try {
            val out = FileOutputStream(img)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
            out.close()
            return img
        } catch (e: Throwable) {
            Log.e(TAG, "Error while saving ")
            return null
        }
    }

    fun dpToPx(context: Context, dp: Int): Int {
        val r = context.resources
        // Adding 0.5 before truncation rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
        // + 0.5 = 5.
        val px = (dp.toFloat() * r.displayMetrics.density + 0.5f).toInt()
        return px
    }

    /**
     * Writes the value that getDefaultNotifyMinutes returns; until this runs, that getter falls
     * back to 5.
     */
    fun loadDefaultNotifyMinutes(context: Context, defaultVal: Int){
        PrefsHelper.write(context, "app_data", "default_notify_minutes", defaultVal)
    }

    /**
     * Sizes the buffer from available() and reads once. It returns "" when the asset cannot be
     * opened. A null fileName fails at !!, which is not caught here.
     */
    fun readAssetFile(context: Context, fileName: String?): String {
        var json: String=""
        try {
            val inputStream  = context.assets.open(fileName!!)
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            // byte buffer into a string

            json = String(buffer, Charsets.UTF_8)
        } catch (ex: IOException) {
            Log.e(TAG, "File non trovato nella cartella asset")
        }

        return json
    }

    /**
     * Returns the string resource named by word, or word itself if there is none.
     */
    fun getStringByName(context: Context, word: String?): String? {
        var result = word
        val idWord = context.resources.getIdentifier(word, "string", context.packageName)
        if (idWord != 0) {
            try {
                result = context.resources.getString(idWord)
            } catch (e: Resources.NotFoundException) {
                Log.e("Utils", e.message ?: "")
            }
        }
        return result
    }

    fun saveLastUserId(context: Context, value: String){
        PrefsHelper.write(context, "app_data", "last_user_id", value)
    }

    fun clearLastUserId(context: Context){
        PrefsHelper.remove(context, "app_data", "last_user_id")
    }

    fun getLastLicensePlate(context: Context): String {
            // Returns "" when no plate has been saved.
            val buffer: String = PrefsHelper.read(context, "app_data", "last_license_plate", "")!!
            return buffer
    }

    fun setLastLicensePlate(context: Context, licensePlate: String){
        PrefsHelper.write(context, "app_data", "last_license_plate", licensePlate)
    }

    fun clearLastLicensePlate(context: Context){
        PrefsHelper.remove(context, "app_data", "last_license_plate")
    }

    /**
     * Input uses the keys "colore", "descrizione" and "id_targa". Only keys present in the map are
     * written, so values for missing keys remain from earlier saves.
     */
    fun saveLicensePlateInfo(context: Context, licensePlateInfo: HashMap<String, String>) {
        licensePlateInfo["colore"]?.let {
            PrefsHelper.write(context, "app_data", "last_license_plate_color", it)
        }
        licensePlateInfo["descrizione"]?.let{
            PrefsHelper.write(context, "app_data", "last_license_plate_description", it)
        }
        licensePlateInfo["id_targa"]?.let{
            PrefsHelper.write(context, "app_data", "last_license_plate_id", it)
        }
    }

    fun clearLastLicensePlateInfo(context: Context){
        PrefsHelper.remove(context, "app_data", "last_license_plate_color")
        PrefsHelper.remove(context, "app_data", "last_license_plate_description")
        PrefsHelper.remove(context, "app_data", "last_license_plate_id")
    }

    /**
     * Returns null unless all three values are stored. The map it returns uses "color",
     * "description" and "id", not the keys saveLicensePlateInfo accepts.
     */
    fun getLastLicensePlateInfo(context: Context): HashMap<String, String>? {

        val color: String? = PrefsHelper.read(context, "app_data", "last_license_plate_color", null)
        val description: String? = PrefsHelper.read(context, "app_data", "last_license_plate_description", null)
        val id: String? = PrefsHelper.read(context, "app_data", "last_license_plate_id", null)

        if (color != null && description != null && id != null) {
            val licensePlateInfo = HashMap<String, String>()
            licensePlateInfo["color"] = color
            licensePlateInfo["description"] = description
            licensePlateInfo["id"] = id
            return licensePlateInfo
        }

        return null
    }

    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context): String? {
        // From Android 8.0 this value is scoped per app signing key and user.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        return androidId
    }

    /**
     * Keeps only parkings with a positive session id, start date, end date and plate, dropping
     * those that are paid and ended before server-adjusted now. Unpaid ended parkings stay. The
     * list is always written back, so when reading fails the file becomes an empty list.
     */
    fun removeExpiredParkings(context: Context) {
        val parkings: ArrayList<Parking> = readParkings(context)
        val newParkings: ArrayList<Parking> = ArrayList<Parking>()

        if (parkings != null) {
            for (i in parkings.indices) {

                if (parkings.get(i).sessionId > 0 &&
                    parkings.get(i).startDate != null &&
                    parkings.get(i).endDate != null &&
                    parkings.get(i).plateNumber != null &&
                    !(parkings.get(i).paid && parkings.get(i).endDate.before(getNowWithOffset()))){
                    newParkings.add(parkings.get(i))
                }

            }
        }
        saveParkings(context, newParkings)
    }

    /**
     * Device time shifted by secondsOffset: with an offset of 5, a device time of 10:00:00 becomes
     * 10:00:05.
     */
    fun getNowWithOffset(): Date {
        val c = Calendar.getInstance()
        c.add(Calendar.SECOND, secondsOffset);
        return c.time
    }

    /**
     * Finds, in the SD_Comuni list of maps, the Comune under "comune" whose id equals
     * SD_CurrentComuneId. It returns null when either session value is missing or no id matches.
     * An entry without "comune" throws at !!.
     */
    fun getCurrentComune() : Comune?{
        @Suppress("UNCHECKED_CAST")
        val comuni = SessionData.get("SD_Comuni") as List<Map<String, Comune>>?
        val comuneId = SessionData.get("SD_CurrentComuneId") as Int?
        if (comuneId != null && comuni != null) {
            Log.d(TAG, "getCurrentComune .. looking for id")
            for (c: Map<String, Comune> in comuni){
                val comune = c.get("comune")!!
                if (comuneId == comune.id) {
                    return comune
                }
            }
            Log.d(TAG, "getCurrentComune ..  id comune NOT FOUND")
        } else {
            Log.d(TAG, "getCurrentComune ..  comuneId OR getComuni are NULL")
        }
        return null
    }

    /**
     * Sets seconds and milliseconds to zero, like:
     * input = 12:10:10.563 returns 12:10:00.000
     */
    fun truncateSeconds(d: Date): Date {
        val c = Calendar.getInstance()
        c.time = d

        c[Calendar.SECOND] = 0
        c[Calendar.MILLISECOND] = 0
        return c.time
    }

    /**
     * minutes between two dates, truncating the seconds for the computation
     */
    fun minutesBetween(from: Date, to: Date): Int {
        // Counts whole epoch seconds, adds 1, then divides by 60. From x:00:00.000 to x:04:59.000
        // this gives 299 + 1 = 300 seconds, so 5 minutes. A to that is equal to or before from
        // gives 0.
        var minutes = 0L
        if (to.time > from.time) {
            val seconds = ((to.time + 1) / 1000).toInt() - (from.time / 1000).toInt() + 1
            minutes = (seconds / 60).toLong()
        }
        return minutes.toInt()
    }

    /**
     * Adds 1 ms to the difference, then floors to seconds: 1999 ms gives 2 and 998 ms gives 0.
     * Equal or reversed dates give 0.
     */
    fun secondsBetween(from: Date, to: Date): Int {
        var seconds = 0L
        if (to.time > from.time) {
            seconds = to.time - from.time + 1
            seconds = (seconds / 1000).toInt().toLong()
        }
        return seconds.toInt()
    }

    /**
     * Accepts "yyyy-MM-dd HH:mm:ss" first, then "yyyy-MM-dd HH:mm" with seconds set to 0. It
     * returns null for anything else. Milliseconds are not set, so they keep the current instant's
     * value.
     */
    fun parseDateTime(day: String): Date? {
        val pattern = Pattern.compile("([0-9]{4})\\-([0-9]{2})\\-([0-9]{2}) ([0-9]{2}):([0-9]{2}):([0-9]{2})")
        val matcher = pattern.matcher(day)
        if (matcher.matches()) {
            val cal: Calendar = Calendar.getInstance()
            cal.set(Calendar.YEAR, matcher.group(1).toInt())
            // Calendar months start at 0, so "03" becomes 2. The default Calendar is lenient, so a
            // month of 13 rolls into the next year.
            cal.set(Calendar.MONTH, matcher.group(2).toInt() - 1)
            cal.set(Calendar.DAY_OF_MONTH, matcher.group(3).toInt())
            cal.set(Calendar.HOUR_OF_DAY, matcher.group(4).toInt())
            cal.set(Calendar.MINUTE, matcher.group(5).toInt())
            cal.set(Calendar.SECOND, matcher.group(6).toInt())
            return cal.time
        }

        val pattern2 = Pattern.compile("([0-9]{4})\\-([0-9]{2})\\-([0-9]{2}) ([0-9]{2}):([0-9]{2})")
        val matcher2 = pattern2.matcher(day)
        if (matcher2.matches()) {
            val cal: Calendar = Calendar.getInstance()
            cal.set(Calendar.YEAR, matcher2.group(1).toInt())
            cal.set(Calendar.MONTH, matcher2.group(2).toInt() - 1)
            cal.set(Calendar.DAY_OF_MONTH, matcher2.group(3).toInt())
            cal.set(Calendar.HOUR_OF_DAY, matcher2.group(4).toInt())
            cal.set(Calendar.MINUTE, matcher2.group(5).toInt())
            cal.set(Calendar.SECOND, 0)
            return cal.time
        }
        return null
    }

    /**
     * Accepts "yyyyMMdd" only. The time of day is not set and stays at the moment of the call.
     */
    fun parseDate(dayTimestamp: String): Date? {
        val pattern = Pattern.compile("([0-9]{4})([0-9]{2})([0-9]{2})")
        val matcher = pattern.matcher(dayTimestamp)
        if (matcher.matches()) {
            val cal: Calendar = Calendar.getInstance()
            cal.set(Calendar.YEAR, matcher.group(1).toInt())
            cal.set(Calendar.MONTH, matcher.group(2).toInt() - 1)
            cal.set(Calendar.DAY_OF_MONTH, matcher.group(3).toInt())
            return cal.time
        }
        return null
    }

    fun buildPriceIntervalPlain(context: Context, startDate: Date, endDate: Date): String {
        // Picks the same-day template when both dates format to the same dd/MM/yyyy. Placeholders
        // the chosen template lacks are simply not replaced.
        val priceStr = if (formatDate(startDate) == formatDate(endDate)) context.resources.getString(R.string.price_interval_same_day) else context.resources.getString(R.string.price_interval)

        val n = SimpleDateFormat("HH:mm")
        // Day and month names come from the default locale.
        val d = SimpleDateFormat("EEEE, dd MMMM yyyy")
        return priceStr.replace("{ORA_INIZIO}", n.format(startDate))
            .replace("{DATA_INIZIO}", d.format(startDate))
            .replace("{ORA_FINE}", n.format(endDate))
            .replace("{DATA_FINE}", d.format(endDate))

    }

    /**
     * Same as buildPriceIntervalPlain, but each value is wrapped in <b> tags for HTML display.
     */
    fun buildPriceIntervalHtml(context: Context, startDate: Date, endDate: Date): String {
        val priceStr = if (formatDate(startDate) == formatDate(endDate)) context.resources.getString(R.string.price_interval_same_day) else context.resources.getString(R.string.price_interval)

        val n = SimpleDateFormat("HH:mm")
        val d = SimpleDateFormat("EEEE, dd MMMM yyyy")
        return priceStr.replace("{ORA_INIZIO}", "<b>" + n.format(startDate) + "</b>")
            .replace("{DATA_INIZIO}", "<b>" + d.format(startDate) + "</b>")
            .replace("{ORA_FINE}", "<b>" + n.format(endDate) + "</b>")
            .replace("{DATA_FINE}", "<b>" + d.format(endDate) + "</b>")

    }

    fun addMinutes(date: Date, minutes: Int): Date {
        val cal = Calendar.getInstance()
        cal.time = date
        cal.add(Calendar.MINUTE, minutes)
        return cal.time
    }

    /**
     * The minutes are always "00", so 14:37 gives a key ending "1400". The key has the same length
     * as the formatMinuteKey output for 14:37, which ends "1437".
     */
    fun formatHourKey(date: Date): String {
        val dfh = SimpleDateFormat("yyyyMMddHH")
        return dfh.format(date) + "00"
    }

    /**
     * Minutes are added before formatting, so hour and day rollover come from Calendar: 14:50 plus
     * 15 gives a key ending "1500".
     */
    fun formatHourKeyAfterMinutes(date: Date, minutes: Int): String {
        val cal = Calendar.getInstance()
        cal.time = date
        cal.add(Calendar.MINUTE, minutes)
        val dfh = SimpleDateFormat("yyyyMMddHH")
        return dfh.format(cal.time) + "00"
    }

    fun formatMinuteKey(date: Date): String {
        val dfh = SimpleDateFormat("yyyyMMddHHmm")
        return dfh.format(date)
    }

    fun formatTimestamp(date: Date): String? {
        val dfh = SimpleDateFormat("yyyyMMddHHmmss")
        return dfh.format(date)
    }

    /**
     * Accepts "yyyyMMddHHmm". Seconds and milliseconds are not set and keep the values from the
     * moment of the call.
     */
    fun parseMinuteTimestamp(minuteTimestamp: String): Date? {
        val pattern = Pattern.compile("([0-9]{4})([0-9]{2})([0-9]{2})([0-9]{2})([0-9]{2})")
        val matcher = pattern.matcher(minuteTimestamp)
        if (matcher.matches()) {
            val cal: Calendar = Calendar.getInstance()
            cal.set(Calendar.YEAR, matcher.group(1).toInt())
            cal.set(Calendar.MONTH, matcher.group(2).toInt() - 1)
            cal.set(Calendar.DAY_OF_MONTH, matcher.group(3).toInt())
            cal.set(Calendar.HOUR_OF_DAY, matcher.group(4).toInt())
            cal.set(Calendar.MINUTE, matcher.group(5).toInt())

            return cal.time
        }

        return null
    }


    /**
     * A key ending "1400" becomes one ending "1359", with day rollover handled by Calendar. An
     * unparsable key gives a null date, and setting it throws.
     */
    fun minusOneMinute(timestamp: String): String {
        val datetime = parseMinuteTimestamp(timestamp)
        val c = Calendar.getInstance()
        c.time = datetime
        c.add(Calendar.MINUTE, -1)
        return formatMinuteKey(c.time)
    }

    fun getTestMode(): Boolean {
        return testMode
    }

    fun setTestMode(tm: Boolean) {
        testMode = tm
    }

    /**
     * Splits a duration into [seconds, minutes, hours, days]
     */
    fun splitDuration(secondsDuration: Int): IntArray {
        val s = secondsDuration % 60
        val m = secondsDuration / 60 % 60
        val h = secondsDuration / (60 * 60) % 24
        val t = secondsDuration / (60 * 60 * 24)

        return intArrayOf(s, m, h, t)
    }

    /**
     * Converts minutes to seconds and splits them, ignoring the seconds part. It joins days, hours
     * and minutes with the localized "and" and chooses singular or plural per part. 1500 minutes
     * gives "1 <day> <and> 1 <hour>". Zero or negative input gives "".
     */
    fun formatDuration(context: Context, totSelectedMinutes: Int): String {

        val r = context.resources
        val minuteStr = r.getString(R.string.minute)
        val minutesStr = r.getString(R.string.minutes)
        val hourStr = r.getString(R.string.hour)
        val hoursStr = r.getString(R.string.hours)
        val dayStr = r.getString(R.string.day)
        val daysStr = r.getString(R.string.days)
        val andStr = r.getString(R.string.and)

        val duration = splitDuration(totSelectedMinutes * 60)
        var u = ""

        if (duration[3] > 0) {
            u += duration[3]
            if (duration[3] == 1) u += " " + dayStr else u += " " + daysStr
        }

        if (duration[2] > 0) {
            if (u.length > 0) u += " $andStr "
            u += duration[2]
            if (duration[2] == 1) u += " " + hourStr else u += " " + hoursStr
        }

        if (duration[1] > 0) {
            if (u.length > 0) u += " $andStr "
            u += duration[1]
            if (duration[1] == 1) u += " " + minuteStr else u += " " + minutesStr
        }

        return u
    }

    /**
     * Rebuilds the stored parkings from the server list, with each server ticket becoming a new
     * Parking. Zone, minutes and paid come from the matching local parking. So do receipt
     * code, selected minutes and price when the server lacks them. Paid ones are dropped, and a
     * null list leaves the store untouched.
     */
    fun mergeParkings(context: Context, sessions: List<ParkingTicket>?) {
        // Indexes stored parkings by sessionId. If ids repeat, the later one wins.
        val localKey = HashMap<Int, Parking>()
        for (ps: Parking in readParkings(context)) {
            localKey.put(ps.sessionId, ps)
        }

        val results =  ArrayList<Parking>()

        sessions?.let{
            Log.i(TAG, "Check tot parkings active from server = ${sessions.size}")
            for (p: ParkingTicket in it) {
                var parking = Parking()
                val sessionId = p.id.toInt()
                Log.d(TAG, "Parking id = $sessionId")
                val localParking: Parking? = localKey.get(sessionId)
                localParking?.let {
                    Log.d(TAG, "Found an OLD parking with same id")
                }
                parking.sessionId = sessionId
                parking.receiptCode = p.authCode
                Log.d(TAG, "Auth code = ${p.authCode}")
                Log.d(TAG, "Auth code after read  = ${parking.receiptCode}")
                parking.startDate = ParkingUtils.parseDateTime(p.dataInizioSosta)
                Log.d(TAG, "Start date = ${p.dataInizioSosta} > ${parking.startDate}")
                p.dataFineSosta?. let {
                    parking.endDate = ParkingUtils.parseDateTime(it)
                    Log.d(TAG, "End date = ${p.dataFineSosta} > ${parking.endDate}")
                }
                parking.plateNumber = p.targa
                Log.d(TAG, "License plate = ${p.targa} > ${parking.plateNumber}")
                p.costo?. let {
                    parking.amount = p.costo!!.toFloat()
                    Log.d(TAG, "Price = ${p.costo} > ${parking.amount}")
                }
                parking.paymentId = p.idTariffa
                val selectedMinutes: String? = p.idSistemaPagamento
                Log.d(TAG, "Id sistema di pagamento = $selectedMinutes")
                if (selectedMinutes != null) parking.selectedMinutes = selectedMinutes.toInt()
                p.fee?. let {
                    parking.price = p.fee!!.toFloat()
                    Log.d(TAG, "Fee = ${p.fee} > ${parking.price}")
                }
                // A ticket reported as not in progress, and ending after it started, is marked
                // notified.
                p.inCorso?.let {
                    if (it == false){
                        if (parking.endDate.after(parking.startDate)){
                            parking.notified = true
                        }
                    }
                }
                localParking?.let {
                    if (parking.receiptCode.isNullOrEmpty()){
                        parking.receiptCode = it.receiptCode
                    }
                    // fill the data from the parking on the device
                    parking.zone = it.zone
                    parking.minutes = it.minutes
                    parking.paid = it.paid
                    // if from server is null
                    if (parking.selectedMinutes == null) parking.selectedMinutes = it.selectedMinutes
                    if (parking.price == null) parking.price = it.price
                    // Removing matched ids leaves only device-only parkings for the second pass
                    // below.
                    localKey.remove(sessionId)
                }?: kotlin.run {
                    Log.d(TAG, "This parking was not found on the device")
                }
                // The paid flag comes only from the local copy, and parkings marked paid are not
                // kept.
                if (!parking.paid) results.add(parking)
            }
            // parkings known only on the device
            val sortedParkings = ArrayList(localKey.keys)
            // Device-only parkings are added in descending id order.
            Collections.sort(sortedParkings, Collections.reverseOrder())
            for (id: Int in sortedParkings) {
                val parking = localKey[id]
                val now: Date = ParkingUtils.getNowWithOffset()
                // if it's expired and still unpaid then add it
                if (parking!!.endDate != null && now.after(parking.endDate) && !parking.paid) {
                    Log.d(TAG, "The parking id = ${parking.sessionId} has end date = ${parking.endDate} and is not discarded SO KEEP IT")
                    results.add(parking)
                }
            }
            // Saved only when a server list was given, which is inside the let block.
            ParkingUtils.saveParkings(context, results)
        }
    }

    /**
     * Request code of the alarm for a parking and notification type
     */
    fun buildRequestCode(id: Int, type: Int): Int {
        return id * 10 - type
    }

    /**
     * Sets an alarm minutes before endDate with seconds zeroed; an end of 18:30:45 with minutes 5
     * fires at 18:25:00. The same request code and intent replace any earlier alarm for that
     * parking and type. From API 31, nothing is scheduled when exact alarms are not permitted, and
     * no error is reported.
     */
    fun scheduleParkingNotification(context: Context, endDate: Date, minutes: Int, parkingId: Int, type: Int) {
        Log.d(TAG, "createParkingNotification for parking id  = $parkingId")
        Log.d(TAG, "minutes before = $minutes")
        // create/update alarm!
        val cal = Calendar.getInstance()
        cal.time = endDate
        cal.add(Calendar.MINUTE, -minutes)
        cal[Calendar.SECOND] = 0
        val time = cal.timeInMillis

        val reqCode = ParkingUtils.buildRequestCode(parkingId, type)
        val myIntent = Intent(context, NotificationAlertReceiver::class.java)
        myIntent.action = "it.norrezo.android.parkappy.intent.RECEIVE"
        myIntent.addCategory("it.norrezo.android.parkappy")
        myIntent.putExtra("parking_id", parkingId)
        myIntent.putExtra("type", type)
        Log.d(TAG, "Crea la notifica di parcheggio con req code = "+reqCode +" p.id = "+parkingId + " e type = "+ type)
        // Below API 23, flags stay 0 because FLAG_IMMUTABLE does not exist there.
        val pi: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getBroadcast(context, reqCode, myIntent, PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getBroadcast(context, reqCode, myIntent, 0)
        }
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "Crea la notifica con setExactAndAllowWhileIdle")
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms())
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi)
        } else {
            Log.d(TAG, "Crea la notifica con setExact")
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pi)
        }
    }

    /**
     * Rebuilds the same action, component, category and request code used when scheduling.
     * PendingIntent matching ignores extras, so those four fields decide which alarm is cancelled.
     */
    fun cancelParkingNotification(context: Context, parkingId: Int, type: Int) {

        val reqCode: Int = ParkingUtils.buildRequestCode(parkingId, type)

        val myIntent = Intent(context, NotificationAlertReceiver::class.java)
        myIntent.action = "it.norrezo.android.parkappy.intent.RECEIVE"
        myIntent.addCategory("it.norrezo.android.parkappy")
        myIntent.putExtra("parking_id", parkingId)
        myIntent.putExtra("type", type)


        val pi: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getBroadcast(context, reqCode, myIntent,  PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getBroadcast(context, reqCode, myIntent, 0)
        }
        Log.d(TAG, "Elimina la notifica di parcheggio con req code = "+reqCode +" p.id = "+parkingId + " e type = "+ type)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pi)

    }

    /**
     * Moves one day forward and zeroes hour and minute. Seconds and milliseconds are kept, so
     * 23:10:42 becomes 00:00:42 of the next day.
     */
    fun startOfNextDay(d: Date): Date {
        val cal = Calendar.getInstance()
        cal.time = d
        cal.add(Calendar.DAY_OF_MONTH, 1)
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        return cal.time
    }

    fun setNotifyWhenParkingEnd(context: Context, ac: Boolean) {
        PrefsHelper.write(context, "app_data", "notify_when_parking_end", ac)
    }

    fun isNotifyWhenParkingEnd(context: Context): Boolean {
        // Defaults to true when never set.
        return PrefsHelper.read(context, "app_data", "notify_when_parking_end", true)
    }

    fun setSaveCreditCardData(context: Context, ac: Boolean) {
        PrefsHelper.write(context, "app_data", "save_credit_card_data", ac)
    }

    fun isSaveCreditCardData(context: Context): Boolean? {
        // Defaults to false when never set.
        return PrefsHelper.read(context, "app_data", "save_credit_card_data", false)
    }

    fun getDefaultNotifyMinutes(context: Context): Int {
        // Falls back to 5 minutes until loadDefaultNotifyMinutes stores a value.
        val dnm: Int = PrefsHelper.read(context, "app_data", "default_notify_minutes", 5)
        return dnm
    }

    /**
     * Exact alarms are always allowed below API 31; from there the user can withhold them.
     */
    fun canScheduleExactAlarms(context: Context): Boolean {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()
    }

    /**
     * Counters live in the separate "user_data" preferences file and read as 0 until set.
     */
    fun getUserCounter(context: Context, counterName: String): Int {
        return PrefsHelper.read(context, "user_data", counterName, 0)
    }

    fun setUserCounter(context: Context, counterName: String, newValue: Int) {
        PrefsHelper.write(context, "user_data", counterName, newValue)
    }
}
