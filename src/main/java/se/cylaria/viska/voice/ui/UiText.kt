package se.cylaria.viska.voice.ui

import android.content.Context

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

/** Resolves this message against [context]'s resources; [UiText.Res] args may be nested messages. */
fun UiText.resolve(context: Context): String = when (this) {
    is UiText.Res -> {
        // Nested messages are resolved recursively first, so getString only receives plain strings
        // and other raw values.
        val formatArgs = args.map { if (it is UiText) it.resolve(context) else it }
        context.getString(id, *formatArgs.toTypedArray())
    }
    is UiText.Raw -> value
}
