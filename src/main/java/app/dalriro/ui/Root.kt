/*
 * The app's one screen. Signed out (or asked to preview it) it is the Connect screen; signed in it
 * is the drive: one BrowseModel per sign-in, the trail or the mode in the top bar, the list or grid
 * of items, the selection and its actions, the dialogs of ui.Ask, and the transfers in flight at the
 * bottom. Everything here reads the model and the app; the work itself is theirs.
 */
package app.dalriro.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import app.dalriro.Actions
import app.dalriro.BrowseModel
import app.dalriro.Crumb
import app.dalriro.DalriroApp
import app.dalriro.JobState
import app.dalriro.Mode
import app.dalriro.Notice
import app.dalriro.Transfer
import app.dalriro.data.ApiException
import app.dalriro.data.Item
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch

/** The whole app, in the current look's backdrop. */
@Composable
fun Root(app: DalriroApp) {
    // The surface sets the look's colours for text; the backdrop draws between it and the screen.
    Surface(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize().backdrop(LocalLook.current.backdrop)) {
            // Connect also shows while previewConnect is set, even when signed in. Switching
            // screens drops the other screen's remembered state.
            if (!app.signedIn || app.previewConnect) Connect(app) else Drive(app)
        }
    }
}

/** Sign in: through the browser, or with a typed token. What a step throws is shown beneath. */
@Composable
private fun Connect(app: DalriroApp) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The address and token survive a configuration change; problem and working are plain
    // remember, so they reset on rotation.
    var address by rememberSaveable { mutableStateOf(app.session.lastAddress) }
    var token by rememberSaveable { mutableStateOf("") }
    var problem by remember { mutableStateOf<String?>(null) }
    var working by remember { mutableStateOf(false) }

    // Clears the local problem and app.error, so only the new step's failure shows. It also sets
    // working, which disables both sign-in buttons. The coroutine runs in the composition's scope,
    // so leaving Connect cancels it. Only an ApiException becomes the message under the form;
    // finally resets working on success, failure or cancellation.
    fun attempt(step: suspend () -> Unit) {
        problem = null
        app.error = null
        working = true
        scope.launch {
            try {
                step()
            } catch (e: ApiException) {
                problem = e.message
            } finally {
                working = false
            }
        }
    }

    Column(
        Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Connect to Dalriro", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            address, { address = it }, Modifier.fillMaxWidth(),
            label = { Text("Server address") }, singleLine = true,
        )
        // While the browser sign-in is pending, its button gives way to Cancel, so a second
        // browser sign-in can't start until that one ends.
        if (app.waitingForBrowser) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Waiting for the browser…", Modifier.weight(1f))
                TextButton(onClick = app::cancelBrowserSignIn) { Text("Cancel") }
            }
        } else {
            Button(onClick = { attempt { app.startBrowserSignIn(context, address) } }, enabled = !working) {
                Text("Sign in with the browser")
            }
        }
        Text("Or use a token made on the server", color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedTextField(
            token, { token = it }, Modifier.fillMaxWidth(),
            label = { Text("Token") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        // Needs a non-blank token and no step in flight. Beneath the buttons, the local problem
        // takes precedence over app.error.
        Button(onClick = { attempt { app.connect(address, token) } }, enabled = !working && token.isNotBlank()) {
            Text("Sign in with the token")
        }
        (problem ?: app.error)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/** The signed-in drive. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Drive(app: DalriroApp) {
    val context = LocalContext.current
    // Read once for this drive. A missing address becomes an empty string, and every thumbnail URL
    // is built from this value.
    val address = remember { app.session.address.orEmpty() }
    // Keyed by the token, so each sign-in starts its own model.
    val model = viewModel(key = remember { "browse:" + app.session.token }) { BrowseModel(app) }
    // ask is the one open dialog, or null for none. saving holds the items to save until the
    // create-document result arrives.
    var ask by remember { mutableStateOf<Ask?>(null) }
    var theme by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf<List<Item>>(emptyList()) }
    // One host serves both notice sources. showSnackbar waits its turn, so the two notices show
    // one after the other, never together.
    val snackbar = remember { SnackbarHostState() }

    // After a restart with a stored session nothing else loads the root, and its abilities with it.
    LaunchedEffect(model) { app.loadRoot() }
    // Back is taken only when up has somewhere to go: another mode or a nested folder. At the root
    // folder it is left to the system.
    BackHandler(model.mode != Mode.Folder || model.trail.size > 1) { model.up() }

    // From Android 13 the transfer notifications show only once they are allowed.
    val allowNotifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Runs once each time Drive enters composition. The permission result is ignored, because the
    // launcher's callback is empty.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= 33) allowNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    // A cancelled pick gives an empty list. Chosen files go to the folder shown at the moment the
    // result arrives.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) app.uploader.add(uris, model.folderPath())
    }
    // Reads saving, which save sets before it launches; a cancelled save gives a null uri and does
    // nothing.
    val saveTo = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        if (uri != null) model.save(saving, uri)
    }
    // The suggested file name: one file called a.txt stays a.txt, one folder called docs becomes
    // docs.zip, and several items become the root's name plus .zip.
    fun save(items: List<Item>) {
        saving = items
        val one = items.singleOrNull()
        saveTo.launch(if (one != null && !one.isFolder) one.name else "${one?.name ?: app.rootName}.zip")
    }
    // The model supplies a local file. getUriForFile needs a provider with this authority whose
    // paths cover that file. A null mime falls back to octet-stream, and the read grant lets the
    // chosen viewer open the URI.
    fun open(item: Item) = model.open(item) { file ->
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val view = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, item.mime ?: "application/octet-stream")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            context.startActivity(view)
        } catch (e: ActivityNotFoundException) {
            // Without a matching viewer, the failure becomes a notice instead of an uncaught
            // exception.
            model.notice = Notice("No app on this device opens ${item.name}.")
        }
    }
    // The order of the cases matters. While selecting, or in the trash, even a folder only toggles
    // its selection. A search hit is revealed in place rather than opened.
    fun tap(item: Item) = when {
        model.selecting || model.mode == Mode.Trash -> model.toggleSelect(item)
        model.mode == Mode.Search -> model.reveal(item.path, item.isFolder, item.id)
        item.isFolder -> model.openFolder(item)
        else -> open(item)
    }

    // A launcher shortcut's place, acted on once.
    LaunchedEffect(app.launchAction) {
        // The action is cleared before it is handled, so the effect runs again with null and
        // returns. Example: FOLDER_PREFIX followed by docs/old reveals docs/old as a folder with
        // id 0. Unknown actions are dropped.
        val action = app.launchAction ?: return@LaunchedEffect
        app.launchAction = null
        when {
            action.startsWith(Actions.FOLDER_PREFIX) -> model.reveal(action.removePrefix(Actions.FOLDER_PREFIX), true, 0)
            action == "search" -> model.show(Mode.Search)
            action == "upload" -> pick.launch(arrayOf("*/*"))
            action == "storage" -> model.show(Mode.Storage)
        }
    }
    // A stored upload shows in the list.
    LaunchedEffect(app.uploader.storedTick) { if (app.uploader.storedTick > 0) model.refresh() }
    // Each source is cleared by its own callback once its snackbar ends.
    ShowNotice(model.notice, snackbar) { model.notice = null }
    ShowNotice(app.downloader.notice, snackbar) { app.downloader.notice = null }

    // The scaffold and the top bar are transparent, so the backdrop shows through them.
    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                title = { Title(app, model) },
                actions = { Menu(app, model, onTheme = { theme = true }) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        bottomBar = {
            Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
                // The model's busy label has no bar of its own amount and no Cancel. The model's
                // and the downloader's transfers each come with their own cancel.
                model.busy?.let { Progress(it, null, null) }
                model.transfer?.let { Progress(it.label, it, it::cancel) }
                app.downloader.transfer?.let { Progress(it.label, it, app.downloader::cancel) }
                Uploads(app)
                // While selecting, the selection bar takes the place of New folder and Upload.
                // Those two show only in Folder mode, and only with canWrite.
                if (model.selecting) {
                    Selection(model, onAsk = { ask = it }, onSave = ::save)
                } else if (model.mode == Mode.Folder && model.canWrite) {
                    Row {
                        TextButton(onClick = { ask = Ask.NewFolder }) { Text("New folder") }
                        TextButton(onClick = { pick.launch(arrayOf("*/*")) }) { Text("Upload") }
                    }
                }
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // One indeterminate bar stands for both loading and searching.
            if (model.loading || model.searching) LinearProgressIndicator(Modifier.fillMaxWidth())
            model.error?.let {
                Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(it, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = model::refresh) { Text("Try again") }
                }
            }
            // Storage has a screen of its own. Search puts the query field and the In contents
            // switch above the items. Every other mode lists the items directly.
            when (model.mode) {
                Mode.Storage -> StorageScreen(app, model)
                Mode.Search -> {
                    OutlinedTextField(
                        model.query, model::updateQuery, Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        label = { Text("Search") }, singleLine = true,
                    )
                    Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Switch(model.inContents, model::updateInContents)
                        Text("In contents", Modifier.padding(start = 8.dp))
                    }
                    Items(address, model, ::tap)
                }
                else -> {
                    // Empty trash needs canTrash and at least one item in the trash.
                    if (model.mode == Mode.Trash && model.canTrash && model.items.isNotEmpty()) {
                        TextButton(onClick = { ask = Ask.EmptyTrash }) { Text("Empty trash") }
                    }
                    Items(address, model, ::tap)
                }
            }
        }
    }

    // Drawn after the scaffold, so the dialogs sit above it; each close sets its flag back.
    ask?.let { AskDialog(it, model) { ask = null } }
    if (theme) ThemeDialog(app) { theme = false }
    // Files another app shared wait in app.incoming until a session is there and a folder is chosen.
    if (app.incoming.isNotEmpty()) {
        // Example: one file gets the singular title, and three get "Upload 3 shared files to…".
        // The confirm button runs done before close, so the upload is queued before incoming is
        // emptied; Cancel only empties it.
        val count = app.incoming.size
        FolderDialog(model, if (count == 1) "Upload the shared file to…" else "Upload $count shared files to…", "Upload here",
            close = { app.incoming = emptyList() },
        ) { app.uploader.add(app.incoming, it) }
    }
}

