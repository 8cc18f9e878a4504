package app.dalriro

import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.dalriro.stubs.DriveServer
import kotlinx.coroutines.runBlocking
import java.io.File
import java.time.Duration
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** What every test shares: the app Robolectric started from the manifest, and a seeded server stand-in. */
abstract class Host {
    val app: DalriroApp get() = ApplicationProvider.getApplicationContext()
    val server = DriveServer().start().apply {
        put("", "readme.md", "# Read me".toByteArray())
        put("docs", "notes.txt", "hello world, the quarterly plan".toByteArray())
        put("docs/old", "draft.txt", "an old draft".toByteArray())
        put("photos", "cat.png", ByteArray(300) { it.toByte() })
    }

    @After fun stopServer() = server.stop()

    fun signIn() = runBlocking { app.connect(server.address, server.token) }

    /** A file on the device, as a picker or a share hands it over. */
    fun file(name: String, bytes: ByteArray): Uri = Uri.fromFile(File(app.filesDir, name).apply { writeBytes(bytes) })

    /** Does the host's part: runs TransferService from the intent the app started it with. */
    fun runService(): ServiceController<TransferService> =
        Robolectric.buildService(TransferService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    /** Runs the main looper until [done] holds, for at most ten seconds. */
    fun pump(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }
}
