package app.dalriro.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Cursor page: `data` plus an optional `next_cursor`. */
@Serializable
data class Page(val data: List<Item>, @SerialName("next_cursor") val nextCursor: Int? = null)
