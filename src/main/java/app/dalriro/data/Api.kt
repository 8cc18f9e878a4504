package app.dalriro.data

import app.dalriro.TransferSpeed
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink

/**
 * The Dalriro v1 API, spoken with OkHttp over JSON.
 */
class Api(private val base: String, private val token: String? = null) {

    /** GET /root on this server. */
    suspend fun root(): RootInfo = get("$base/root".toHttpUrl())

    /** Every item directly under [parent] (null = the top level); only folders when [foldersOnly]. */
    suspend fun list(parent: Int?, foldersOnly: Boolean = false): List<Item> {
        // A null parent is sent as "root".
        val url = "$base/files".toHttpUrl().newBuilder()
            .addQueryParameter("parent", parent?.toString() ?: "root")
            .apply { if (foldersOnly) addQueryParameter("type", "folder") }
            .build()
        return pages(url)
    }

    /** The starred items. */
    suspend fun favorites(): List<Item> {
        val url = "$base/files".toHttpUrl().newBuilder()
            .addQueryParameter("favorites", "1")
            .build()
        return pages(url)
    }

    /** The items in the trash. */
    suspend fun trashed(): List<Item> {
        val url = "$base/files".toHttpUrl().newBuilder()
            .addQueryParameter("trashed", "1")
            .build()
        return pages(url)
    }

    /** Search for [text] in names, or in file contents when [contents]. */
    suspend fun search(text: String, contents: Boolean): List<Item> {
        val url = "$base/files".toHttpUrl().newBuilder()
            .addQueryParameter("q", text)
            .addQueryParameter("scope", if (contents) "content" else "name")
            .build()
        return pages(url)
    }

    /** Every item of the listing at [url], following nextCursor until the server stops giving one. */
    private suspend fun pages(url: HttpUrl): List<Item> {
        val out = mutableListOf<Item>()
        var cursor: Int? = null
        do {
            val next = url.newBuilder().apply { cursor?.let { addQueryParameter("cursor", it.toString()) } }
            val page: Page = get(next.build())
            out += page.data
            cursor = page.nextCursor
        } while (cursor != null)
        return out
    }

    /** Rename item [id] to [name]. */
    suspend fun rename(id: Int, name: String): String {
        val body = buildJsonObject { put("name", name) }
        return change("PATCH", "files/$id", body, "This token cannot change files. It needs write access.")
    }

    /** Move item [id] into folder [folder] (a folder id, or "root"). */
    suspend fun move(id: Int, folder: String): String {
        val body = buildJsonObject { put("folder", folder) }
        return change("PATCH", "files/$id", body, "This token cannot change files. It needs write access.")
    }

    /** Copy item [id] into folder [folder]. Returns the id of the copy, when the answer names one. */
    suspend fun copy(id: Int, folder: String): Int? {
        val body = buildJsonObject { put("folder", folder) }
        // Returns null instead of throwing when the answer text is not an Item.
        return createdId(change("POST", "files/$id/copy", body, "This token cannot add files. It needs write access."))
    }

    /** Create a folder under [parent]. Returns its id, when the answer names one. */
    suspend fun makeFolder(parent: Int?, name: String): Int? {
        val body = buildJsonObject {
            put("parent", parent?.toString() ?: "root")
            put("name", name)
        }
        return createdId(change("POST", "files", body, "This token cannot create folders. It needs write access."))
    }

    /** The id of the item the server answered with, or null when the answer is not an item. */
    private fun createdId(text: String): Int? = runCatching { json.decodeFromString<Item>(text).id }.getOrNull()

