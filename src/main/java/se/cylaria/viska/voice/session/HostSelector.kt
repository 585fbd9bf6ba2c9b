package se.cylaria.viska.voice.session

import se.cylaria.viska.voice.diag.AttemptRecord
import se.cylaria.viska.voice.diag.DeviceInfo
import se.cylaria.viska.voice.diag.DiagnosticsEntry
import se.cylaria.viska.voice.diag.DiagnosticsSink

/**
 * The cascade loop — pure logic. It tries each host in turn by starting it;
 * a host completes with a null error on success, or synchronously throws /
 * reports an error on failure, which advances the cascade to the next host.
 *
 * Order: the remembered path is tried first; without memory (or if the
 * remembered path is not in [hosts]) the cascade starts at the first host.
 */
class HostSelector(
    private val hosts: List<DictationHost>,
    private val memory: HostMemory,
    private val device: DeviceInfo,
    private val diagnostics: DiagnosticsSink,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * Start the cascade. [onAllFailed] fires if every host fails.
     */
    fun start(lang: String, onAllFailed: (Throwable) -> Unit) {
        val remembered = memory.remembered
        // indexOfFirst gives -1 when nothing is remembered or the path is absent, so the cascade
        // starts at index 0; after the last host it wraps round to those before a remembered one.
        val startIndex = hosts.indexOfFirst { it.path == remembered }.coerceAtLeast(0)
        attempt(startIndex, lang, ArrayList(), remembered == null, onAllFailed)
    }

    /**
     * Try host [i]. Completion may arrive asynchronously, so a `done` guard
     * makes a stray second completion from a late callback a no-op.
     * Failures advance the cascade, giving up only once every host has failed.
     */
    private fun attempt(
        i: Int,
        lang: String,
        attempts: MutableList<AttemptRecord>,
        fresh: Boolean,
        onAllFailed: (Throwable) -> Unit,
    ) {
        // An empty host list throws here before any host starts.
        val host = hosts[i]
        var done = false
        val onDone: (Throwable?) -> Unit = { err ->
            if (!done) {
                done = true
                if (err == null) {
                    attempts.add(AttemptRecord.success(host.path.tag))
                    memory.remembered = host.path
                    memory.setActive(host.path)
                    // A first-try success of a remembered path writes no diagnostics; only a run
                    // without memory or a fallback is recorded.
                    if (fresh || attempts.size > 1) record(attempts, host.path)
                } else {
                    attempts.add(AttemptRecord.failure(host.path.tag, err))
                    val next = (i + 1) % hosts.size
                    if (attempts.size < hosts.size) {
                        // Each failure advances one index, so at most hosts.size attempts are
                        // made.
                        attempt(next, lang, attempts, fresh, onAllFailed)
                    } else {
                        // No host left to try: record the failure and report it.
                        record(attempts, null)
                        onAllFailed(err)
                    }
                }
            }
        }
        try {
            host.start(lang, onDone)
        } catch (e: Exception) {
            // If the host already reported before throwing, the done guard ignores this second
            // completion.
            onDone(e) // a synchronous failure
        }
    }

    private fun record(attempts: List<AttemptRecord>, chosen: HostPath?) {
        diagnostics.record(
            DiagnosticsEntry(
                timeMillis = now(),
                device = device,
                attempts = attempts.toList(),
                chosen = chosen?.tag,
            )
        )
    }
}
