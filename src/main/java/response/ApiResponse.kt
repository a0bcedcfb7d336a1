package response

/**
 * Base of the "parkappy" API responses: a status ("ok" on success) and a message (JSON key msg).
 */
abstract class ApiResponse {
    abstract val status: String
    abstract val message: String?
}
