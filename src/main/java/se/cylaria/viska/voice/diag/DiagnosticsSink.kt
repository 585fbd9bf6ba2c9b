package se.cylaria.viska.voice.diag

/**
 * Mål som tar emot diagnostikposter.
 */
fun interface DiagnosticsSink {
    /**
     * Fun interface, so a lambda can serve as a sink.
     */
    fun record(entry: DiagnosticsEntry)
}
