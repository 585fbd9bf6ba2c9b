package se.cylaria.viska.voice.diag

/** Ett enskilt försök, lyckat eller misslyckat, som loggas i [DiagnosticsLog]. */
data class AttemptRecord(
    /** Namn på vägen eller kontexten som försöket gällde. */
    val path: String,
    /** Om försöket lyckades. */
    val ok: Boolean,
    /** Undantagets klassnamn, om ok=false. */
    val exceptionClass: String? = null,
    /** Undantagets meddelande, om ok=false. */
    val message: String? = null,
    /** Kortfattad kedja av undantagets orsaker (högst tre), om ok=false. */
    val cause: String? = null,
    /** Undantagets första stackrader, om ok=false. */
    val stack: List<String> = emptyList(),
) {
    companion object {
        /** Högsta antal stackrader som sparas per undantag. */
        const val MAX_STACK_LINES = 15

        fun success(path: String) = AttemptRecord(path = path, ok = true)

        fun failure(path: String, t: Throwable): AttemptRecord {
            // This is the fully qualified class name.
            val simpleClass = t.javaClass.name
            val msg = t.message
            val causeChain =
                generateSequence(t.cause) { it.cause }
                    .take(3)
                    .joinToString(" <- ") { "${it.javaClass.name}: ${it.message}" }
                    .takeIf { it.isNotEmpty() }
            val stackLines =
                t.stackTrace.take(MAX_STACK_LINES).map { "at ${it}" }
            return AttemptRecord(
                path = path,
                ok = false,
                exceptionClass = simpleClass,
                message = msg,
                cause = causeChain,
                stack = stackLines,
            )
        }
    }
}
