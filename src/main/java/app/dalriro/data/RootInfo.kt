package app.dalriro.data

import kotlinx.serialization.Serializable

/** A single configured root. `access` is a compact capability token of `+`-separated parts;
 *  [abilities] reduces it to a flat set of its non-empty parts. */
@Serializable
data class RootInfo(
    val name: String,
    val id: Int? = null,
    val access: String? = null,
    val quota: Quota? = null,
) {
    @Serializable
    data class Quota(val used: Long, val limit: Long? = null)

    /**
     * For example, "read+write+" gives {"read", "write"}; a null access gives an empty set.
     */
    val abilities: Set<String> get() = access.orEmpty().split('+').filter { it.isNotEmpty() }.toSet()
}
