/*
 * Drives the signed-in file list through the controls MainActivity shows, and checks where each
 * choice lands: the screen, prefs, the server's data or the activity window. Each test starts with
 * drive() or signIn() against the server seeded in Host, so names such as readme.md, docs and
 * cat.png come from that seed. The thumbnail test leaves the UI out and hands a request for the
 * content route to the app's own image loader.
 */
package app.dalriro

import android.graphics.drawable.ColorDrawable
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import app.dalriro.ui.Looks
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The drive's jobs reached from Root's own controls. */
@RunWith(RobolectricTestRunner::class)
class DriveTest : Screen() {

    @Test fun rowsSortAndGridFromTheMenu() {
        drive()
        shows("MD")
        // The seeded readme.md holds "# Read me", which is 9 bytes, so its row's details begin
        // with "9 B ·".
        shows("9 B ·", substring = true)
        menu("Sort by size")
        menu("Grid view")
        click("Menu"); shows("Sort by size ↓")
        // Waits until the grid choice is stored under the "grid" pref, which shows the menu tap
        // was kept and not only drawn.
        compose.waitUntil { app.prefs.getBoolean("grid", false) }
        shows("readme.md")
    }

    /**
     * Native graphics lets Robolectric decode the PNG into a real bitmap; the bytes come from one
     * of the app's own drawables, so they are a valid image.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun thumbnailsComeThroughTheDriveWithTheToken() {
        signIn()
        server.put("photos", "dot.png", File("src/main/res/drawable/ic_shortcut_folder.png").readBytes())
        val id = server.read { nodes -> nodes.first { it.name == "dot.png" }.id }
        // The server's content route answers 401 unless the request carries the Bearer token, so a
        // SuccessResult shows the loader sends the session's token.
        val request = ImageRequest.Builder(app).data("${app.session.address}/files/$id/content").build()
        assertTrue(runBlocking { app.newImageLoader(app).execute(request) } is SuccessResult)
    }

    @Test fun renameTrashAndUndoFromTheSelectionBar() {
        drive()
        compose.onNodeWithText("readme.md").performTouchInput { longClick() }
        shows("1 selected")
        click("Rename")
        compose.onNodeWithText("Name").performTextReplacement("intro.md")
        clickInDialog("Rename")
        shows("readme.md", present = false)
        compose.onNodeWithText("intro.md").performTouchInput { longClick() }
        click("Move to trash")
        shows("intro.md", present = false)
        click("Undo")
        shows("intro.md")
    }

    @Test fun aReadOnlyRootOffersNoEdits() {
        // The server reports this value as the access in GET root; with only "read", the selection
        // bar offers saving but no rename or trash.
        server.access = "read"
        drive()
        compose.onNodeWithText("readme.md").performTouchInput { longClick() }
        shows("Save to device")
        shows("Rename", present = false)
        shows("Move to trash", present = false)
    }

    @Test fun storageRowRevealsItsFile() {
        drive()
        menu("Storage")
        shows("Biggest files")
        click("cat.png")
        shows("1 selected")
    }

    @Test fun aChosenLookIsAppliedAndKept() {
        drive()
        menu("Theme")
        click("Amber terminal")
        click("Close")
        assertEquals("amber", app.prefs.getString("theme", null))
        // Recreating the activity shows the theme is read back from prefs: the window background
        // must match the amber palette's surface colour.
        compose.activityRule.scenario.recreate()
        compose.activityRule.scenario.onActivity {
            val surface = Looks.byId("amber").palette!!.surface.toArgb()
            assertEquals(surface, (it.window.decorView.background as ColorDrawable).color)
        }
    }
}
