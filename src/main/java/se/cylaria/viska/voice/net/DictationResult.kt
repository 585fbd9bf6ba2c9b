package se.cylaria.viska.voice.net

import se.cylaria.viska.voice.ui.UiText

/**
 * The outcome of one dictation round-trip.
 */
data class DictationResult(
    val raw: String,
    val text: String,
    val proofreadApplied: Boolean,
    val warning: String?,
    val audioMs: Long?,
    val timings: Timings?,
    /** Optional guidance shown along with the result. */
    val notice: UiText? = null,
)
