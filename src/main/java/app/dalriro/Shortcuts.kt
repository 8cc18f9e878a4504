/*
 * Publishes up to four launcher shortcuts, one per upload folder, each opening MainActivity with
 * the folder-open action and the path as an extra. The shortcut id is the folder prefix plus the
 * path, the same form that MainActivity reads back from a share's shortcut id extra.
 */
package app.dalriro

import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

/**
 * Dynamic shortcuts to upload folders.
 */
object Shortcuts {

    private const val KEEP = 4
    private const val CATEGORY = "app.dalriro.category.UPLOAD_TARGET"

    /** Replaces the shortcut list with the first [KEEP] paths. */
    fun publish(context: Context, paths: List<String>, rootName: String) {
        // Lists shorter than KEEP simply give fewer shortcuts, and an empty list clears them,
        // since setDynamicShortcuts replaces the whole set.
        val shortcuts = paths.take(KEEP).map { path ->
            val name = path.substringAfterLast('/').ifEmpty { rootName }
            // For example, the path "docs/reports" gets the label "reports" and the id
            // FOLDER_PREFIX + "docs/reports".
            ShortcutInfoCompat.Builder(context, Actions.FOLDER_PREFIX + path)
                .setShortLabel(name)
                .setLongLabel("Upload to $name")
                .setIcon(IconCompat.createWithResource(context, R.drawable.ic_shortcut_folder))
                .setIntent(
                    Intent(context, MainActivity::class.java)
                        .setAction(Actions.OPEN_FOLDER)
                        .putExtra(Actions.EXTRA_PATH, path),
                )
                .setCategories(setOf(CATEGORY))
                .setLongLived(true)
                .build()
        }
        // Failures are ignored.
        runCatching { ShortcutManagerCompat.setDynamicShortcuts(context, shortcuts) }
    }

    /** Removes every dynamic shortcut. */
    fun remove(context: Context) {
        runCatching { ShortcutManagerCompat.removeAllDynamicShortcuts(context) }
    }
}
