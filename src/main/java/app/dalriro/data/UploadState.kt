/*
 * Serializable upload progress record; an absent offset or size decodes as zero, and an absent
 * status as "receiving".
 */
package app.dalriro.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UploadState(
    val id: String,
    val offset: Long = 0,
    val size: Long = 0,
    @SerialName("chunk_size") val chunkSize: Long? = null,
    val status: String = "receiving",
    val error: String? = null,
    val node: Node? = null,
) {
    /**
     * Both fields default to null, so either key may be missing when a node is decoded.
     */
    @Serializable data class Node(val id: Int? = null, val sha256: String? = null)
}
