package app.dalriro

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import app.dalriro.data.Api
import app.dalriro.data.ApiException
import app.dalriro.data.StartResult
import app.dalriro.data.UploadState
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.security.MessageDigest
import kotlin.coroutines.coroutineContext
import kotlin.math.min
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Owns the upload queue. [run] uploads one file at a time. */
class Uploader(private val app: DalriroApp) {
    /** Upload queue, surfaced directly to Compose so its items are observed. */
    val jobs = mutableStateListOf<UploadJob>()

    /** True while a [TransferService] worker is draining the queue. */
    private var running = false

    private var nextId = 1L

    private val lock = Any()

    /** Bumped whenever a file is stored. */
    var storedTick by mutableIntStateOf(0)
        private set

    val isRunning: Boolean
        get() = synchronized(lock) { running }

    /**
     * Queues [uris] for upload into [folderPath] and starts the transfer service. Adding
     * after the queue has drained discards the finished batch first.
     */
    fun add(uris: List<Uri>, folderPath: String) {
        app.rememberFolder(folderPath)
        // The finished batch is cleared only when nothing is still queued, sending or storing.
        if (jobs.none { it.state.isActive }) jobs.clear()
        for (uri in uris) {
            val (name, size, modified) = describe(uri)
            // Slashes are replaced so a name cannot add folders to the remote path; a blank name
            // becomes "file".
            val safe = name.replace('/', '_').replace('\\', '_').ifBlank { "file" }
            jobs.add(
                UploadJob(
                    id = nextId++,
                    uri = uri,
                    name = safe,
                    size = size,
                    fingerprintTime = modified,
                    remotePath = if (folderPath.isEmpty()) safe else "$folderPath/$safe",
                ),
            )
        }
        // Start the worker only if it is not already draining the queue; otherwise it
        // will pick the new files up on its own.
        synchronized(lock) {
            if (running) return
            running = true
        }
        ContextCompat.startForegroundService(app, Intent(app, TransferService::class.java))
    }

    val isSending: Boolean get() = jobs.any { it.state is JobState.Sending }

    /**
     * Cancels one file: a queued file is marked cancelled at once, a running one is
     * stopped through its handle.
     */
    fun cancel(job: UploadJob) {
        job.cancelRequested = true
        // A queued file is never sent once marked cancelled, because run picks only Queued files.
        if (job.state is JobState.Queued) job.state = JobState.Cancelled
        else job.handle?.cancel()
    }

    fun cancelAll() {
        for (job in jobs.toList()) if (job.state.isActive) cancel(job)
    }

    fun clearFinished() {
        jobs.removeAll { !it.state.isActive }
    }

    fun summary(speed: String? = null): UploadSummary {
        val total = jobs.size
        val active = jobs.any { it.state.isActive }
        var totalBytes = 0L
        for (job in jobs) totalBytes += job.size.coerceAtLeast(0)
        var doneBytes = 0L
        for (job in jobs) {
            // A done file counts its full size; any other file counts the bytes sent so far.
            doneBytes += if (job.state is JobState.Done) job.size.coerceAtLeast(0) else job.sent
        }
        val percent =
            if (totalBytes > 0) ((100L * doneBytes) / totalBytes).toInt().coerceIn(0, 100)
            else 0
        val text =
            if (active) {
                val sending = jobs.firstOrNull { it.state is JobState.Sending }
                if (sending != null) {
                    // Finished and storing files plus one gives the position of the file now being
                    // sent, counted from 1.
                    val finished = jobs.count { !it.state.isActive || it.state is JobState.Storing }
                    val rate = if (speed != null) " · $speed" else ""
                    "Uploading ${finished + 1} of $total$rate · ${sending.name}"
                } else {
                    "Storing files on the server…"
                }
            } else {
                val uploaded = jobs.count { it.state is JobState.Done }
                val skipped = jobs.count { it.state is JobState.Skipped }
                val failed = jobs.count { it.state is JobState.Failed }
                val cancelled = jobs.count { it.state is JobState.Cancelled }
                listOfNotNull(
                        if (uploaded > 0) "$uploaded uploaded" else null,
                        if (skipped > 0) "$skipped skipped" else null,
                        if (failed > 0) "$failed failed" else null,
                        if (cancelled > 0) "$cancelled cancelled" else null,
                    )
                    .joinToString(", ")
                    .ifEmpty { "Nothing uploaded" }
            }
        return UploadSummary(text, percent, active)
    }

