package app.dalriro.data

/** Result of starting an upload: either the content already exists, or an upload was started. */
sealed interface StartResult {
    /**
     * The hash may be null even when the content exists.
     */
    class Exists(val sha256: String?) : StartResult
    class Started(val state: UploadState) : StartResult
}