    /**
     * OkHttp rejects PUT, POST and PATCH without a body, so a null body becomes an empty one for
     * those. DELETE goes without a body.
     */
    private suspend fun change(method: String, path: String, body: JsonObject?, forbidden: String): String {
        val request = authorized("$base/$path")
            .method(
                method,
                body?.toString()?.toRequestBody("application/json".toMediaType())
                    ?: when (method) {
                        "PUT", "POST", "PATCH" -> ByteArray(0).toRequestBody()
                        else -> null
                    },
            )
            .build()

        val (status, text) = raw(request, client)
        if (status in 200..299) return text
        val problem = runCatching { json.decodeFromString<Problem>(text) }.getOrNull()
        throw when (status) {
            403 -> ApiException(forbidden, 403)
            404 -> ApiException("The server answered \u201cnot found\u201d. The item may have been moved or removed, or the server may need a newer version of Dalriro.", 404)
            // Only "parent_trashed" gets its own message. Any other 409 is taken as a name clash.
            409 -> ApiException(
                if (problem?.error == "parent_trashed") "The folder it was in is in the trash too. Restore that folder first."
                else "Something with that name already exists here.",
                409,
            )
            422 -> ApiException(problem?.message ?: "The server refused that.", 422)
            else -> failure(status)
        }
    }