    /**
     * Drains the queue, one file at a time. A file added while the worker is running is
     * appended to [jobs] and picked up by the next loop pass; the worker releases its slot
     * only once the storing polls have ended and the queue is empty.
     */
    suspend fun run() {
        try {
            while (true) {
                // Returns only after every storing poll launched in this scope has finished.
                coroutineScope {
                    while (true) {
                        val queued =
                            synchronized(lock) { jobs.firstOrNull { it.state is JobState.Queued } }
                                ?: break
                        send(queued, this)
                    }
                }
                synchronized(lock) {
                    // Checked under the same lock that add reads running with, so add either
                    // sees running still true and leaves the new files to this worker, or sees it
                    // false and starts a new worker.
                    if (jobs.none { it.state is JobState.Queued }) {
                        running = false
                        return
                    }
                }
            }
        } catch (e: Throwable) {
            // A worker that is cancelled or fails releases its slot as well, so the next add
            // starts a new one for the files still queued.
            synchronized(lock) { running = false }
            throw e
        }
    }

    /** Uploads one file; its handle lets [cancel] stop it while bytes move. */
    private suspend fun send(job: UploadJob, scope: CoroutineScope) {
        val api = app.api()
        if (api == null) {
            job.state = JobState.Failed("Not signed in.")
            return
        }
        job.state = JobState.Sending
        var uploadId: String? = null
        try {
            // The handle is a child of the running coroutine, so cancelling it stops only this
            // file, while a cancelled worker still stops the handle too.
            job.handle = Job(coroutineContext[Job])
            withContext(job.handle!! + Dispatchers.IO) {
                // A negative size means the provider gave none; the spool fixes the size and
                // points the uri at the cache file.
                if (job.size < 0) copyToCache(job)
                val start =
                    api.startUpload(
                        path = job.remotePath,
                        size = job.size,
                        fingerprint = "${job.size}-${job.fingerprintTime}",
                    )
                if (start is StartResult.Exists) {
                    // A null hash, when the file cannot be read, never matches and is reported as
                    // a different file.
                    val localHash = sha256(job)
                    job.state =
                        JobState.Skipped(
                            if (start.sha256 != null && localHash == start.sha256) {
                                "Already there"
                            } else {
                                "A different file has this name"
                            }
                        )
                    return@withContext
                }
                val state = (start as StartResult.Started).state
                uploadId = state.id
                val done = transfer(job, api, state)
                if (done.status == "done") {
                    finish(job)
                } else if (done.status == "failed") {
                    job.state = JobState.Failed(done.error ?: "The server could not store the file.")
                } else {
                    job.state = JobState.Storing
                    job.sent = job.size
                    // The poll runs in the worker's scope, not in this file's handle, so the next
                    // file starts sending while this one is stored; run waits for it before
                    // releasing its slot.
                    scope.launch { poll(job, api, done.id) }
                }
            }
        } catch (e: CancellationException) {
            // The coroutine is already cancelled here, so the server call runs under
            // NonCancellable or it would be cancelled before it is sent.
            uploadId?.let { withContext(NonCancellable) { api.cancelUpload(it) } }
            job.state = JobState.Cancelled
            // Cancellation the user did not ask for, such as the worker itself stopping, ends the
            // file the same way but must keep propagating.
            if (!job.cancelRequested) throw e
        } catch (e: ApiException) {
            if (job.cancelRequested) {
                uploadId?.let { withContext(NonCancellable) { api.cancelUpload(it) } }
                job.state = JobState.Cancelled
            } else {
                // A 401 signs the user out as well as failing this file.
                if (e.status == 401) app.signOut()
                job.state = JobState.Failed(e.message ?: "The upload failed.")
            }
        } catch (e: SecurityException) {
            job.state = JobState.Failed("Android no longer lets Dalriro read this file. Share it again.")
        } catch (e: IOException) {
            job.state = JobState.Failed("Could not read this file.")
        } finally {
            // The handle and the cache copy are only needed while this file is sent.
            job.handle?.complete()
            // The uri already points at this cache file, so it cannot be read again afterwards.
            job.temp?.delete()
        }
    }

