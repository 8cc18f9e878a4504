package app.dalriro

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * Notification channels and the foreground-transfer notification.
 *
 * One ongoing progress notification while anything transfers, and a separate
 * result on completion. Two channels so the in-flight notification can be
 * quiet and the result audible.
 */
object Notifications {

    /**
     * Channel ids persist on the device, and recreating an existing id never changes its
     * importance, so renaming one leaves the old channel behind.
     */
    private const val PROGRESS = "uploads"
    private const val RESULTS = "results"

    /** The single in-flight transfer notification. */
    const val ID_PROGRESS = 1
    /**
     * Distinct ids keep results from replacing the progress notification; each result kind keeps
     * one slot, so a newer result replaces the older one.
     */
    const val ID_UPLOADS_DONE = 2
    const val ID_DOWNLOAD_DONE = 3

    /** A service action that asks [TransferService] to cancel transfers. */
    const val ACTION_CANCEL = "app.dalriro.CANCEL_TRANSFERS"

    /** Creates the channels. Idempotent. */
    fun channels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            // Low importance keeps the progress notification quiet.
            NotificationChannel(PROGRESS, "Transfers in progress", NotificationManager.IMPORTANCE_LOW),
        )
        manager.createNotificationChannel(
            NotificationChannel(RESULTS, "Finished transfers", NotificationManager.IMPORTANCE_DEFAULT),
        )
    }

    private fun open(context: Context): PendingIntent {
        // Tapping a notification opens the app.
        val intent = Intent(context, MainActivity::class.java)
        // Same intent and request code each time, so every notification shares one PendingIntent;
        // FLAG_IMMUTABLE is required from API 31.
        return PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** The ongoing notification shown while transfers run. */
    fun progress(context: Context, text: String, percent: Int, active: Boolean): Notification {
        // The request code keeps this service PendingIntent apart from other getService calls.
        val cancel = PendingIntent.getService(
            context,
            ID_PROGRESS,
            Intent(context, TransferService::class.java).setAction(ACTION_CANCEL),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Zero percent shows as indeterminate, so a transfer not yet started never shows an empty
        // bar.
        val indeterminate = !active || percent == 0
        // ProgressStyle, short critical text and promoted ongoing exist only from API 36; older
        // releases take the compat builder below.
        if (Build.VERSION.SDK_INT >= 36) {
            return Notification.Builder(context, PROGRESS)
                .setSmallIcon(R.drawable.ic_stat_dalriro)
                .setContentTitle("Dalriro")
                .setContentText(text)
                .setContentIntent(open(context))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setStyle(
                    Notification.ProgressStyle()
                        .setProgress(percent)
                        .setProgressIndeterminate(indeterminate),
                )
                // A short critical text for the status bar chip, plus a
                // request for a promoted ongoing notification.
                .setShortCriticalText(if (indeterminate) "…" else "$percent%")
                .setRequestPromotedOngoing(true)
                .addAction(Notification.Action.Builder(null, "Cancel", cancel).build())
                .build()
        }
        // The max is 100, so percent is expected in 0..100.
        return NotificationCompat.Builder(context, PROGRESS)
            .setSmallIcon(R.drawable.ic_stat_dalriro)
            .setContentTitle("Dalriro")
            .setContentText(text)
            .setContentIntent(open(context))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, percent, indeterminate)
            .addAction(0, "Cancel", cancel)
            .build()
    }

    /** Posts the result for a finished job. */
    fun finished(context: Context, id: Int, text: String) {
        val notification = NotificationCompat.Builder(context, RESULTS)
            .setSmallIcon(R.drawable.ic_stat_dalriro)
            .setContentTitle("Dalriro")
            .setContentText(text)
            .setContentIntent(open(context))
            .setAutoCancel(true)
            .build()
        // Posting with an id already shown replaces that notification.
        context.getSystemService(NotificationManager::class.java).notify(id, notification)
    }
}
