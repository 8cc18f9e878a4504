/*
 * Describes one queued upload, with its source, target path and size, plus Compose snapshot state
 * for phase and bytes sent, so anything reading them recomposes as the upload advances.
 */
package app.dalriro

import android.net.Uri

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.io.File

import kotlinx.coroutines.CompletableJob

/** One queued upload and its live progress. */
class UploadJob(
    val id: Long,
    var uri: Uri,
    val name: String,
    var size: Long,
    val fingerprintTime: Long,
    val remotePath: String,
) {
    var state by mutableStateOf<JobState>(JobState.Queued)
    /**
     * Starts at zero, and a Long snapshot state avoids boxing on frequent updates.
     */
    var sent by mutableLongStateOf(0L)
    internal var handle: CompletableJob? = null
    internal var cancelRequested = false
    internal var temp: File? = null
}
