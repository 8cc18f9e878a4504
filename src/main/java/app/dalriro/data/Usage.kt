/*
 * Holds a storage-usage report decoded with kotlinx.serialization, with nested types for scope
 * totals, per-kind totals and the largest folders and files. Defaults let absent fields decode as
 * zero, empty or null. The two list properties are read from snake_case keys.
 */
package app.dalriro.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Storage usage: the [scope] breakdown, the optional account [quota], per-kind totals ([kinds])
 * and the largest folders and files.
 */
@Serializable
data class Usage(
    val scope: Scope,
    val quota: RootInfo.Quota? = null,
    val kinds: Map<String, Kind> = emptyMap(),
    @SerialName("largest_folders") val largestFolders: List<FolderUse> = emptyList(),
    @SerialName("largest_files") val largestFiles: List<FileUse> = emptyList(),
) {
    /**
     * Every field has a default, so a partial scope object still decodes.
     */
    @Serializable
    data class Scope(
        val name: String = "",
        val files: Int = 0,
        val bytes: Long = 0,
        val loose: Long = 0,
        val trash: Long = 0,
        val versions: Long = 0,
        val saved: Long = 0,
    )

    @Serializable
    data class Kind(val bytes: Long = 0, val count: Int = 0)

    /**
     * Only id and name are required, and files stays null rather than zero when absent.
     */
    @Serializable
    data class FolderUse(val id: Int, val name: String, val path: String = "", val bytes: Long = 0, val files: Int? = null)

    /**
     * The mime field is null when absent.
     */
    @Serializable
    data class FileUse(val id: Int, val name: String, val path: String = "", val size: Long = 0, val mime: String? = null)
}
