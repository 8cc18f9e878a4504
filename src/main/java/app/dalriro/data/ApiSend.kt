package app.dalriro.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Runs a request off the main thread and returns its body, or throws [ApiException]. */
internal suspend fun sendRequest(request: Request): String = withContext(Dispatchers.IO) {
    // ApiException is not an IOException, so status errors thrown inside this block pass through
    // the catch unchanged.
    try {
        // header() replaces any Accept the caller set, and use() closes the response on every
        // path, including throws.
        Api.client.newCall(request.newBuilder().header("Accept", "application/json").build()).execute().use { response ->
            val body = response.body.string()
            if (!response.isSuccessful) {
                throw ApiException(
                    when (response.code) {
                        401 -> "The server did not accept the token."
                        429 -> "Too many requests. Wait a moment."
                        else -> "The server answered ${response.code}."
                    },
                    response.code,
                )
            }
            body
        }
    } catch (thrown: IOException) {
        // Timeout, refused, unreachable, bad certificate: the one message the user can act on.
        throw ApiException("Could not reach the server. Check the address and your connection.")
    }
}
