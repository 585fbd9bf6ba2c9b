package se.cylaria.viska.voice.session

/**
 * A host that can run a dictation, reached through [path].
 */
interface DictationHost {
    /**
     * The route by which this host is reached; callers can only read it.
     */
    val path: HostPath

    /**
     * Begin a run in [lang]. [done] is called when it ends, with the error if any.
     */
    fun start(lang: String, done: (Throwable?) -> Unit)
}
