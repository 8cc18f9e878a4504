package app.dalriro

import app.dalriro.data.ApiException
import app.dalriro.data.Item
import java.io.File
import kotlin.coroutines.cancellation.CancellationException

/** Hands [ready] the cached copy of [item]. A 401 signs the user out, any other
 *  API error becomes a notice, and the transfer, while still this one, is cleared in every case. */
internal suspend fun BrowseModel.openCached(item: Item, t: Transfer, ready: (File) -> Unit) {
    try {
        ready(cached(item, t))
    } catch (e: CancellationException) {
        throw e
    } catch (e: ApiException) {
        // Exceptions other than ApiException propagate, after the transfer is cleared.
        if (e.status == 401) {
            app.signOut()
        } else {
            notice = Notice(e.message ?: "The download failed.")
        }
    } finally {
        // Clears the transfer only if it is still this one, so a newer open is not wiped when an
        // older one finishes.
        if (transfer === t) transfer = null
    }
}