    /**
     * Streams [job]'s content into the session, continuing from the server's offset,
     * in chunks of the server's advertised size.
     */
    internal suspend fun transfer(job: UploadJob, api: Api, first: UploadState): UploadState {
        var state = first
        // Falls back to 5 MiB and never goes below 64 KiB; an advertised 1000 becomes 65536.
        val chunkSize = (state.chunkSize ?: 5 * 1024 * 1024L).coerceAtLeast(64 * 1024L)
        var stale = 0
        app.contentResolver.openFileDescriptor(job.uri, "r").use { descriptor ->
            val pfd = descriptor ?: throw IOException("Cannot open the file")
            FileInputStream(pfd.fileDescriptor).use { stream ->
                val channel = stream.channel
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val offset = state.offset
                    // Reading restarts at the server's offset, so bytes it already accepted are
                    // never sent twice.
                    channel.position(offset)
                    val buffer = ByteBuffer.allocate(chunkSize.toInt())
                    // A single read may return fewer bytes, so reading repeats until the buffer is
                    // full or the stream ends.
                    while (buffer.hasRemaining() && channel.read(buffer) >= 0) {}
                    // Only the bytes actually read are sent; the last chunk is usually shorter,
                    // and at the end of the file it is empty.
                    val bytes = buffer.array().copyOf(buffer.position())
                    state =
                        api.appendChunk(state.id, offset, bytes) { loaded ->
                            job.sent = maxOf(job.sent, minOf(offset + loaded, job.size))
                        }
                    // A chunk that moved nothing must not be spun on forever.
                    stale = if (state.offset == offset) stale + 1 else 0
                    if (stale >= 5) throw ApiException("The server is not accepting this file. Try again later.")
                    // The server's offset replaces the in-flight progress, even when it is lower.
                    job.sent = state.offset
                    // Any status other than "receiving" ends the upload phase; send decides what
                    // it means.
                    if (state.status != "receiving") break
                }
            }
        }
        return state
    }

    internal fun finish(job: UploadJob) {
        job.state = JobState.Done
        job.sent = job.size
        storedTick++
    }

    /**
     * Follows the storing phase. Errors with status 0 are retried; any other error fails
     * the file.
     */
    internal suspend fun poll(job: UploadJob, api: Api, uploadId: String) {
        var delayMs = 1000L
        while (true) {
            delay(delayMs)
            // Waits grow by half each time up to 5 s: 1000, 1500, 2250, 3375, 5000, 5000 ms.
            delayMs = min((delayMs * 1.5).toLong(), 5000L)
            try {
                val state = api.uploadState(uploadId)
                if (state.status == "done") {
                    finish(job)
                    return
                } else if (state.status == "failed") {
                    job.state = JobState.Failed(state.error ?: "The server could not store the file.")
                    return
                } else {
                    continue
                }
            } catch (e: ApiException) {
                // Errors with status 0 fall through and are polled again with the longer wait.
                if (e.status != 0) {
                    job.state = JobState.Failed(e.message ?: "The upload failed.")
                    return
                }
            }
        }
    }

    private data class Described(val name: String, val size: Long, val modified: Long)

    private fun describe(uri: Uri): Described {
        var name: String? = null
        // -1 marks an unknown size; send spools such a file to the cache first.
        var size = -1L
        var modified = 0L
        runCatching {
                app.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (nameIndex >= 0) name = cursor.getString(nameIndex)
                        val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                        if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
                        val modifiedIndex =
                            cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED)
                        if (modifiedIndex >= 0 && !cursor.isNull(modifiedIndex))
                            // The provider reports milliseconds; the fingerprint uses seconds.
                            modified = cursor.getLong(modifiedIndex) / 1000
                    }
                }
            }
        return Described(name ?: uri.lastPathSegment ?: "file", size, modified)
    }

    /** Spools a content of unknown size to the cache, so it can be hashed and chunked. */
    internal fun copyToCache(job: UploadJob) {
        val target = File(app.cacheDir, "upload-${job.id}")
        job.temp = target
        val input =
            app.contentResolver.openInputStream(job.uri) ?: throw IOException("Cannot open the file")
        input.use { stream -> FileOutputStream(target).use { output -> stream.copyTo(output) } }
        job.size = target.length()
        // Hashing and chunking later read the cache copy instead of the provider.
        job.uri = Uri.fromFile(target)
    }

    internal fun sha256(job: UploadJob): String? =
        runCatching {
                val digest = MessageDigest.getInstance("SHA-256")
                app.contentResolver.openInputStream(job.uri)?.use { stream ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                    }
                }
                // Lowercase hex, two digits per byte, to compare with the server's hash.
                digest.digest().joinToString("") { "%02x".format(it) }
            }
            .getOrNull()
}
