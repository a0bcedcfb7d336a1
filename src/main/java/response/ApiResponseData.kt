package response

/**
 * Base of the "appyservices" API responses: status, result code and message (JSON key message).
 * Not related to ApiResponse, so callers can tell the two services apart.
 */
abstract class ApiResponseData {
    abstract val status: String
    abstract val code: String?
    abstract val message: String?
}
