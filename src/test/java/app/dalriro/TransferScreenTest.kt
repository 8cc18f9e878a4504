/*
 * Runs transfers with MainActivity in front: opening a file, saving to a device document,
 * uploading picked files, incoming shares, launcher shortcuts and the upload notification. The
 * system's part is played by hand. pick() answers the activity Root started for a result,
 * deliver() hands intents to the running activity, and runService() starts TransferService from
 * the intent the app queued. Each test then checks what the user would see, or what Android
 * recorded: started activities, toasts, dynamic shortcuts and notifications.
 */
package app.dalriro

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.NotificationCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.lifecycle.Lifecycle
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Transfers, shares and launcher shortcuts with MainActivity running, reached from what Root shows and from intents. */
@RunWith(RobolectricTestRunner::class)
class TransferScreenTest : Screen() {
    /**
     * The Robolectric shadow of the activity, which records the activities it started.
     */
    private val activity get() = shadowOf(compose.activity)

    /** Answers the picker Root started, as the system's would. */
    private fun pick(result: Intent) = compose.runOnUiThread {
        // Answers the most recent activity started for a result, so call this only after the tap
        // that opens the picker.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
    }

    @Test fun aTappedFileOpensInAnotherAppThroughAContentUri() {
        drive()
        click("readme.md")
        compose.waitUntil(10_000) { activity.peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val view = activity.nextStartedActivity
        // A content uri rather than a file uri means the cached copy is handed out through a
        // provider; reading it back through the resolver gives the seeded text.
        assertEquals("content", view.data!!.scheme)
        assertEquals("# Read me", app.contentResolver.openInputStream(view.data!!)!!.reader().readText())
    }

    @Test fun saveToDeviceWritesThePickedDocumentOnceAnUndoNoticeHasTimedOut() {
        drive()
        compose.onNodeWithText("readme.md").performTouchInput { longClick() }
        click("Move to trash")
        shows("Undo")
        // Moves the Compose clock 10,001 ms forward, past ten seconds, so the trash notice's Undo
        // goes away before the save's "Saved" notice is awaited.
        compose.mainClock.advanceTimeBy(10_001)
        shows("Undo", present = false)
        click("docs")
        shows("notes.txt")
        compose.onNode(hasText("notes.txt")).performTouchInput { longClick() }
        click("Save to device")
        val saved = file("picked.txt", ByteArray(0))
        pick(Intent().setData(saved))
        shows("Saved")
        assertEquals("hello world, the quarterly plan", app.contentResolver.openInputStream(saved)!!.reader().readText())
    }

    @Test fun pickedFilesUploadIntoTheFolderShown() {
        drive()
        click("docs")
        click("Upload")
        pick(Intent().setData(file("report.pdf", ByteArray(1234))))
        runService()
        shows("report.pdf")
        // 1234 bytes is about 1.2 KiB, so the row shows "1 KB of 1 KB".
        shows("Uploaded · 1 KB of 1 KB", substring = true)
    }

    @Test fun sharesGoToTheirShortcutsFolderOrWaitForOne() {
        drive()
        val share = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file("shared.txt", "hi".toByteArray()))
        // When the share carries a folder shortcut's id, it goes straight to that folder, with a
        // toast, and no dialog is shown.
        deliver(Intent(share).putExtra(Intent.EXTRA_SHORTCUT_ID, "folder:docs/old"))
        assertEquals("Uploading to old", ShadowToast.getTextOfLatestToast())
        assertEquals("docs/old/shared.txt", app.uploader.jobs.single().remotePath)
        // The same share without a shortcut id waits in app.incoming until a folder is picked in
        // the dialog, after which incoming must be empty.
        deliver(share)
        shows("Upload the shared file to…")
        clickInDialog("photos")
        clickInDialog("Upload here")
        assertEquals("photos/shared.txt", app.uploader.jobs.last().remotePath)
        assertTrue(app.incoming.isEmpty())
    }

    @Test fun launcherShortcutsOpenTheirPlaces() {
        drive()
        // b is remembered twice; it is kept once and moved to the front, so the newest-first order
        // is b, d, c, a.
        listOf("a", "b", "c", "d", "b").forEach(app::rememberFolder)
        // Each entry is stored as "p:" followed by the path, one entry per line.
        assertEquals("p:b\np:d\np:c\np:a", app.prefs.getString("recent_folders", null))
        assertEquals(setOf("Upload to b", "Upload to d", "Upload to c", "Upload to a"),
            ShortcutManagerCompat.getDynamicShortcuts(app).map { it.longLabel }.toSet())
        deliver(Intent(Actions.OPEN_FOLDER).putExtra(Actions.EXTRA_PATH, "docs/old"))
        shows("draft.txt")
        deliver(Intent(Actions.SEARCH))
        shows("In contents")
        deliver(Intent(Actions.STORAGE))
        shows("Biggest files")
        deliver(Intent(Actions.UPLOAD))
        compose.waitUntil { activity.peekNextStartedActivityForResult()?.intent?.action == Intent.ACTION_OPEN_DOCUMENT }
    }

    @Test fun theNotificationShowsProgressAndItsCancelStopsTheUploadOnTheServerToo() {
        drive()
        app.uploader.add(listOf(file("big.bin", ByteArray(1_000_000))), "")
        val service = runService()
        pump { app.uploader.jobs[0].sent > 0 }
        val gate = CountDownLatch(1)
        // The server answers every request on one worker thread; blocking it here stops further
        // chunks, so the upload stays part-way while the notification is read and cancelled.
        thread { server.read { gate.await() } }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun text(id: Int) = notifications.getNotification(id)?.let { NotificationCompat.getContentText(it)?.toString() }
        // Progress from 1 to 99 means the upload is part-way through, neither idle nor finished.
        pump { notifications.getNotification(1)?.extras?.getInt(NotificationCompat.EXTRA_PROGRESS) in 1..99 }
        val shown = notifications.getNotification(1)
        assertTrue(text(1)!!.startsWith("Uploading 1 of 1 · ↑"))
        // Moves the activity out of the foreground before the cancel runs, as it would be when the
        // notification is tapped.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // The notification's first action is cancel; its saved intent is sent to the same service
        // as a second start command.
        service.withIntent(shadowOf(shown.actions[0].actionIntent).savedIntent).startCommand(0, 2)
        gate.countDown()
        // openUploads counts uploads that are not done, so 0 alongside a Cancelled job means the
        // upload was removed on the server as well.
        pump { app.uploader.jobs[0].state == JobState.Cancelled && server.openUploads == 0 }
        pump { shadowOf(service.get()).isStoppedBySelf }
        // The notification with id 2 reports the finished run, here a single cancelled job.
        assertEquals("1 cancelled", text(2))
    }
}
