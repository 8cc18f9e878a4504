package app.dalriro

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job

/**
 * The progress of one transfer: its label and how much is done.
 *
 * [total] is `-1` until the length is known.
 */
class Transfer(val label: String) {
    /**
     * Compose state, so progress readers recompose as bytes arrive.
     */
    var done by mutableLongStateOf(0L)
    var total by mutableLongStateOf(-1L)

    internal var job: Job? = null

    fun cancel() {
        // Does nothing until a job is attached.
        job?.cancel()
    }
}
