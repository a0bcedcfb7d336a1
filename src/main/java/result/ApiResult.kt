package result

/**
 * One result of an ApiViewModel request: the action it was sent under, its parameters, and either
 * the parsed response (data) or the error text (error).
 */
data class ApiResult(val action: String, val params: Map<String, Any>?, val data: Any?, val error: Any?)
