/*
 * Holds a user's identity, email details and optional string metadata, mapped to and from JSON and
 * Serializable as a whole.
 */
package it.norrezo.android.parkappy.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

/**
 * Asks Moshi for a dedicated adapter for this class.
 */
@JsonClass(generateAdapter = true)
data class User(
  /**
   * User ID
   */
  val id: String,

  /**
   * Nome
   */
  val name: String,

  /**
   * Cognome
   */
  val surname: String,

  /**
   * Email
   */
  val email: String,

  /**
   * Type of email
   */
  @Json(name = "is_private_email")
  val isPrivateEmail: Boolean,

  /**
   * Metadata
   */
  val metadata: Map<String, String>?

) : Serializable
