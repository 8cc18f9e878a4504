package app.dalriro

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import app.dalriro.data.ApiException
import app.dalriro.data.Item
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Saves files from the server onto the device. The save runs alongside [TransferService].
 */
class Downloader(private val app: DalriroApp) {
    /** The save in progress, or null. */
    var transfer by mutableStateOf<Transfer?>(null)
        private set

    /** The outcome of the last save. */
    var lastResult: String? = null

    /** Set when a save ends, with its outcome. */
    var notice by mutableStateOf<Notice?>(null)

    val active get() = transfer != null

    /** Stops the save in progress. */
    fun cancel() {
        transfer?.cancel()
    }

    /**
     * Main keeps every state write below on the main thread, and SupervisorJob stops one failed
     * save from cancelling the scope for later saves.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Saves [items] into the document at [to]: the file itself, or for a selection a zip
     * built by the server. Reports live progress and whether it finished.
     */
    fun save(items: List<Item>, to: Uri) {
        // Only a single non-folder item is fetched as is; a folder or several items go through the
        // server zip.
        val file = items.singleOrNull()?.takeIf { !it.isFolder }
        val active = Transfer(
            when {
                file != null -> "Saving ${file.name}"
                items.size == 1 -> "Zipping ${items.first().name}"
                else -> "Zipping ${items.size} items"
            },
        )
        transfer = active
        lastResult = null
        // A foreground service keeps the process alive while the save runs.
        ContextCompat.startForegroundService(app, Intent(app, TransferService::class.java))
        // Every path out of this job sets transfer back to null.
        active.job = scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val stream = app.contentResolver.openOutputStream(to, "w")
                        ?: throw ApiException("Could not write there.")
                    try {
                        stream.use {
                            // With no session the save fails, and the catch below removes the
                            // document.
                            val api = app.api() ?: throw ApiException("Not signed in.")
                            // A report without a total keeps the last known total.
                            val onBytes = { done: Long, total: Long? ->
                                active.done = done
                                if (total != null) active.total = total
                            }
                            if (file != null) {
                                api.download("files/${file.id}/content", onProgress = onBytes, out = it)
                            } else {
                                api.download(
                                    path = "zip",
                                    query = mapOf("ids" to items.joinToString(",") { i -> i.id.toString() }),
                                    onProgress = onBytes,
                                    out = it,
                                )
                            }
                        }
                    } catch (e: Exception) {
                        // Removes the partly written document before passing the failure on.
                        runCatching { DocumentsContract.deleteDocument(app.contentResolver, to) }
                        // Rethrown so the handlers below record the outcome.
                        throw e
                    }
                }
                lastResult = if (file != null) "Saved ${file.name}" else "Saved the zip"
                notice = Notice("Saved")
                transfer = null
            } catch (e: CancellationException) {
                lastResult = "Download cancelled"
                notice = Notice("Cancelled")
                transfer = null
                // Rethrown so the coroutine still ends as cancelled.
                throw e
            } catch (e: ApiException) {
                // A 401 means the session is no longer accepted, so the user is signed out.
                if (e.status == 401) app.signOut()
                val why = e.message ?: "The download failed."
                lastResult = "Download failed: $why"
                notice = Notice(why)
                transfer = null
            } catch (e: IOException) {
                // Any other I/O failure.
                lastResult = "Download failed: could not write there."
                notice = Notice("Could not write there.")
                transfer = null
            }
        }
    }
}
