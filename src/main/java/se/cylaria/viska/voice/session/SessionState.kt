package se.cylaria.viska.voice.session

import se.cylaria.viska.voice.net.DictationResult
import se.cylaria.viska.voice.ui.UiText

/**
 * The phases of a dictation session.
 */
sealed interface SessionState {
    /**
     * Data objects print just their name in toString and compare equal across instances, unlike
     * plain objects.
     */
    data object Idle : SessionState
    data object Recording : SessionState
    data object Transcribing : SessionState
    /** [message] is a [UiText] (not a resolved String), resolved to text where it is shown. */
    data class Error(
        val message: UiText,
        val retryable: Boolean,
    ) : SessionState

    data class Done(
        val result: DictationResult,
    ) : SessionState
}
