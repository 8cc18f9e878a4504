/*
 * Exercises transfers without a screen: the upload queue run by TransferService, resuming an
 * upload from the server's offset, opening a file into the cache, and saving to a uri, all against
 * the server seeded in Host. Timing is controlled by holding the server's only worker thread with
 * a latch inside server.read, which stalls every request until the latch is released. pump() runs
 * the main looper until the wanted state appears.
 */
package app.dalriro

import android.net.Uri
import app.dalriro.data.Item
import app.dalriro.data.StartResult
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Open, save, upload and the background transfer through BrowseModel, Downloader, Uploader and TransferService. */
@RunWith(RobolectricTestRunner::class)
class TransferTest : Host() {
    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }


    @Test fun uploadsAreStoredTheSameFileIsSkippedAndAddsStartAgainAfterAStop() {
        signIn()
        val bytes = ByteArray(200_000) { (it % 251).toByte() }
        app.uploader.add(listOf(file("big.bin", bytes)), "docs")
        runService()
        // storedTick counts uploads the server has stored: 1 after big.bin, and 2 at the end,
        // after second.bin.
        pump { app.uploader.storedTick == 1 }
        val stored = server.read { n -> n.first { it.name == "big.bin" } }
        assertEquals("docs/big.bin", server.read { stored.parent!!.name + "/" + stored.name })
        assertArrayEquals(bytes, stored.bytes)
        // The same bytes under the same name get a 409 "exists" carrying that file's sha256, so
        // the job is skipped as already there; docs already holds a notes.txt with other content,
        // so the second job is skipped as a different file.
        app.uploader.add(listOf(file("big.bin", bytes)), "docs")
        app.uploader.add(listOf(file("notes.txt", ByteArray(3))), "docs")
        runService()
        pump { app.uploader.jobs.none { it.state.isActive } }
        assertEquals(listOf("Already there", "A different file has this name"), app.uploader.jobs.map { (it.state as JobState.Skipped).why })
        assertEquals("2 skipped", app.transferSummary().text)
        val (held, gate) = CountDownLatch(1) to CountDownLatch(1)
        // Waiting on held makes sure the worker is blocked before first.bin is queued, so its
        // upload cannot get past the server.
        thread { server.read { held.countDown(); gate.await() } }
        held.await()
        app.uploader.add(listOf(file("first.bin", ByteArray(10))), "docs")
        val stopped = runService()
        pump { app.uploader.isSending }
        // Destroying the service mid-send ends that run; second.bin must then start a new run, and
        // storedTick reaching 2 shows that it did.
        stopped.destroy()
        gate.countDown()
        pump { !app.uploader.isRunning }
        app.uploader.add(listOf(file("second.bin", ByteArray(20))), "docs")
        runService()
        pump { app.uploader.storedTick == 2 }
        // The summary shows only second.bin's result, not the earlier skips or the stopped
        // first.bin.
        assertEquals("1 uploaded", app.transferSummary().text)
    }

    @Test fun anUploadResumesFromTheServersOffset() {
        signIn()
        val bytes = ByteArray(100_000) { (it * 7).toByte() }
        val api = app.api()!!
        // Starts the upload through the API and appends the first 30,000 bytes, so the server's
        // offset is 30,000 before the uploader takes over.
        val start = runBlocking { api.startUpload("resumed.bin", bytes.size.toLong(), "x") } as StartResult.Started
        runBlocking { api.appendChunk(start.state.id, 0, bytes.copyOf(30_000)) {} }
        val job = UploadJob(1, file("resumed.bin", bytes), "resumed.bin", bytes.size.toLong(), 0, "resumed.bin")
        // The server answers 409 to any chunk whose offset is not its received count, so matching
        // bytes show the transfer went on from 30,000; "storing" comes back because the last chunk
        // is answered before the file is stored.
        assertEquals("storing", runBlocking { app.uploader.transfer(job, api, start.state) }.status)
        // The server stores the file on its worker after answering, so the node shows up a little
        // later.
        pump { server.read { n -> n.any { it.name == "resumed.bin" } } }
        assertArrayEquals(bytes, server.read { n -> n.first { it.name == "resumed.bin" }.bytes })
    }

    @Test fun openFetchesIntoTheCacheAndReusesIt() {
        signIn()
        val m = BrowseModel(app)
        pump { !m.loading }
        val readme = m.items.first { it.name == "readme.md" }
        var got: File? = null
        m.open(readme) { got = it }
        pump { got != null && m.transfer == null }
        assertEquals("# Read me", got!!.readText())
        // Trashing and then purging removes readme.md from the server, so the second open can only
        // succeed from the cached copy.
        runBlocking { app.api()!!.trash(readme.id); app.api()!!.purge(readme.id) }
        got = null
        m.open(readme) { got = it }
        pump { got != null }
        assertEquals("# Read me", got!!.readText())
    }

    @Test fun saveWritesTheFileOrTheServersZipAndAFailedSaveDeletesItsDocument() {
        signIn()
        val top = runBlocking { app.api()!!.list(null) }
        fun save(items: List<Item>, to: Uri): String {
            app.downloader.notice = null
            app.downloader.save(items, to)
            pump { app.downloader.notice != null }
            return app.downloader.notice!!.text
        }
        val one = File(app.filesDir, "one.md")
        assertEquals("Saved", save(top.filter { it.name == "readme.md" }, Uri.fromFile(one)))
        assertEquals("# Read me", one.readText())
        val zip = File(app.filesDir, "docs.zip")
        val gate = CountDownLatch(1)
        // Blocks the server so the zip has not been answered while the summary is read: it must be
        // active at 0 percent.
        thread { server.read { gate.await() } }
        app.downloader.notice = null
        app.downloader.save(top.filter { it.name == "docs" }, Uri.fromFile(zip))
        val waiting = app.transferSummary()
        assertTrue(waiting.text.startsWith("Zipping docs · ↓ ") && waiting.percent == 0 && waiting.active)
        gate.countDown()
        pump { app.downloader.notice != null }
        val names = ZipInputStream(zip.inputStream()).use { z -> generateSequence { z.nextEntry?.name }.toList() }
        // The server lists folders before files, each sorted by name, so docs/old/draft.txt comes
        // before docs/notes.txt.
        assertEquals(listOf("docs/old/draft.txt", "docs/notes.txt"), names)
        val doc = Documents.install(app)
        // Item 999 does not exist, so the content route answers 404, and the failed save must
        // delete the document it was given.
        assertEquals("The server answered 404.", save(listOf(Item(999, "gone.txt")), doc))
        assertFalse(File(app.cacheDir, "saved").exists())
        // Recreates the document, since the failed save above deleted it.
        File(app.cacheDir, "saved").writeText("")
        app.signOut()
        // When signed out, the save fails with "Not signed in." and must still delete the
        // document.
        assertEquals("Not signed in.", save(top.filter { it.name == "readme.md" }, doc))
        assertFalse(File(app.cacheDir, "saved").exists())
    }
}
