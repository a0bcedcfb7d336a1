/*
 * Describes one menu entry read from JSON. id and type are required, while the name map, the
 * links, the package name, image and index may be absent.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class MenuItem(
    val id: String,
    val name: Map<String, String>?,
    val url: String?,
    @Json(name = "android_package_name") val androidPackageName: String?,
    @Json(name = "alternative_url") val alternativeUrl: String?,
    val type: String,
    val image: String?,
    val index: String?,
) : Serializable
