package app.dalriro.data

/** A failed request as something readable, with the HTTP status or 0 when no answer came. */
class ApiException(message: String, val status: Int = 0) : Exception(message)
