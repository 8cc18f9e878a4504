package app.dalriro

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder

import androidx.compose.runtime.snapshotFlow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.sample

/**
 * Keeps uploads and downloads alive while the app is backgrounded, in one
 * ongoing "transferring" notification. Stops itself once nothing is busy.
 */
class TransferService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var uploads: Job? = null
    private var watch: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val app = application as DalriroApp
        // The cancel action returns before startForeground, so it starts no watcher. A watcher
        // already running still ends the service once app.busy clears.
        if (intent?.action == Notifications.ACTION_CANCEL) {
            app.uploader.cancelAll()
            app.downloader.cancel()
            return START_NOT_STICKY
        }
        Notifications.channels(this)
        // Every start command promotes the service again. ID_PROGRESS is also where the progress
        // collector posts, so its updates replace "Starting…".
        startForeground(
            Notifications.ID_PROGRESS,
            Notifications.progress(this, "Starting…", 0, false),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )

        // A repeated start command must not launch a second uploader run while one is still
        // active.
        if (app.uploader.isRunning && uploads?.isActive != true) {
            uploads = scope.launch { app.uploader.run() }
        }
        if (watch?.isActive != true) {
            watch = scope.launch {
                val manager = getSystemService(NotificationManager::class.java)
                // Mirror the summary into the ongoing notification, sampled to
                // bound the notification rate.
                val progress = launch {
                    snapshotFlow { app.transferSummary() }
                        .sample(500)
                        .collect { s ->
                            manager.notify(
                                Notifications.ID_PROGRESS,
                                Notifications.progress(
                                    this@TransferService, s.text, s.percent, s.active,
                                ),
                            )
                        }
                }
                while (app.busy) {
                    delay(500)
                }
                // Cancelled and joined before finish so a late sampled update cannot repost
                // ID_PROGRESS after stopForeground has removed it.
                progress.cancelAndJoin()
                finish(app)
            }
        }
        return START_NOT_STICKY
    }

    private fun finish(app: DalriroApp) {
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Nobody is looking: announce the results.
        if (!app.inForeground) {
            if (app.uploader.jobs.isNotEmpty()) {
                // These ids differ from ID_PROGRESS, so these notifications survive
                // STOP_FOREGROUND_REMOVE.
                Notifications.finished(this, Notifications.ID_UPLOADS_DONE, app.uploader.summary().text)
            }
            app.downloader.lastResult?.let { Notifications.finished(this, Notifications.ID_DOWNLOAD_DONE, it) }
        }
        // Cleared even when nothing was announced, so a later finish never reports the same
        // download result again.
        app.downloader.lastResult = null
        stopSelf()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
