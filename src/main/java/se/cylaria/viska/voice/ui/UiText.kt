package se.cylaria.viska.voice.ui

/**
 * A user-facing string: either literal text or a string resource with
 * format arguments.
 */
sealed interface UiText {
    /** A literal message. */
    data class Raw(val value: String) : UiText

    /** A string resource plus format arguments, resolved by [resolve]. */
    data class Res(
        val id: Int,
        val args: List<Any?> = emptyList(),
    ) : UiText
}
