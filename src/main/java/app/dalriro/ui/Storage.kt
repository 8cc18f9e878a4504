/*
 * Builds the storage view from the browse model's usage summary. It shows an error with a retry, a
 * spinner while usage is still null, or a scrolling page. The page stacks the account quota, a
 * stacked bar and legend of space by kind, and two bar lists of the largest folders and files. The
 * bar and the legend take their hues from one colour function, indexed by rank, so they match.
 * Tapping a list row passes that row's path, folder flag and id to the model's reveal. Nothing is
 * stored here: each recomposition reads the model's usage and error again.
 */
package app.dalriro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dalriro.BrowseModel
import app.dalriro.DalriroApp
import app.dalriro.data.Usage

/** The storage view: space used, by kind and by the largest folders and files. */
@Composable
fun StorageScreen(app: DalriroApp, model: BrowseModel) {
    // Read once into a local, so the null check below lets the else branch pass it on as non-null.
    val usage = model.usage
    when {
        // The error is checked first, so it wins even while an older usage is still held.
        model.usageError != null -> Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The property is read again here and cannot be smart cast, hence the empty fallback.
            Text(model.usageError ?: "", color = MaterialTheme.colorScheme.error)
            TextButton(onClick = model::refresh) { Text("Try again") }
        }
        // No error and no usage yet means the data is still on its way.
        usage == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        else -> Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            Quota(app, usage)
            Kinds(usage)
            // Each row opens its file or folder through the model's reveal.
            if (usage.largestFolders.isNotEmpty()) {
                BarList(
                    title = "Biggest folders",
                    rows = usage.largestFolders.map {
                        // The last path segment is cut off to give the containing path, so
                        // "docs/a/report" gives "docs/a". A path with no slash gives an empty
                        // string, and the row then shows no second line.
                        Use(it.id, it.name, it.path.substringBeforeLast('/', ""), it.bytes, true, it.path)
                    },
                    model = model,
                )
            }
            if (usage.largestFiles.isNotEmpty()) {
                BarList(
                    title = "Biggest files",
                    rows = usage.largestFiles.map {
                        // Same as the folders list, but with the file's size, and false tells
                        // reveal this row is a file.
                        Use(it.id, it.name, it.path.substringBeforeLast('/', ""), it.size, false, it.path)
                    },
                    model = model,
                )
            }
        }
    }
}

/**
 * Heading with the root name and the scope's file and byte totals, then the account quota when one
 * is known.
 */
