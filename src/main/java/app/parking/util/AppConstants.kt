package app.parking.util

import android.os.Build
import com.google.android.gms.maps.model.LatLng
import java.util.Locale

/**
 * Device and app values sent as XAO-* headers and shown in support messages, and the payment mode.
 */
object AppConstants {
    @JvmField val MODEL: String = Build.MODEL ?: ""
    @JvmField val OS_VERSION: String = Build.VERSION.RELEASE ?: ""
    @JvmField val LANGUAGE: String = Locale.getDefault().language
    @JvmField val locale: String = Locale.getDefault().toString()
    @JvmField val deviceModel: String = MODEL
    @JvmField val deviceBrand: String = Build.BRAND ?: ""
    @JvmField val DEVICE_INFO: String = "$deviceBrand $MODEL"
    @JvmField val SYSTEM_INFO: String = "Android $OS_VERSION (API ${Build.VERSION.SDK_INT})"
    @JvmField val appName: String = DEVICE_INFO
    @JvmField val appVersion: String = SYSTEM_INFO
    // The whole of Italy at zoom 5.
    @JvmField val DEFAULT_MAP_CENTER: LatLng = LatLng(42.5, 12.5)

    /**
     * What a payment buys; value is stored in the credit card preferences.
     */
    enum class ParkingMode(val value: Int) {
        NEW_PARKING(0), EXTEND_PARKING(1), SUBSCRIPTION(2);

        companion object {
            @JvmStatic
            fun fromValue(value: Int): ParkingMode = values().first { it.value == value }
        }
    }
}