/** The trail of crumbs in the folder view (a tap opens the trail up to it), else the mode. */
@Composable
private fun Title(app: DalriroApp, model: BrowseModel) {
    // Outside Folder mode the title is just the mode's name, and the function returns early.
    if (model.mode != Mode.Folder) return Text(model.mode.title)
    Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
        // Tapping crumb i opens the first i+1 crumbs. With Home/docs/old, tapping docs opens
        // Home/docs. The first crumb always shows the root's name.
        model.trail.forEachIndexed { i, crumb ->
            if (i > 0) Text("/", color = MaterialTheme.colorScheme.onSurfaceVariant)
            TextButton(onClick = { model.open(model.trail.take(i + 1)) }) {
                Text(if (i == 0) app.rootName else crumb.name, maxLines = 1)
            }
        }
    }
}

/**
 * Used both for the title and for the mode entries in the menu.
 */
private val Mode.title get() = when (this) {
    Mode.Folder -> "Files"
    Mode.Favourites -> "Favourites"
    Mode.Trash -> "Trash"
    Mode.Search -> "Search"
    Mode.Storage -> "Storage"
}

@Composable
private fun Menu(app: DalriroApp, model: BrowseModel, onTheme: () -> Unit) {
    var open by remember { mutableStateOf(false) }
    TextButton(onClick = model::refresh) { Text("Refresh") }
    TextButton(onClick = { open = true }) { Text("Menu") }
    // Each entry closes the menu before it runs its action.
    DropdownMenu(open, { open = false }) {
        @Composable
        fun entry(label: String, action: () -> Unit) =
            DropdownMenuItem(text = { Text(label) }, onClick = { open = false; action() })
        // One entry for each Mode, in the order the enum declares them.
        Mode.entries.forEach { mode -> entry(mode.title) { model.show(mode) } }
        listOf("name", "modified", "size").forEach { key ->
            val mark = if (model.sortKey != key) "" else if (model.sortAscending) " ↑" else " ↓"
            entry("Sort by $key$mark") { model.sortBy(key) }
        }
        // The label names the view the entry switches to, not the current one.
        entry(if (model.grid) "List view" else "Grid view", model::toggleGrid)
        entry("Theme", onTheme)
        entry("Sign out", app::signOut)
    }
}

