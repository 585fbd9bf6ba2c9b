package se.cylaria.viska.voice.net

/**
 * Server-reported processing timings in milliseconds. Null where the server did not report them.
 */
data class Timings(val asrMs: Long?, val proofMs: Long?, val totalMs: Long?)
