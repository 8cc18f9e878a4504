package app.dalriro

import app.dalriro.ui.formatSize

import java.util.ArrayDeque

/**
 * Rolling-window transfer speed over the last 3 seconds; the estimate is
 * null when idle.
 */
object TransferSpeed {
    // Each direction has its own deque, locked on itself since samples may be
    // recorded concurrently
    enum class Direction {
        Down,
        Up,
    }

    private val samples: Map<Direction, ArrayDeque<Sample>> =
        Direction.entries.associateWith { ArrayDeque() }

    private const val WINDOW_MS = 3000L

    private class Sample(
        val time: Long,
        val bytes: Long,
    )

    fun record(direction: Direction, bytes: Long) {
        // Zero or negative counts are dropped, so an idle direction keeps an empty deque and rate
        // stays null.
        if (bytes <= 0) return
        val queue = samples.getValue(direction)
        synchronized(queue) {
            queue.addLast(Sample(System.currentTimeMillis(), bytes))
        }
    }

    /**
     * Bytes/sec over the recent window, or null when nothing moved within it.
     * The span is clamped to between one second and the window. Expired
     * samples are trimmed as a side effect.
     */
    fun rate(direction: Direction, now: Long = System.currentTimeMillis()): Double? {
        val queue = samples.getValue(direction)
        return synchronized(queue) {
            while (queue.isNotEmpty() && now - queue.first().time > WINDOW_MS) queue.removeFirst()
            queue.firstOrNull()?.let { oldest ->
                val span = (now - oldest.time).coerceIn(1000L, WINDOW_MS) / 1000.0
                queue.sumOf { it.bytes } / span
            }
        }
    }

    fun format(bytesPerSecond: Double): String = "${formatSize(bytesPerSecond.toLong())}/s"
}
