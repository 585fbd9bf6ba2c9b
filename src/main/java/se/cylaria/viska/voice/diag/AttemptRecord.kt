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
                // This is the fully qualified class name.
                exceptionClass = t.javaClass.name,
                message = t.message,
                cause = causeChain,
                stack = stackLines,
            )
        }
    }
}