@Composable
private fun Quota(app: DalriroApp, usage: Usage) {
    // The account quota; falls back to the root listing's quota when the usage carries none.
    val quota = usage.quota ?: app.root?.quota
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(app.rootName, style = MaterialTheme.typography.titleLarge)
        Text(
            "${usage.scope.files} files · ${formatSize(usage.scope.bytes)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        if (quota != null) {
            // Copied to a local so the null and positive checks smart cast it for the division
            // below.
            val limit = quota.limit
            // A null, zero or negative limit is treated as having no limit, which also keeps the
            // division from running on zero.
            if (limit != null && limit > 0) {
                // Clamped because usage can pass the limit: 12 GB used of a 10 GB limit still
                // draws a full bar, not an overflowing one.
                val progress = { (quota.used.toFloat() / limit).coerceIn(0f, 1f) }
                LinearProgressIndicator(progress = progress, modifier = Modifier.fillMaxWidth())
                Text(
                    "${formatSize(quota.used)} of ${formatSize(limit)} used by the account",
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Text(
                    "${formatSize(quota.used)} used by the account, no limit",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Deduplication, said plainly: the disk holds fewer bytes than the files add up to.
        if (usage.scope.saved > 0) {
            // Shown only when deduplication actually saved something.
            Text(
                "Deduplication saves ${formatSize(usage.scope.saved)} of disk space.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** The hue a kind wears: one place, so the ribbon and the legend never disagree. In mono
 *  the kinds take shades of the primary colour by rank. Unknown ids take the outline colour. */
@Composable
private fun kindColor(id: String, index: Int): Color {
    // Mono gives each rank the primary colour with less alpha. Index 0 is fully opaque, index 2 is
    // at 0.68, index 5 reaches the 0.2 floor, and every later rank stays at 0.2.
    if (LocalLook.current.mono) {
        return MaterialTheme.colorScheme.primary
            // The shade fades with rank but never below a legible floor.
            .copy(alpha = (1f - index * 0.16f).coerceAtLeast(0.2f))
    }
    // Kinds without an entry here, "other" included, fall back to the outline colour.
    return when (id) {
        "image" -> Color(0xFF8A5CD6)
        "video" -> Color(0xFFE0568A)
        "audio" -> Color(0xFF1FA6A0)
        "document" -> Color(0xFF3B7DDD)
        "archive" -> Color(0xFFE8890C)
        // Trash and earlier versions get their own hues.
        "trash" -> Color(0xFF7A7F87)
        "versions" -> Color(0xFF5A5FC8)
        else -> MaterialTheme.colorScheme.outline
    }
}

/**
 * The count is null for versions and trash, which carry only bytes, and the legend then shows no
 * file count.
 */
private data class Slice(val id: String, val label: String, val bytes: Long, val count: Int?)

@Composable
private fun Kinds(usage: Usage) {
    /**
     * Only these keys are read from usage.kinds, so any other key is never shown, and names has an
     * entry for each of them, so getValue cannot fail.
     */
    val order = listOf("image", "video", "audio", "document", "archive", "other")
    val names = mapOf(
        "image" to "Images", "video" to "Video", "audio" to "Audio",
        "document" to "Documents", "archive" to "Archives", "other" to "Other",
    )
    val slices = buildList {
        for (id in order) {
            // Kinds missing from the map are skipped, and so are kinds with zero bytes.
            val c = usage.kinds[id] ?: continue
            if (c.bytes > 0) add(Slice(id, names.getValue(id), c.bytes, c.count))
        }
        // Earlier versions and trash count as space too.
        if (usage.scope.versions > 0) add(Slice("versions", "Earlier versions", usage.scope.versions, null))
        if (usage.scope.trash > 0) add(Slice("trash", "Trash", usage.scope.trash, null))
    }.sortedByDescending { it.bytes }
    /**
     * The floor of 1 keeps the weights and percentages from dividing by zero.
     */
    val total = slices.sumOf { it.bytes }.coerceAtLeast(1L)

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Space used by type", style = MaterialTheme.typography.titleMedium)
        if (slices.isEmpty()) {
            Text("Nothing here yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Column is inline, so this return leaves Kinds itself and draws neither the bar nor
            // the legend.
            return
        }
        // One stacked bar: every kind's share at a glance…
        Row(
            Modifier.fillMaxWidth().height(16.dp).clip(MaterialTheme.shapes.extraSmall),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The index comes after the size sort, so in mono the biggest kind is shaded darkest.
            // Each weight has a floor of half a percent of the total, so in a 1000 MB total a 1 MB
            // kind is weighted 5, not 1.
            slices.forEachIndexed { i, s ->
                // A sliver still shows, so a rare kind is never invisible.
                Box(
                    Modifier.weight(s.bytes.toFloat().coerceAtLeast(total * 0.005f))
                        .fillMaxSize()
                        .background(kindColor(s.id, i)),
                )
            }
        }
        // …and the legend beneath it says it once more, in numbers.
        slices.forEachIndexed { i, s ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Same colour call with the same index as the bar, so each dot matches its
                // segment.
                Box(Modifier.size(10.dp).background(kindColor(s.id, i), CircleShape))
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(s.label)
                    // The file-count line appears only for real kinds, never for versions or
                    // trash.
                    s.count?.let { n ->
                        Text(
                            if (n == 1) "1 file" else "$n files",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Uses the real bytes rather than the floored weight and truncates, so 333 of 1000
                // shows 33%, and the shares can add up to less than 100.
                Text(
                    "${(s.bytes * 100.0 / total).toInt()}%",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(12.dp))
                Text(formatSize(s.bytes))
            }
        }
    }
}

/** One row of a biggest-folders or biggest-files list. */
private data class Use(
    val id: Int,
    val name: String,
    /** The path containing `name`, so same-named rows can be told apart. */
    val where: String,
    val bytes: Long,
    val folder: Boolean,
    val path: String,
)

@Composable
private fun BarList(title: String, rows: List<Use>, model: BrowseModel) {
    /**
     * maxOf throws on an empty list, so callers pass only non-empty rows. The floor of 1 keeps
     * all-zero rows from dividing by zero.
     */
    val largest = rows.maxOf { it.bytes }.coerceAtLeast(1)
    Column {
        Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 6.dp))
        // Tapping anywhere in a row, bar included, hands its path, folder flag and id to the
        // model's reveal.
        rows.forEach { f ->
            Column(
                Modifier.fillMaxWidth()
                    .clickable { model.reveal(f.path, f.folder, f.id) }
                    .padding(vertical = 8.dp),
            ) {
                Row(verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f)) {
                        // The name alone can repeat, so the containing path goes beneath it.
                        Text(f.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Items at the top level have no containing path, so they show only their
                        // name.
                        if (f.where.isNotEmpty()) {
                            // Ellipsizing at the start keeps the end of the path visible, which is
                            // the folder the item sits in.
                            Text(
                                f.where,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1,
                                overflow = TextOverflow.StartEllipsis,
                            )
                        }
                    }
                    Spacer(Modifier.width(12.dp))
                    Text(formatSize(f.bytes), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The bar width is relative to the largest row: 200 MB against a largest of 800 MB
                // fills a quarter of the width, and the largest row fills all of it.
                Box(
                    Modifier.padding(top = 6.dp)
                        .fillMaxWidth(f.bytes.toFloat() / largest)
                        .height(4.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.55f)),
                )
            }
            // A divider follows every row, the last one included.
            HorizontalDivider()
        }
    }
}
