package app.dalriro

/** Summary of transfer progress: text, percent and whether anything is active. */
class UploadSummary(
    val text: String,
    val percent: Int,
    val active: Boolean,
)
