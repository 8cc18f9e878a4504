/*
 * Drives one BrowseModel against the test server that Host provides, calling it the way Root does,
 * then checks its items, trail, notices and selection. The lazy model signs in, builds a
 * BrowseModel and waits until it is idle, so each test starts from the root listing. The helpers
 * pump until a condition holds and read names from the current items. Each test chains actions
 * with until or settle between them, because the model's work finishes later than the call that
 * starts it.
 */
package app.dalriro

import app.dalriro.data.Api
import app.dalriro.data.ApiException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Browsing, sorting, favourites, trash, search, storage, selection and edits through BrowseModel, as Root joins it. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest : Host() {
    /**
     * Created on first use: the sign-in comes first, and settle then waits for the root listing to
     * finish loading.
     */
    private val m by lazy { signIn(); BrowseModel(app).also { it.settle() } }
    private fun BrowseModel.settle() = pump { busy == null && !loading }
    private fun BrowseModel.names() = items.map { it.name }
    private fun BrowseModel.item(name: String) = items.firstOrNull { it.name == name } ?: error("$name not in ${names()} mode $mode")
    /**
     * Waits until the name is present or absent, as asked, and no load is still running, so a
     * stale list can't pass the check.
     */
    private fun BrowseModel.until(name: String, present: Boolean = true) = pump { (name in names()) == present && !loading }

    @Test fun foldersOpenInPagesGoUpAndRefresh() {
        // The test expects all 60 files in the list after one settle.
        repeat(60) { server.put("many", "f$it.txt", ByteArray(1)) }
        m.openFolder(m.item("many"))
        m.settle()
        assertEquals(60, m.items.size)
        assertEquals(listOf("Home", "many"), m.trail.map { it.name })
        // up answers true while there is a level above and false at the root.
        assertTrue(m.up())
        m.until("readme.md")
        assertFalse(m.up())
        server.put("", "later.txt", ByteArray(1))
        m.refresh()
        m.until("later.txt")
    }

    @Test fun aMissingFolderShowsItsErrorAndA401SignsOut() {
        // A trail naming an unknown id (999) leaves the server's 404 as the model's error rather
        // than an empty list.
        m.open(listOf(Crumb(null, ""), Crumb(999, "gone")))
        m.settle()
        assertEquals("The server answered 404.", m.error)
        // With the token replaced, the next refresh must end the session; pump waits for signedIn
        // to turn false.
        app.session.token = "revoked"
        m.refresh()
        pump { !app.signedIn }
    }

    @Test fun sortFlipsOnTheSameKeyWithFoldersFirstAndTheViewIsKept() {
        server.put("", "big.bin", ByteArray(5000))
        // Sorting by size keeps the two folders first; for files, readme.md comes before the
        // 5000-byte big.bin.
        m.sortBy("size")
        assertEquals(listOf("big.bin", "readme.md"), m.names().drop(2))
        // A second sortBy on the same key flips the order of the files, and the folders stay
        // first.
        m.sortBy("size")
        assertEquals(listOf("docs", "photos", "readme.md", "big.bin"), m.names())
        m.toggleGrid()
        // A fresh model reads the grid choice back, so the view setting outlives any one model.
        assertTrue(BrowseModel(app).grid)
    }

    @Test fun starAndUnstarShowInFavourites() {
        m.setFavorite(listOf(m.item("readme.md")), true)
        m.until("readme.md")
        m.show(Mode.Favourites)
        m.until("readme.md")
        m.setFavorite(listOf(m.item("readme.md")), false)
        m.until("readme.md", present = false)
        // Sixty starred files must all show in Favourites after a refresh.
        repeat(60) { server.put("many", "f$it.txt", ByteArray(1)) }
        server.read { n -> n.filter { it.name.startsWith("f") }.forEach { it.favorite = true } }
        m.refresh()
        m.settle()
        assertEquals(60, m.items.size)
    }

    @Test fun trashUndoRestorePurgeAndEmpty() {
        m.trash(listOf(m.item("readme.md")))
        m.until("readme.md", present = false)
        pump { m.notice != null }
        assertEquals("Moved “readme.md” to the trash", m.notice!!.text)
        // The notice's undo brings the trashed file back into the folder.
        m.notice!!.undo!!()
        m.until("readme.md")
        m.trash(listOf(m.item("readme.md"), m.item("photos")))
        m.until("photos", present = false)
        m.show(Mode.Trash)
        m.until("photos")
        m.restore(listOf(m.item("photos")))
        m.until("photos", present = false)
        m.purge(listOf(m.item("readme.md")))
        m.until("readme.md", present = false)
        m.show(Mode.Folder)
        m.until("photos")
        m.trash(listOf(m.item("photos")))
        m.show(Mode.Trash)
        m.until("photos")
        m.emptyTrash()
        pump { m.items.isEmpty() && !m.loading }
        // After the purge and the emptied trash, the test expects the server to hold 4 entries.
        assertEquals(4, server.read { it.size })
    }

    @Test fun restoringFromATrashedFolderNamesTheFolder() {
        m.openFolder(m.item("docs"))
        m.until("notes.txt")
        m.trash(listOf(m.item("notes.txt")))
        m.until("notes.txt", present = false)
        m.up()
        m.until("docs")
        m.trash(listOf(m.item("docs")))
        m.until("docs", present = false)
        m.show(Mode.Trash)
        // A file trashed on its own is listed in the trash even when its folder was trashed later.
        m.until("notes.txt")
        // Cleared first, so the pump below waits for the restore's notice and not for an older
        // one.
        m.notice = null
        m.restore(listOf(m.item("notes.txt")))
        pump { m.notice != null }
        assertEquals("The folder it was in is in the trash too. Restore that folder first.", m.notice!!.text)
    }

    @Test fun searchByNameAndContentsThenRevealTheNestedItem() {
        m.show(Mode.Search)
        m.updateQuery("draft")
        m.until("draft.txt")
        m.updateInContents(true)
        m.updateQuery("quarterly")
        m.until("notes.txt")
        assertTrue(m.items.single().snippet!!.contains("quarterly plan"))
        m.updateInContents(false)
        m.updateQuery("draft")
        m.until("draft.txt")
        val draft = m.item("draft.txt")
        m.reveal(draft.path, false, draft.id)
        // reveal switches back to Folder mode, opens the nested folder and selects the item there.
        pump { m.mode == Mode.Folder && draft.id in m.selected }
        assertEquals(listOf("Home", "docs", "old"), m.trail.map { it.name })
    }

    @Test fun storageShowsTheStoredTotalsAndAMissingRouteSaysWhy() {
        m.show(Mode.Storage)
        pump { m.usage != null }
        assertEquals(4, m.usage!!.scope.files)
        assertEquals("cat.png", m.usage!!.largestFiles.first().name)
        // Asks a server under the "/old" path directly, and checks the message the Api turns the
        // missing route into.
        val e = runCatching { runBlocking { Api(server.address + "/old", server.token).usage() } }.exceptionOrNull() as ApiException
        assertEquals("The storage overview needs a newer version of the Dalriro server.", e.message)
    }

    @Test fun aBatchCountsAsItGoesAndReportsItsFailures() {
        m.openFolder(m.item("docs"))
        m.until("notes.txt")
        m.selectAll()
        assertEquals(2, m.selected.size)
        m.clearSelection()
        // A notes.txt already at the root makes one of the two moves collide, so exactly one
        // fails.
        server.put("", "notes.txt", ByteArray(1))
        val seen = mutableSetOf<String>()
        m.moveTo(m.items, "")
        // Records every busy label seen while pumping, so the test sees the per-item count step
        // from 1 of 2 to 2 of 2.
        pump { m.busy?.let(seen::add); m.notice != null }
        assertTrue(seen.toString(), "Moving 1 of 2" in seen && "Moving 2 of 2" in seen)
        assertEquals("1 of 2 failed: Something with that name already exists here.", m.notice!!.text)
    }

    @Test fun renameNewFolderMoveCopyAndDuplicate() {
        m.rename(m.item("readme.md"), "intro.md")
        m.until("intro.md")
        m.newFolder("archive")
        m.until("archive")
        pump { m.rows().any { it.crumb.name == "archive" } }
        // The target path is the row's trail without the root crumb, joined by "/"; here that
        // gives "archive".
        val archive = m.rows().first { it.crumb.name == "archive" }.trail.drop(1).joinToString("/") { it.name }
        m.moveTo(listOf(m.item("intro.md")), archive)
        m.until("intro.md", present = false)
        m.copyTo(listOf(m.item("photos")), archive)
        m.duplicate(listOf(m.item("photos")))
        m.until("photos copy")
        m.openFolder(m.item("archive"))
        m.until("photos")
        // The archive then holds the copied folder before the moved file, with folders sorted
        // first.
        assertEquals(listOf("photos", "intro.md"), m.names())
    }
}
