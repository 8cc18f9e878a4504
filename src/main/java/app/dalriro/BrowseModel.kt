/*
 * Holds the Compose state for browsing a remote file store and changes it from coroutines in
 * viewModelScope. Navigation calls (open, show, up, leave) set mode and trail, clear the
 * selection, then start load, loadUsage or runSearch, which write items, loading and error when
 * the API answers. Every mutation goes through change, which runs the work item by item, then
 * reloads the list, the move/copy tree and the root, and reports through notice. The destination
 * tree keeps a per-folder children cache and an expanded list, and bumps treeVersion so rows()
 * recomposes. Files are fetched into a cache folder by cached(), which init sweeps for old
 * entries; a 401 from any call signs out.
 */
package app.dalriro

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.dalriro.data.Api
import app.dalriro.data.ApiException
import app.dalriro.data.Item
import app.dalriro.data.Usage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Browsing state: the folder trail, the active list (folder, favourites, search,
 * trash, storage), sorting, selection, the move/copy tree, and in-flight edits.
 */
class BrowseModel(internal val app: DalriroApp) : ViewModel() {

    /**
     * The first crumb stands for the root with a null id; current is always the last crumb, and
     * folderPath drops the first so the root's name never enters a path.
     */
    var trail by mutableStateOf(listOf(Crumb(null, "")))
        private set
    var mode by mutableStateOf(Mode.Folder)
        private set
    var items by mutableStateOf<List<Item>>(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    /**
     * Read once from prefs; toggleGrid flips it and writes it back under the same key.
     */
    var grid by mutableStateOf(app.prefs.getBoolean("grid", false))
        private set
    var busy by mutableStateOf<String?>(null)
        private set
    var transfer by mutableStateOf<Transfer?>(null)
        internal set
    /**
     * Set by change to report failures, and by trash with an action that restores what was
     * trashed.
     */
    var notice by mutableStateOf<Notice?>(null)

    /**
     * Any key other than "modified" or "size" sorts by name in sorted().
     */
    var sortKey by mutableStateOf(app.prefs.getString("sort", "name") ?: "name")
        private set
    var sortAscending by mutableStateOf(app.prefs.getBoolean("sort_asc", true))
        private set
    var query by mutableStateOf("")
        private set
    var inContents by mutableStateOf(false)
        private set
    var searching by mutableStateOf(false)
        private set
    var usage by mutableStateOf<Usage?>(null)
        private set
    var usageError by mutableStateOf<String?>(null)
        private set

    /**
     * Holds ids, not items; selectedItems filters the current items, so an id no longer listed
     * yields nothing.
     */
    val selected = mutableStateListOf<Int>()
    val selecting get() = selected.isNotEmpty()
    val selectedItems get() = items.filter { it.id in selected }
    val current get() = trail.last()

    /**
     * With no root loaded, both canWrite and canTrash are false.
     */
    val canWrite get() = "write" in (app.root?.abilities ?: emptySet())
    val canTrash get() = "trash" in (app.root?.abilities ?: emptySet())

    /** The folder at the end of [of] (the current one by default) as a path relative to the root. */
    fun folderPath(of: List<Crumb> = trail) = of.drop(1).joinToString("/") { it.name }

    fun toggleGrid() {
        grid = !grid
        app.prefs.edit().putBoolean("grid", grid).apply()
    }

    /**
     * Mode and trail are set before load() so it reads the new folder and mode.
     */
    fun open(to: List<Crumb>) {
        mode = Mode.Folder
        trail = to
        selected.clear()
        load()
    }

    fun openFolder(item: Item) {
        // In Folder mode the item is appended to the trail; from other lists the trail is rebuilt
        // as just the root and this folder.
        open(if (mode == Mode.Folder) trail + Crumb(item.id, item.name) else listOf(trail.first(), Crumb(item.id, item.name)))
    }

    fun show(mode: Mode) {
        // Folder goes back to the root; Search starts empty with no request, Storage loads usage,
        // Favourites and Trash load their list.
        if (mode == Mode.Folder) return open(listOf(trail.first()))
        this.mode = mode
        selected.clear()
        when (mode) {
            Mode.Search -> { query = ""; items = emptyList(); error = null }
            Mode.Storage -> loadUsage()
            else -> load()
        }
    }

    /**
     * Unlike show(Folder), the trail is kept, so leaving Search or Storage returns to the folder
     * that was open.
     */
    fun leave() {
        mode = Mode.Folder
        selected.clear()
        load()
    }

    /** Goes up one level. Returns false at the top, letting the system handle back. */
    fun up(): Boolean = when {
        // Search and Storage return to the previous folder, Favourites and Trash return to the
        // root, a folder pops one crumb, and the root gives back false.
        mode == Mode.Search || mode == Mode.Storage -> { leave(); true }
        mode != Mode.Folder -> { show(Mode.Folder); true }
        trail.size > 1 -> { open(trail.dropLast(1)); true }
        else -> false
    }

    /**
     * Lists reload with keep = true so the old items stay visible until the new ones arrive.
     */
    fun refresh() {
        when (mode) {
            Mode.Search -> runSearch()
            Mode.Storage -> loadUsage()
            else -> load(keep = true)
        }
    }

    /**
     * A new load or search cancels the previous job, so a slower, older response cannot overwrite
     * newer items.
     */
    private var job: Job? = null
    private var searchJob: Job? = null

    /** Selects this id once a load lands; used by [reveal] to show an item highlighted. */
    private var pendingSelect: Int? = null

    private fun load(keep: Boolean = false) {
        job?.cancel()
        // Folder and mode are captured now, so the coroutine uses the values of this call even if
        // they change before it runs.
        val folder = current.id
        val which = mode
        if (!keep) {
            items = emptyList()
        }
        loading = true
        error = null
        job = viewModelScope.launch {
            try {
                // With no API the coroutine returns, and the finally block still clears loading.
                val api = app.api() ?: return@launch
                val result = when (which) {
                    // Only folder listings are sorted here; favourites and trash keep the order
                    // the API returns.
                    Mode.Folder -> sorted(api.list(folder))
                    Mode.Favourites -> api.favorites()
                    Mode.Trash -> api.trashed()
                    else -> return@launch
                }
                items = result
                // Drops selected ids missing from the new list: with 3 and 7 selected and only 3
                // returned, 3 stays selected.
                selected.removeAll { sid -> result.none { it.id == sid } }
                // pendingSelect is consumed by the first load that lands, whether or not its id
                // was found.
                pendingSelect?.let { sid ->
                    if (result.any { it.id == sid }) selected.add(sid)
                    pendingSelect = null
                }
            } catch (e: ApiException) {
                if (e.status == 401) app.signOut() else error = e.message
            } finally {
                // A load cancelled by a newer one leaves loading to that one.
                if (isActive) loading = false
            }
        }
    }

    /**
     * MtimeOrder, SizeOrder or nameOrder picks the key; foldersFirst is the primary comparator and
     * the key only breaks its ties.
     */
    private fun sorted(list: List<Item>): List<Item> {
        val key: Comparator<Item> = when (sortKey) {
            "modified" -> MtimeOrder()
            "size" -> SizeOrder()
            else -> nameOrder
        }
        // Reversal applies to the key alone, never to foldersFirst.
        val order = if (sortAscending) key else key.reversed()
        // Folders always lead, whichever direction the sort runs.
        return list.sortedWith(foldersFirst.then(order))
    }

    fun sortBy(key: String) {
        // Picking the same key flips direction; a new key starts ascending only for "name". From
        // name ascending, "size" gives size descending, and "size" again gives ascending.
        sortAscending = if (key == sortKey) !sortAscending else (key == "name")
        sortKey = key
        app.prefs.edit().putString("sort", sortKey).putBoolean("sort_asc", sortAscending).apply()
        // Only a folder list is re-sorted in place; other lists keep their order until reloaded.
        if (mode == Mode.Folder) items = sorted(items)
    }

    fun updateQuery(text: String) {
        query = text
        runSearch()
    }

    fun updateInContents(on: Boolean) {
        inContents = on
        runSearch()
    }

    private fun runSearch() {
        searchJob?.cancel()
        // A blank query clears results at once without a request.
        if (query.isBlank()) {
            items = emptyList()
            searching = false
            error = null
            return
        }
        searchJob = viewModelScope.launch {
            // A 300 ms pause: typing cancels this job during the delay, so only text left
            // unchanged for 300 ms is searched, and searching turns on only after it.
            delay(300)
            searching = true
            error = null
            try {
                items = app.api()?.search(query.trim(), inContents) ?: emptyList()
            } catch (e: ApiException) {
                if (e.status == 401) app.signOut() else { error = e.message; items = emptyList() }
            } finally {
                searching = false
            }
        }
    }

    /**
     * Opens the item's location (the trail to its folder, selecting the item) and
     * leaves Search.
     */
    fun reveal(path: String, folder: Boolean, id: Int) {
        // Walks the path from the root one name at a time, listing each level and matching names
        // case-insensitively; at the first name not found it stops, so the trail ends at the
        // deepest folder reached.
        viewModelScope.launch {
            val api = app.api() ?: return@launch
            val crumbs = mutableListOf(Crumb(null, trail.first().name))
            val names = path.split('/').filter { it.isNotEmpty() }
            // A folder IS the location; a file sits in the folders above it.
            val ancestors = if (folder) names else names.dropLast(1)
            var parent: Int? = null
            val remaining = ancestors.iterator()
            try {
                while (remaining.hasNext()) {
                    val wanted = remaining.next()
                    val next = api.list(parent, true).firstOrNull {
                        it.name.equals(wanted, ignoreCase = true)
                    }
                    if (next == null) break
                    parent = next.id
                    crumbs += Crumb(next.id, next.name)
                }
            } catch (e: ApiException) {
                // Any other API error is ignored, and the crumbs found so far are still opened.
                if (e.status == 401) return@launch app.signOut()
            }
            // Set before open() so the load it starts selects the file; open also switches the
            // mode to Folder, which leaves Search.
            pendingSelect = if (folder) null else id
            open(crumbs)
        }
    }

    /**
     * Not tracked by job, so a usage load is never cancelled, yet it shares the loading flag with
     * list loads.
     */
    private fun loadUsage() {
        usageError = null
        loading = true
        viewModelScope.launch {
            try {
                usage = app.api()?.usage()
            } catch (e: ApiException) {
                if (e.status == 401) app.signOut() else usageError = e.message
            } finally {
                loading = false
            }
        }
    }

    fun toggleSelect(item: Item) {
        if (item.id in selected) selected.remove(item.id) else selected.add(item.id)
    }

    fun selectAll() {
        selected.clear()
        selected.addAll(items.map { it.id })
    }

    fun clearSelection() = selected.clear()

    fun rename(item: Item, name: String) = change(
        "Renaming", listOf(item), work = { api, it -> api.setName(it, name) },
    )

    fun moveTo(items: List<Item>, path: String) = change("Moving", items, work = MoveTo(path))
    fun copyTo(items: List<Item>, path: String) = change("Copying", items, work = CopyTo(path))

    /** Duplicate is a copy into the folder you are in. */
    fun duplicate(items: List<Item>) = copyTo(items, folderPath())

    fun setFavorite(items: List<Item>, on: Boolean) =
        change(if (on) "Starring" else "Unstarring", items, work = SetFavorite(on))

    /**
     * listOf(null) makes change run the work once with a placeholder item; done stays empty
     * because null entries are never added.
     */
    fun newFolder(name: String) = change("Creating", listOf(null)) { api, _ ->
        api.makeFolder(current.id, name)
    }

    /**
     * after runs only when every item succeeded; the notice action restores exactly the items
     * trashed.
     */
    fun trash(items: List<Item>) = change("Moving to the trash", items,
        after = { done ->
            if (done.isNotEmpty()) notice = Notice(
                if (done.size == 1) "Moved “${done.first().name}” to the trash"
                else "Moved ${done.size} items to the trash",
            ) { restore(done) }
        },
        work = Trash(),
    )

    fun restore(items: List<Item>) = change("Restoring", items, work = Restore())
    fun purge(items: List<Item>) = change("Deleting", items, work = Purge())
    fun emptyTrash() = change("Emptying the trash", listOf(null), work = EmptyTrash())

    /**
     * Passes only the item's id to the API; change ignores the returned string.
     */
    private suspend fun Api.setName(item: Item, name: String): String = rename(item.id, name)

    /**
     * Runs a mutation over the items one at a time, then reloads once. A failure
     * does not stop the rest of the batch; failures are reported together at the end,
     * and a 401 signs out.
     */
    private fun change(
        verb: String,
        items: List<Item?>,
        after: (List<Item>) -> Unit = {},
        work: suspend (Api, Item) -> Unit,
    ) {
        viewModelScope.launch {
            val api = app.api() ?: return@launch
            val done = mutableListOf<Item>()
            var failed = 0
            var message: String? = null
            for ((i, item) in items.withIndex()) {
                // A batch shows progress like "Moving 2 of 5"; a single item shows "Moving…".
                busy = if (items.size > 1) "$verb ${i + 1} of ${items.size}" else "$verb…"
                try {
                    work(api, item ?: Item(0, ""))
                    if (item != null) done.add(item)
                } catch (e: ApiException) {
                    // A 401 ends the whole batch at once, skipping the reload and any notice.
                    if (e.status == 401) return@launch app.signOut()
                    failed += 1
                    // Only the first failure's message is kept for the notice.
                    message = message ?: e.message
                }
            }
            busy = null
            selected.clear()
            // The list, the tree and the root are reloaded once after the loop, not after each
            // item.
            load(keep = true)
            refreshTree()
            app.loadRoot()
            if (failed > 0) {
                val total = items.size
                notice = Notice(
                    when {
                        // Three failures in a batch of five read "3 of 5 failed: " followed by the
                        // first message; a single item shows its own message or a fallback.
                        total > 1 -> "$failed of $total failed: $message"
                        else -> message ?: "That did not work."
                    },
                )
            } else {
                after(done)
            }
        }
    }

    // --- the move/copy destination tree ---------------------------------------------

    private val children = mutableMapOf<Int?, List<Item>>()
    /**
     * Ids of expanded tree rows, with null for the root.
     */
    private val expanded = mutableStateListOf<Int?>()
    /**
     * Bumped whenever children or expanded change, since the children map itself is not
     * observable.
     */
    var treeVersion by mutableStateOf(0)
        private set

    /** The whole tree, depth-first, visible rows only. */
    fun rows(): List<TreeRow> {
        // Reading the value ties callers to it, so a bump re-runs rows().
        treeVersion // make callers recompose when the tree changes
        val rows = mutableListOf<TreeRow>()
        // Recurses only into expanded rows, extending the crumb path and adding one to depth per
        // level; an expanded folder whose children have not loaded yet adds no rows.
        fun add(crumb: Crumb, path: List<Crumb>, depth: Int, hasKids: Boolean) {
            val open = crumb.id in expanded
            rows += TreeRow(crumb, path, depth, hasKids, open)
            if (open) {
                children[crumb.id].orEmpty().forEach {
                    // A null hasSubfolders counts as possibly having children.
                    add(Crumb(it.id, it.name), path + Crumb(it.id, it.name), depth + 1, it.hasSubfolders != false)
                }
            }
        }
        // The root has no hasSubfolders hint; assume it may have children.
        add(Crumb(null, app.rootName), listOf(Crumb(null, app.rootName)), 0, true)
        return rows
    }

    fun toggle(row: TreeRow) {
        val id = row.crumb.id
        // Collapsing keeps the cached children, so expanding again fetches only folders never
        // loaded.
        if (id in expanded) expanded.remove(id) else {
            expanded.add(id)
            if (id !in children) loadChildren(id)
        }
        treeVersion += 1
    }

    init {
        // Start at the root, and warm the first ring of the tree so the picker
        // opens with something in it. Then sweep the blob cache, off the caller.
        open(listOf(Crumb(null, app.rootName)))
        // Also marks the root expanded.
        loadChildren(null)
        viewModelScope.launch(Dispatchers.IO) { sweepCache() }
    }

    private fun loadChildren(id: Int?) {
        // The root row starts expanded.
        if (id == null && null !in expanded) expanded.add(null)
        viewModelScope.launch {
            try {
                val api = app.api() ?: return@launch
                // The sorted children replace any cached list, and the bump redraws the tree.
                children[id] = api.list(id, true).sortedWith(ChildNameOrder())
                treeVersion += 1
            } catch (e: ApiException) {
                if (e.status == 401) app.signOut()
            }
        }
    }

    /**
     * Expanded folders show no children until their reload lands, because the cache is cleared
     * first.
     */
    private fun refreshTree() {
        val open = expanded.toList()
        children.clear()
        open.forEach { loadChildren(it) }
    }

    // --- transfers ------------------------------------------------------------------

    /** Fetches the item into the cache and passes the file to [ready]. */
    fun open(item: Item, ready: (File) -> Unit) {
        // The job is kept on the Transfer so the download can be cancelled through it.
        val t = Transfer("Opening ${item.name}")
        transfer = t
        t.job = viewModelScope.launch { openCached(item, t, ready) }
    }

    /**
     * A file's bytes, downloaded once into a cache folder keyed by its sha256 (or its
     * id); a cached copy whose length matches the listed size is reused.
     */
    internal suspend fun cached(item: Item, t: Transfer): File = withContext(Dispatchers.IO) {
        // Files with the same sha256 share one folder; without a hash the folder is keyed by id.
        val dir = File(app.cacheDir, "files/${item.sha256 ?: "id-${item.id}"}")
        dir.mkdirs()
        // Slashes become underscores so the name stays one path segment inside the folder.
        val file = File(dir, item.name.replace('/', '_'))
        // Reused when the file exists and the listed size is null or equal: a listed 1024 bytes
        // with 1024 cached is reused, and 512 cached is downloaded again.
        if (file.exists() && item.size?.let { file.length() == it } != false) return@withContext file
        // Bytes go to a .part file renamed on success, so a download that fails is never taken as
        // the file; the delete in finally removes what is left of it.
        val part = File(dir, "${file.name}.part")
        try {
            part.outputStream().use { sink ->
                val api = app.api() ?: throw ApiException("Not signed in.")
                api.download("files/${item.id}/content", out = sink) { done, total ->
                    t.done = done
                    total?.let { t.total = it }
                }
            }
            part.renameTo(file)
        } finally {
            part.delete()
        }
        file
    }

    /** Hands the items to the downloader to write under [to]. */
    fun save(items: List<Item>, to: Uri) = app.downloader.save(items, to)

    /** Deletes cache entries untouched for a week. */
    private fun sweepCache() {
        // One week: 7 × 24 × 3600 × 1000 = 604,800,000 ms.
        val horizon = System.currentTimeMillis() - 7 * 24 * 3600 * 1000L
        // Each entry under files is judged by its own modification time; if the folder is missing,
        // listFiles gives null and nothing is deleted.
        File(app.cacheDir, "files").listFiles()
            ?.filter { it.lastModified() < horizon }
            ?.forEach { it.deleteRecursively() }
    }
}
