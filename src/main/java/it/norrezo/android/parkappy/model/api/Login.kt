package it.norrezo.android.parkappy.model.api

import response.ApiResponseData
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import it.norrezo.android.parkappy.model.User

/**
 * Data Class representing an API response
 *
 * @property apiAction action id string
 * @property status   the result of the operation
 * @property code     the result error code
 * @property message  the result message
 * @property email    user email
 * @property name     user name
 * @property surname  user surname
 * @property user     the User instance
 */
@JsonClass(generateAdapter = true)
data class Login(    // API response
    @Json(name = "api_action")
    val apiAction: String,
    override val status: String,   // ApiResponseData
    override val code: String?,    // ApiResponseData
    override val message: String?, // ApiResponseData
    val email: String?,
    val name: String?,
    val surname: String?,
    @Json(name = "apple_id")
    val appleId: String?,
    @Json(name = "apple_token")
    val appleToken: String?,
    val token: String?,
    val otc: String?,
    val user: User?,
) : ApiResponseData()