    /** Stream `GET /$path` to [out], reporting [onProgress] (read, total). */
    suspend fun download(
        path: String,
        query: Map<String, String> = emptyMap(),
        out: OutputStream,
        onProgress: (Long, Long?) -> Unit,
    ) {
        val url = "$base/$path".toHttpUrl().newBuilder()
            .apply { query.forEach { (k, v) -> addQueryParameter(k, v) } }
            .build()
        val request = authorized(url.toString()).header("Accept", "*/*").build()

        try {
            // The blocking execute runs on the IO dispatcher. Cancelling the coroutine interrupts
            // that thread and ends the read loop.
            runInterruptible(Dispatchers.IO) {
                transfer.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw failure(response.code)
                    // contentLength() is -1 when the length is unknown, as with a streamed zip.
                    // The estimate header is used then, and total stays null if neither is
                    // present.
                    val total = response.body.contentLength()
                        .takeIf { it >= 0 }
                        ?: response.header("X-Zip-Estimated-Size")?.toLongOrNull()
                    var read = 0L
                    response.body.byteStream().use { input ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                            // Counts each chunk as it is read, so the speed reflects bytes
                            // received, not bytes written to out.
                            TransferSpeed.record(TransferSpeed.Direction.Down, n.toLong())
                            read += n
                            onProgress(read, total)
                        }
                    }
                }
            }
        } catch (_: IOException) {
            // A cancelled download ends quietly; only a broken line is reported.
            coroutineContext.ensureActive()
            // Reached only when the coroutine is still active. ensureActive throws
            // CancellationException for a cancelled download, so cancelling never shows this
            // message.
            throw ApiException("The download was interrupted. Check your connection.")
        }
    }

    // ── Upload — resumable, chunked. ──

    /**
     * Open an upload session for a file at [path], [size] bytes long,
     * whose bytes hash to [fingerprint]. The server may answer that it already
     * has those bytes and hands back their sha256.
     */
    suspend fun startUpload(path: String, size: Long, fingerprint: String): StartResult {
        val body = buildJsonObject {
            put("path", path)
            put("size", size)
            put("fingerprint", fingerprint)
        }.toString().toRequestBody("application/json".toMediaType())
        val (status, text) = raw(
            authorized("$base/uploads").post(body).build(),
            transfer,
        )
        val problem = runCatching { json.decodeFromString<Problem>(text) }.getOrNull()
        return when {
            // The Problem decode above runs for every status and is simply null when the text is
            // not one.
            status == 200 || status == 201 -> StartResult.Started(json.decodeFromString<UploadState>(text))
            status == 409 && problem?.error == "exists" -> StartResult.Exists(problem.sha256)
            status == 403 -> throw ApiException("This token cannot upload. It needs write access.", 403)
            // Checked before the plain 422 branch so a quota refusal, whether named by error code
            // or by "space" in the message, gets the storage message.
            status == 422 && (problem?.error == "quota" || problem?.message?.contains("space", ignoreCase = true) == true) ->
                throw ApiException("Not enough storage space left.", 422)
            status == 422 -> throw ApiException(problem?.message ?: "The server refused this file.", 422)
            else -> throw failure(status)
        }
    }

    /**
     * Send the chunk [data] that begins at [offset] — where the server says the
     * upload stands. A 409 carries the true position back, which is how a
     * resumed upload re-aligns after an interruption. [progress] reports bytes
     * handed to the network as they happen.
     */
    suspend fun appendChunk(
        id: String,
        offset: Long,
        data: ByteArray,
        progress: (sent: Int) -> Unit,
    ): UploadState {
        // The chunk's length is known up front, so OkHttp sends a Content-Length rather than
        // chunked encoding.
        val body = ProgressBody(data, progress)
        val (status, text) = raw(
            authorized("$base/uploads/$id")
                .patch(body)
                .header("Upload-Offset", offset.toString())
                .build(),
            transfer,
        )
        // A 409 is not an error here: its body is an UploadState holding the server's true offset,
        // which the caller must use for the next chunk.
        return if (status in 200..299 || status == 409) json.decodeFromString<UploadState>(text)
        else if (status == 413) throw ApiException("The server refused a chunk of this file.", 413)
        else throw failure(status)
    }

    /** Discard an upload that will not be finished. Best-effort: failures are ignored. */
    suspend fun cancelUpload(id: String) {
        // raw never throws on status, and runCatching swallows network errors, so nothing from
        // this call reaches the caller.
        runCatching {
            raw(authorized("$base/uploads/$id").delete().build(), client)
        }
    }

    /** Reopen an upload after losing touch with the session — where is it? */
    suspend fun uploadState(id: String): UploadState = get("$base/uploads/$id".toHttpUrl())

    // ── Account ──

    suspend fun usage(): Usage = try {
        get("$base/usage".toHttpUrl())
    } catch (e: ApiException) {
        // The route 404s on a server built before it existed.
        if (e.status == 404) {
            // Rewrapped with a message that names the likely cause. Other failures pass through
            // unchanged.
            throw ApiException(
                "The storage overview needs a newer version of the Dalriro server.",
                404,
            )
        }
        throw e
    }

    // ── Lifecycle mutations — each returns the server's answer text ──

    suspend fun trash(id: Int) = change("DELETE", "files/$id", null, "This token cannot move files to the trash.")

    /**
     * POST with no JSON, so change() sends an empty body.
     */
    suspend fun restore(id: Int) = change("POST", "files/$id/restore", null, "This token cannot restore from the trash.")

    suspend fun purge(id: Int) = change("DELETE", "trash/$id", null, "This token cannot delete from the trash.")

    suspend fun emptyTrash() = change("DELETE", "trash", null, "This token cannot delete from the trash.")

    /** Star [id] with PUT, or unstar it with DELETE. */
    suspend fun setFavorite(id: Int, on: Boolean) = change(
        if (on) "PUT" else "DELETE",
        "files/$id/favorite",
        null,
        "This token cannot star things. It needs write access.",
    )

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        // 30 s bounds the whole call, body included. This suits the small JSON calls but not file
        // transfers.
        internal val client = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build()
        /** Streaming: whole file in one call, so no total-call timeout. */
        internal val transfer = client.newBuilder()
            .callTimeout(0, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        /** Clean and validate what the person typed. null when it isn't a URL. */
        fun normalize(address: String): String? {
            val trimmed = address.trim()
            if (trimmed.isEmpty()) return null
            val url = (if ("://" in trimmed) trimmed else "https://$trimmed").trimEnd('/')
            val withApi = if (url.endsWith("/api/v1")) url else "$url/api/v1"
            // Returns null when HttpUrl cannot parse the result, for example a scheme other than
            // http or https.
            return if (withApi.toHttpUrlOrNull() != null) withApi else null
        }

        /** The site base a share link lives under: the API base minus /api/v1. */
        fun site(base: String): String = base.removeSuffix("/api/v1")

        /** What a non-2xx answer became, for messages. */
        internal fun failure(status: Int) = when (status) {
            401 -> ApiException("The server did not accept the token.", 401)
            429 -> ApiException("Too many requests. Wait a moment.", 429)
            else -> ApiException("The server answered $status.", status)
        }

        /**
         * Send and keep the status AND the body — for the calls whose meaning is
         * in the status code. On a dead line we say so, unless the call was cancelled.
         */
        private suspend fun raw(request: Request, within: OkHttpClient): Pair<Int, String> = try {
            // Never throws on status. Every code, with its body, goes back to the caller to
            // interpret.
            runInterruptible(Dispatchers.IO) {
                within.newCall(
                    request.newBuilder().header("Accept", "application/json").build(),
                ).execute().use { it.code to it.body.string() }
            }
        } catch (_: IOException) {
            // runInterruptible interrupts the thread on cancellation, which OkHttp surfaces as an
            // IOException. This check turns that back into cancellation before any network
            // message.
            coroutineContext.ensureActive()
            throw ApiException("Could not reach the server. Check the address and your connection.")
        }

        /** Confirm [base]/ping is a Dalriro server. Throws a named error otherwise. */
        suspend fun ping(base: String) {
            val ping = runCatching {
                val request = Request.Builder().url("$base/ping").build()
                json.decodeFromString<Ping>(send(request))
            }
            (ping.exceptionOrNull() as? ApiException)?.let { throw it }
            // Either decoding failed with a non-ApiException error or it succeeded. In both cases
            // only app == "dalriro" passes.
            if (ping.getOrNull()?.app != "dalriro") {
                throw ApiException("That address does not look like a Dalriro server.")
            }
        }

        /** Trade a sign-in [code] (redeemed only with the [verifier]) for a token. */
        suspend fun exchange(base: String, code: String, verifier: String): String {
            // encodeToString of a String yields a quoted, escaped JSON string, so quotes or
            // backslashes in the code cannot break the body.
            val body = "{\"code\":${json.encodeToString(code)},\"verifier\":${json.encodeToString(verifier)}}"
                .toRequestBody("application/json".toMediaType())
            // No bearer header: this call is what obtains the token.
            val request = Request.Builder().url("$base/connect/token").post(body)
                .header("Accept", "application/json").build()
            return try {
                json.decodeFromString<Exchange>(send(request)).token
            } catch (e: ApiException) {
                // An expired or already used code answers with 400 or 401; name it plainly.
                if (e.status == 400 || e.status == 401) {
                    throw ApiException("The sign-in link had expired or was already used. Try again.", e.status)
                }
                throw e
            }
        }

        /** Request the JSON body. Network failures become a named [ApiException]. */
        private suspend fun send(request: Request): String = withContext(Dispatchers.IO) {
            try {
                runInterruptible {
                    client.newCall(
                        request.newBuilder().header("Accept", "application/json").build(),
                    ).execute().use { response ->
                        val body = response.body.string()
                        // The body is read before the status check. A failing status throws with
                        // the generic message and does not use that text.
                        if (!response.isSuccessful) throw failure(response.code)
                        body
                    }
                }
            } catch (e: ApiException) {
                // Rethrown untouched so a status failure keeps its code and is not mistaken for a
                // network failure.
                throw e
            } catch (_: IOException) {
                throw ApiException("Could not reach the server. Check the address and your connection.")
            }
        }
    }

    /**
     * Goes through send, so any non-2xx throws failure(status) with the code kept. usage() relies
     * on this to spot a 404.
     */
    private suspend inline fun <reified T> get(url: HttpUrl): T =
        json.decodeFromString(send(authorized(url.toString()).build()))

    /** Build a request carrying the bearer [token] when there is one. */
    private fun authorized(url: String): Request.Builder =
        Request.Builder().url(url)
            .apply { token?.let { header("Authorization", "Bearer $it") } }

    /**
     * Streams a chunk to the server and reports how far through the body the
     * bytes have been handed over — from inside [writeTo], which is the only
     * place OkHttp touches them.
     */
    private class ProgressBody(
        private val data: ByteArray,
        private val progress: (sent: Int) -> Unit,
    ) : RequestBody() {
        override fun contentType() = "application/octet-stream".toMediaType()
        override fun contentLength() = data.size.toLong()
        /**
         * Slices of 64 KiB, each flushed, so progress reports what has reached the socket rather
         * than what okio has buffered. The counter restarts at zero on every call, so if the body
         * is written again, progress starts over.
         */
        override fun writeTo(sink: BufferedSink) {
            var sent = 0
            while (sent < data.size) {
                val n = minOf(64 * 1024, data.size - sent)
                // Without the flush, okio would hold the bytes and progress would run ahead of the
                // network.
                sink.write(data, sent, n); sink.flush()
                sent += n
                TransferSpeed.record(TransferSpeed.Direction.Up, n.toLong())
                progress(sent)
            }
        }
    }
}
