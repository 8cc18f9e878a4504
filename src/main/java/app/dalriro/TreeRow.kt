package app.dalriro

/**
 * One visible row of a tree: the entry itself, the crumbs leading to it,
 * its indent level and expansion state.
 */
data class TreeRow(
    val crumb: Crumb,
    val trail: List<Crumb>,
    val depth: Int,
    val expandable: Boolean,
    val expanded: Boolean,
)
