package se.cylaria.viska.voice.session

import kotlin.math.abs
import kotlin.math.min

import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.ui.UiText

/**
 * Recording limits and pure warning math. The UI renders a snapshot of
 * these; no Compose details leak into the session policy.
 *
 * The user-facing cap stops 0.5 s short of the host's limit.
 */
object DictationLimits {
    /** The host's hard limit, in seconds. */
    const val HOST_LIMIT_SECONDS = 600.0
    /**
     * 600 − 0.5 = 599.5 s, which maxBytes turns into 599.5 × 32 000 = 19 184 000 bytes.
     */
    const val SAFE_LIMIT_SECONDS = HOST_LIMIT_SECONDS - 0.5
    /** Selectable recording caps, in minutes. */
    val MAX_MINUTES_OPTIONS = listOf(1, 2, 5, 10)
    /**
     * 10 minutes is 600 s, so maxBytes cuts the default cap to SAFE_LIMIT_SECONDS.
     */
    const val DEFAULT_MAX_MINUTES = 10

    const val DEFAULT_SILENCE_SECONDS = 2
    /** Selectable silence timeouts, in seconds; 0 is its own option. */
    val SILENCE_OPTIONS = listOf(0, 2, 3, 5, 10, 20, 30)

    /** PCM16 mono 16 kHz: 2 bytes/sample × 16 000 samples/s. */
    const val BYTES_PER_SECOND = 32_000L

    /** Snap a slider value to a real option so persisted state is never arbitrary. */
    fun snapSilence(seconds: Float): Int {
        // Zero or below means the 0 option. The nearest-option search skips 0, so 0.4 snaps to 2
        // and never to 0.
        if (seconds <= 0f) return 0
        return SILENCE_OPTIONS.filter { it > 0 }.minByOrNull { abs(it - seconds) } ?: DEFAULT_SILENCE_SECONDS
    }
    /**
     * Picks the nearest option: 0 becomes 1, 3 becomes 2, 60 becomes 10.
     */
    fun snapMaxMinutes(minutes: Int): Int =
        MAX_MINUTES_OPTIONS.minByOrNull { abs(it - minutes) } ?: DEFAULT_MAX_MINUTES

    /** Byte cap for [maxSeconds] of audio, limited to [SAFE_LIMIT_SECONDS] and rounded down to an even count. */
    fun maxBytes(maxSeconds: Double): Long =
        (min(maxSeconds, SAFE_LIMIT_SECONDS) * BYTES_PER_SECOND).toLong() and 1L.inv()

    /** Milliseconds left before [maxMs], never negative. */
    fun remainingMs(audioMs: Long, maxMs: Long): Long =
        (maxMs - audioMs).coerceAtLeast(0L)

    /**
     * The remaining time rounded up to whole seconds, once it is within
     * [WARN_SECONDS]; null when no cap is configured ([maxMs] <= 0).
     */
    fun warnSeconds(audioMs: Long, maxMs: Long): Int? {
        if (maxMs <= 0) return null
        // Rounds up, so 29 001 ms left shows 30 and 1 ms left shows 1. The count reaches 0 only
        // when no time remains.
        val seconds = ((remainingMs(audioMs, maxMs) + 999) / 1000).toInt()
        // Inclusive, so exactly 30 s left already warns.
        return seconds.takeIf { it <= WARN_SECONDS }
    }

    /**
     * 75 s becomes the arguments (1, 15).
     */
    fun formatRemaining(seconds: Int): UiText.Res =
        UiText.Res(
            R.string.remaining,
            listOf(seconds / 60, seconds % 60),
        )

    /**
     * Minutes do not wrap at 60, so 65 minutes shows as "65:00".
     */
    fun formatClock(ms: Long): String =
        "%02d:%02d".format(ms / 1000 / 60, ms / 1000 % 60)

    /** Recording title: elapsed clock, plus the remaining time once a warning is due. */
    fun recordingTitle(audioMs: Long, maxMs: Long): UiText {
        val clock = formatClock(audioMs)
        val warn = warnSeconds(audioMs, maxMs)
        return if (warn != null) UiText.Res(R.string.recording_title_remaining, listOf(clock, formatRemaining(warn)))
        else UiText.Res(R.string.recording_title, listOf(clock))
    }

    const val WARN_SECONDS = 30
}
