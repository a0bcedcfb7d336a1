/*
 * Holds one API reply carrying a user record, plus an action name, a status and an optional code
 * and message, read from the JSON keys named in each annotation.
 */
package it.norrezo.android.parkappy.model.api

import response.ApiResponseData
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import it.norrezo.android.parkappy.model.User

@JsonClass(generateAdapter = true)
data class GetUserData(
    @Json(name = "api_action")
    val apiAction: String,
    @Json(name = "status")
    override val status: String,
    @Json(name = "code")
    override val code: String?,
    @Json(name = "message")
    override val message: String?,
    @Json(name = "user")
    val user: User
) : ApiResponseData()
