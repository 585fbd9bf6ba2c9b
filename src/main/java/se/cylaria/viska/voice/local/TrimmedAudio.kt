package se.cylaria.viska.voice.local

/** What the recording became, and how much of the start was given away. */
data class TrimmedAudio(
    /** The recording with its leading and trailing silence removed. */
    val pcm: FloatArray,
    /** Milliseconds removed from the start, so timestamps can be aligned. */
    val offsetMs: Long,
)
