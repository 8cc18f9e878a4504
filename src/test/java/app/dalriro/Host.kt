package app.dalriro

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.dalriro.stubs.DriveServer
import kotlinx.coroutines.runBlocking
import java.time.Duration
import org.junit.After
import org.robolectric.Shadows.shadowOf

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
