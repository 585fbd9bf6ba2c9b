package se.cylaria.viska.voice.text

/**
 * What the keyboard commits for a dictated text, given the text before the cursor.
 */
object TextInsertion {

    /**
     * The text to commit after [before] (null or short at the start of the field). Blank text
     * gives an empty string; a space is put in front unless [before] is empty or ends in
     * whitespace.
     */
    fun prepare(text: String, before: CharSequence?): String = when {
        text.isBlank() -> ""
        before.isNullOrEmpty() || before.last().isWhitespace() -> text
        else -> " $text"
    }
}
