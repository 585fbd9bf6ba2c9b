package se.cylaria.viska.voice.session

import se.cylaria.viska.voice.net.DictationResult

/**
 * Destination for a finished dictation.
 */
interface ResultSink {

    /** Where a result would be delivered right now, if anywhere. */
    fun currentField(): FieldTarget?

    /**
     * Attempts to put [text] and its [result] metadata into
     * [currentField]. Returns whether the text was actually delivered.
     */
    fun commit(text: String, result: DictationResult): Boolean

    /** Switches back after a dictation, where applicable. */
    fun switchBack()

    /** Whether the panel is currently visible. */
    fun isPanelVisible(): Boolean
}
