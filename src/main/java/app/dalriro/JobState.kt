package app.dalriro

/** The states a transfer job passes through. */
sealed interface JobState {
    /** Still to finish: queued, sending or storing. */
    val isActive: Boolean get() = this == Queued || this == Sending || this == Storing

    data object Queued : JobState
    data object Sending : JobState
    data object Storing : JobState
    data object Done : JobState
    /**
     * Failed and Skipped carry a reason; the other states hold nothing.
     */
    class Failed(val why: String) : JobState
    class Skipped(val why: String) : JobState
    data object Cancelled : JobState
}
