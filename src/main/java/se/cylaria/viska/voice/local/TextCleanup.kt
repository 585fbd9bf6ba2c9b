package se.cylaria.viska.voice.local

import java.io.InputStream
import org.json.JSONObject

/**
 * Finds sentences a model hallucinates at a recording's edges, using a list of
 * case-insensitive patterns, and removes them along with non-speech captions.
 */
class TextCleanup private constructor(
    private val patterns: List<Regex>,
) {
    /**
     * Removes bracketed and parenthesised captions, special tokens and music
     * symbols, then collapses whitespace.
     */
    fun stripNonSpeech(text: String): String =
        nonSpeech.replace(text, " ").trim().replace(Regex("\\s+"), " ")

    /** Captions in brackets or parentheses, `<|…|>` tokens and music symbols. */
    private val nonSpeech = Regex(
        """\[[^]]*]|\([^)]*\)|<\|[^|>]*\|>|[♪♫]+""",
    )

    /** True when the whole of the text is a hallucinated sentence. */
    fun isEdgeHallucination(text: String): Boolean {
        // Edge punctuation is trimmed, so "Thanks for watching!" can match a pattern written
        // without it.
        val normalised = stripNonSpeech(text).trim(*punctuationAndSpace.toCharArray())
        if (normalised.isEmpty()) return false
        // matches needs the whole text to fit a pattern; a pattern inside a longer sentence does
        // not count.
        return patterns.any { it.matches(normalised) }
    }

    /** True when nothing but punctuation and space is left after removing non-speech. */
    private fun blank(text: String): Boolean =
        stripNonSpeech(text).trim(*punctuationAndSpace.toCharArray()).isEmpty()

    /**
     * Drops edge hallucinations and joins the remaining segments into cleaned
     * text.
     */
    fun clean(segments: List<LocalSegment>): LocalResult {
        val kept = dropEdgeHallucinations(segments)
        return LocalResult(
            text = stripNonSpeech(kept.joinToString(" ") { it.text }),
            segments = kept,
        )
    }

    /**
     * Drops segments at both ends that are blank or wholly hallucinated, then
     * strips hallucinated sentences from the edges of the remaining first and
     * last segment.
     */
    fun dropEdgeHallucinations(segments: List<LocalSegment>): List<LocalSegment> {
        var first = 0
        var last = segments.size
        while (first < last &&
            (blank(segments[first].text) ||
                isEdgeHallucination(segments[first].text))
        ) {
            first++
        }
        // Stops at first, so a segment already dropped from the front is not tested again.
        while (last > first &&
            (blank(segments[last - 1].text) ||
                isEdgeHallucination(segments[last - 1].text))
        ) {
            last--
        }
        // Every segment was dropped; this also keeps middle[0] below from failing on an empty
        // list.
        if (first == last) return emptyList()

        val middle = segments.subList(first, last).toMutableList()

        // A sentence at the start or end of a *longer* segment must not be
        // thrown away with it.
        middle[0] = middle[0].copy(text = stripEdgeSentences(middle[0].text, leading = true))
        // With one segment left it is both first and last, and both edges are stripped in turn.
        middle[middle.lastIndex] = middle.last().copy(
            text = stripEdgeSentences(middle.last().text, leading = false),
        )
        return middle
    }

    /**
     * Splits at sentence ends and drops the run of hallucinations from one side.
     */
    fun stripEdgeSentences(text: String, leading: Boolean): String {
        val trimmed = text.trim()
        val sentences = sentenceBreak.split(trimmed).toMutableList()
        // A single sentence is left alone; whole hallucinated segments are handled by the loops.
        if (sentences.size < 2) return text
        var removed = false
        // At least one sentence is always kept.
        while (sentences.size > 1 &&
            isEdgeHallucination(if (leading) sentences.first() else sentences.last())
        ) {
            if (leading) sentences.removeAt(0) else sentences.removeAt(sentences.lastIndex)
            removed = true
        }
        // Unchanged text comes back as given, untrimmed; edited text is rejoined with single
        // spaces.
        return if (removed) sentences.joinToString(" ") else text
    }

    /** Characters trimmed from both ends of a text before it is matched. */
    private val punctuationAndSpace = " \t\n.,!?…:;\"'«»”“-–—"

    /** Where Whisper ends its sentences, so a close can be heard in the middle of a segment. */
    private val sentenceBreak = Regex("(?<=[.!?…])\\s+")

    companion object {
        /**
         * Reads a JSON object whose "patterns" array holds the hallucination
         * patterns; each is matched case-insensitively.
         */
        fun parse(stream: InputStream): TextCleanup {
            // Reads the whole stream and closes it; a missing "patterns" array throws
            // JSONException.
            val root = JSONObject(stream.bufferedReader().use { it.readText() })
            val array = root.getJSONArray("patterns")
            val patterns = (0 until array.length()).map { index ->
                Regex(array.getString(index), RegexOption.IGNORE_CASE)
            }
            return TextCleanup(patterns)
        }
    }
}
