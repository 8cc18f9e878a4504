/*
 * Models one file or folder entry for kotlinx.serialization; fields other than id and name have
 * defaults, so JSON missing those keys still decodes.
 */
package app.dalriro.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Item(
    val id: Int,
    val name: String,
    val type: String = "file",
    val path: String = "",
    val size: Long? = null,
    @SerialName("file_count") val fileCount: Int? = null,
    @SerialName("has_subfolders") val hasSubfolders: Boolean? = null,
    val favorite: Boolean? = null,
    val sha256: String? = null,
    val mtime: Long? = null,
    val mime: String? = null,
    @SerialName("trashed_at") val trashedAt: Long? = null,
    val snippet: String? = null,
) {
    val isFolder get() = type == "folder"
    /**
     * A null mime makes the safe call yield null, so the comparison with true gives false.
     */
    val isImage get() = !isFolder && mime?.startsWith("image/") == true
}