/** The items as rows, or as tiles in the grid view. */
@Composable
private fun Items(address: String, model: BrowseModel, tap: (Item) -> Unit) {
    // A long press always toggles the selection; a plain tap goes through tap. Selected ids get
    // the container colour.
    @Composable
    fun Modifier.item(item: Item) = combinedClickable(onLongClick = { model.toggleSelect(item) }) { tap(item) }
        .background(if (item.id in model.selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)

    if (model.grid) {
        LazyVerticalGrid(GridCells.Adaptive(120.dp), Modifier.fillMaxSize()) {
            // Keyed by id, so ids must be unique within the items, as lazy lists reject duplicate
            // keys.
            items(model.items, key = { it.id }) { item ->
                Column(Modifier.item(item).padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Thumb(address, item, 72.dp)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // favorite is compared with true, so a null value counts as not starred.
                        if (item.favorite == true) Icon(StarGlyph, "Starred", Modifier.size(12.dp), MaterialTheme.colorScheme.primary)
                        Text(item.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    Text(subtitle(item), style = MaterialTheme.typography.bodySmall, maxLines = 1)
                }
            }
        }
    } else {
        LazyColumn(Modifier.fillMaxSize()) {
            // The supporting text joins the subtitle, the snippet and, in Search, the path, one
            // per line, leaving out empty parts.
            items(model.items, key = { it.id }) { item ->
                ListItem(
                    headlineContent = { Text(item.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    supportingContent = {
                        Text(listOf(subtitle(item), item.snippet.orEmpty(), if (model.mode == Mode.Search) item.path else "")
                            .filter { it.isNotEmpty() }.joinToString("\n"))
                    },
                    leadingContent = { Thumb(address, item, 40.dp) },
                    trailingContent = { if (item.favorite == true) Icon(StarGlyph, "Starred", tint = MaterialTheme.colorScheme.primary) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    modifier = Modifier.item(item),
                )
            }
        }
    }
}

/** A folder glyph, an image's thumbnail fetched through the drive, or the file's kind label. */
@Composable
private fun Thumb(address: String, item: Item, size: Dp) = Box(Modifier.size(size), contentAlignment = Alignment.Center) {
    // A folder is tested first, then an image, which is loaded from the drive's content URL for
    // its id. Anything else shows its kind label in that kind's colour.
    when {
        item.isFolder -> Icon(FolderGlyph, "Folder", Modifier.size(size * 0.8f), MaterialTheme.colorScheme.primary)
        item.isImage -> AsyncImage("$address/files/${item.id}/content", item.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else -> fileKind(item).let { Text(it.label, color = it.color, style = MaterialTheme.typography.labelLarge) }
    }
}

/** The selection bar: the count, Select all, Clear, and what may be done to the selected items here. */
@Composable
private fun Selection(model: BrowseModel, onAsk: (Ask) -> Unit, onSave: (List<Item>) -> Unit) {
    // Read once per composition and captured by the buttons' actions below.
    val items = model.selectedItems
    FlowRow(verticalArrangement = Arrangement.Center) {
        Text("${model.selected.size} selected", Modifier.align(Alignment.CenterVertically).padding(horizontal = 8.dp))
        TextButton(onClick = model::selectAll) { Text("Select all") }
        TextButton(onClick = model::clearSelection) { Text("Clear") }
        @Composable
        fun act(label: String, action: () -> Unit) = TextButton(onClick = action) { Text(label) }
        // The trash offers only Restore and Delete for ever, and both need canTrash. The return
        // skips every other action.
        if (model.mode == Mode.Trash) {
            if (model.canTrash) {
                act("Restore") { model.restore(items) }
                act("Delete for ever") { onAsk(Ask.Purge(items)) }
            }
            return@FlowRow
        }
        // Outside the trash, saving is always offered. The edit actions need canWrite, and the
        // trash action needs canTrash.
        act("Save to device") { onSave(items) }
        if (model.canWrite) {
            // Rename shows only when exactly one item is selected.
            items.singleOrNull()?.let { act("Rename") { onAsk(Ask.Rename(it)) } }
            act("Move to…") { onAsk(Ask.Move(items)) }
            act("Copy to…") { onAsk(Ask.Copy(items)) }
            act("Duplicate") { model.duplicate(items) }
            // With a mixed selection the button stars every item; with all of them starred it
            // unstars them all. An empty list counts as all starred.
            val starred = items.all { it.favorite == true }
            act(if (starred) "Unstar" else "Star") { model.setFavorite(items, !starred) }
        }
        if (model.canTrash) act("Move to trash") { model.trash(items) }
    }
}

/** A line of work in flight: its label, how far it is when known, and Cancel when it can stop. */
@Composable
private fun Progress(label: String, transfer: Transfer?, cancel: (() -> Unit)?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).padding(8.dp)) {
            Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // -1 stands for no transfer or an unknown size. Only a positive total gives a measured
            // bar. The fraction is clamped, so 1500 done of 1000 shows a full bar.
            val total = transfer?.total ?: -1
            if (transfer != null && total > 0) {
                LinearProgressIndicator({ (transfer.done.toFloat() / total).coerceIn(0f, 1f) }, Modifier.fillMaxWidth())
                Text("${formatSize(transfer.done)} of ${formatSize(total)}", style = MaterialTheme.typography.bodySmall)
            } else {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        }
        cancel?.let { TextButton(onClick = it) { Text("Cancel") } }
    }
}

/** The upload queue: each file's state and bytes, with Cancel, Cancel all and Clear finished. */
@Composable
private fun Uploads(app: DalriroApp) {
    val uploader = app.uploader
    // Nothing shows until the uploader has at least one job.
    if (uploader.jobs.isEmpty()) return
    if (app.busy) {
        val summary = app.transferSummary()
        Text(summary.text, Modifier.padding(horizontal = 8.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The summary's percent is scaled to a fraction: 45 becomes 0.45.
        LinearProgressIndicator({ summary.percent / 100f }, Modifier.fillMaxWidth().padding(horizontal = 8.dp))
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Uploads", Modifier.weight(1f).padding(horizontal = 8.dp), style = MaterialTheme.typography.titleSmall)
        TextButton(onClick = uploader::cancelAll) { Text("Cancel all") }
        TextButton(onClick = uploader::clearFinished) { Text("Clear finished") }
    }
    uploader.jobs.forEach { job ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                Text(job.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Failed and Skipped carry their reason after the label.
                val state = when (val s = job.state) {
                    JobState.Queued -> "Waiting"
                    JobState.Sending -> "Sending"
                    JobState.Storing -> "Storing"
                    JobState.Done -> "Uploaded"
                    JobState.Cancelled -> "Cancelled"
                    is JobState.Failed -> "Failed: ${s.why}"
                    is JobState.Skipped -> "Skipped: ${s.why}"
                }
                // A negative size is shown as 0.
                Text("$state · ${formatSize(job.sent)} of ${formatSize(job.size.coerceAtLeast(0))}", style = MaterialTheme.typography.bodySmall)
            }
            // Cancel shows only for jobs that are still active.
            if (job.state.isActive) TextButton(onClick = { uploader.cancel(job) }) { Text("Cancel") }
        }
    }
}

/** Shows [notice] once as a snackbar, with Undo when it offers one, then clears it. */
@Composable
private fun ShowNotice(notice: Notice?, host: SnackbarHostState, clear: () -> Unit) {
    // Keyed by the notice, so a new Notice restarts the effect. A notice replaced mid-show cancels
    // the old snackbar, and the old clear does not run. showSnackbar suspends until the bar is
    // dismissed or its action is tapped. With an undo the bar stays longer, and undo runs only on
    // Undo.
    LaunchedEffect(notice) {
        notice ?: return@LaunchedEffect
        val result = host.showSnackbar(
            notice.text,
            actionLabel = if (notice.undo != null) "Undo" else null,
            duration = if (notice.undo != null) SnackbarDuration.Long else SnackbarDuration.Short,
        )
        if (result == SnackbarResult.ActionPerformed) notice.undo?.invoke()
        clear()
    }
}

/** The dialog for one [Ask]. */
@Composable
private fun AskDialog(ask: Ask, model: BrowseModel, close: () -> Unit) {
    // Each case opens its own dialog. done runs the model's action, and close resets ask in Drive.
    when (ask) {
        Ask.NewFolder -> NameDialog("New folder", "", "Create", close, model::newFolder)
        is Ask.Rename -> NameDialog("Rename", ask.item.name, "Rename", close) { model.rename(ask.item, it) }
        is Ask.Move -> FolderDialog(model, "Move to…", "Move here", close) { model.moveTo(ask.items, it) }
        is Ask.Copy -> FolderDialog(model, "Copy to…", "Copy here", close) { model.copyTo(ask.items, it) }
        is Ask.Purge -> Confirm(
            "Delete for ever?",
            if (ask.items.size == 1) "“${ask.items.first().name}” cannot be restored afterwards."
            else "${ask.items.size} items cannot be restored afterwards.",
            "Delete", close,
        ) { model.purge(ask.items) }
        Ask.EmptyTrash -> Confirm("Empty the trash?", "Everything in the trash is deleted for ever.", "Empty trash", close, model::emptyTrash)
    }
}

@Composable
private fun NameDialog(title: String, start: String, confirm: String, close: () -> Unit, done: (String) -> Unit) {
    // The field starts from the given name only once, because the state is not keyed.
    var name by remember { mutableStateOf(start) }
    // Confirm stays disabled for a blank name. It passes the trimmed name, so "  docs " becomes
    // "docs", then closes.
    AlertDialog(
        onDismissRequest = close,
        title = { Text(title) },
        text = { OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true) },
        confirmButton = { TextButton(onClick = { done(name.trim()); close() }, enabled = name.isNotBlank()) { Text(confirm) } },
        dismissButton = { TextButton(onClick = close) { Text("Cancel") } },
    )
}

/**
 * done runs before close, and the confirm label uses the error colour.
 */
@Composable
private fun Confirm(title: String, text: String, confirm: String, close: () -> Unit, done: () -> Unit) = AlertDialog(
    onDismissRequest = close,
    title = { Text(title) },
    text = { Text(text) },
    confirmButton = { TextButton(onClick = { done(); close() }) { Text(confirm, color = MaterialTheme.colorScheme.error) } },
    dismissButton = { TextButton(onClick = close) { Text("Cancel") } },
)

/** The folder tree, indented by depth; a row's Show / Hide opens it, a tap on its name picks it. */
@Composable
private fun FolderDialog(model: BrowseModel, title: String, confirm: String, close: () -> Unit, done: (String) -> Unit) {
    // chosen holds the picked row's trail. It stays null until a row is tapped, and confirm is
    // disabled until then.
    var chosen by remember { mutableStateOf<List<Crumb>?>(null) }
    // Confirm turns the chosen trail into a path with folderPath, hands it to done, then closes.
    AlertDialog(
        onDismissRequest = close,
        title = { Text(title) },
        text = {
            LazyColumn {
                // The root crumb has a null id and takes -1 as its key. Rows are indented 16 dp
                // per level, so depth 2 gives 32 dp.
                items(model.rows(), key = { it.crumb.id ?: -1 }) { row ->
                    Row(
                        Modifier.fillMaxWidth()
                            .background(if (row.trail == chosen) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
                            .clickable { chosen = row.trail }
                            .padding(start = (row.depth * 16).dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(FolderGlyph, null, Modifier.size(20.dp), MaterialTheme.colorScheme.primary)
                        Text(row.crumb.name, Modifier.weight(1f).padding(8.dp), maxLines = 1)
                        // Show and Hide appear only on expandable rows, and they change the tree
                        // through the model.
                        if (row.expandable) TextButton(onClick = { model.toggle(row) }) { Text(if (row.expanded) "Hide" else "Show") }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { chosen?.let { done(model.folderPath(it)) }; close() }, enabled = chosen != null) {
                Text(confirm)
            }
        },
        dismissButton = { TextButton(onClick = close) { Text("Cancel") } },
    )
}
