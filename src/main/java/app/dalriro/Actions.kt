/*
 * Compile-time string constants: four Intent action names, the key for the path extra, and one
 * prefix string.
 */
package app.dalriro

/** App-level Intent action strings and extras. */
object Actions {
    const val OPEN_FOLDER = "app.dalriro.action.OPEN_FOLDER"
    const val UPLOAD = "app.dalriro.action.UPLOAD"
    const val SEARCH = "app.dalriro.action.SEARCH"
    const val STORAGE = "app.dalriro.action.STORAGE"
    const val EXTRA_PATH = "path"
    const val FOLDER_PREFIX = "folder:"
}
