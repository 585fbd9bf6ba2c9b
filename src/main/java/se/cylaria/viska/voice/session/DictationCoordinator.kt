package se.cylaria.viska.voice.session

import kotlinx.coroutines.flow.StateFlow

import se.cylaria.viska.voice.net.DictationResult

/**
 * Keyboard-mode glue between [DictationController] and the Android shell.
 * Android-side effects reach it only through [ResultSink] and
 * [FallbackOutput], so the decision tree is testable without a device.
 */
class DictationCoordinator(
    private val state: StateFlow<SessionState>,
    private val fallback: FallbackOutput,
) {
    /** The field focused when the panel opened. */
    @Volatile
    var target: FieldTarget? = null
        private set

    /** Where a delivered result goes; set by the panel. */
    @Volatile
    var sink: ResultSink? = null

    /**
     * While true, isActive reports true whatever the session state is, until startHandled clears
     * it.
     */
    @Volatile
    private var pendingStart = false

    /**
     * A session counts as active from the moment a start is requested, before
     * the engine confirms it, so a second start cannot slip in.
     *
     * `Error(retryable = false)` is terminal and allows a fresh start.
     */
    fun isActive(): Boolean = pendingStart || when (val s = state.value) {
        // Idle allows a new start, but a retryable Error still blocks one.
        SessionState.Idle -> false
        is SessionState.Error -> s.retryable
        else -> true
    }

    /**
     * Bind [field] and start the engine. Returns whether a run was actually
     * started: a second concurrent panel gets `false` and no second capture.
     */
    fun onPanelShown(field: FieldTarget?, start: () -> Unit): Boolean {
        // Checked before target is set, so a refused second panel leaves the first run's field
        // bound.
        if (isActive()) return false
        target = field
        // Set before start() runs, so anything start() triggers already sees the session as
        // active.
        pendingStart = true
        start()
        return true
    }

    /** Clears the pending-start guard; the session's own state takes over. */
    fun startHandled() {
        pendingStart = false
    }

    /** Pure policy, unit-tested without Android. */
    fun decide(text: String, current: FieldTarget?): Delivery = when {
        // Deliver trims the text first, so whitespace-only text also counts as empty.
        text.isBlank() -> Delivery.EMPTY
        // The focused field belongs to the same app as when the panel opened.
        current?.packageName != null && current.packageName == target?.packageName -> Delivery.COMMITTED
        // Focus moved, or the panel had no field ever.
        else -> Delivery.CLIPBOARD
    }

    /**
     * Deliver a trimmed transcript. Returns the actual delivery;
     * [Delivery.COMMITTED] does not promise the field accepted the text.
     *
     * Calls into the sink are wrapped so that a throw does not escape.
     */
    fun deliver(result: DictationResult): Delivery {
        val text = result.text.trim()
        val s = sink
        // Re-read the field at finish time: focus may have moved since the panel opened.
        val current = runCatching { s?.currentField() }.getOrNull()
        return when (decide(text, current)) {
            Delivery.EMPTY -> {
                // With the panel on screen, an empty result just switches back; otherwise the user
                // is told nothing was heard.
                if (runCatching { s?.isPanelVisible() }.getOrNull() == true) runCatching { s?.switchBack() }
                else fallback.notifyNothingHeard()
                Delivery.EMPTY
            }
            Delivery.COMMITTED -> {
                // s is non-null here, because COMMITTED needs a current field and only a sink
                // supplies one.
                if (runCatching { s!!.commit(text, result) }.getOrDefault(false)) {
                    runCatching { s?.switchBack() }
                    Delivery.COMMITTED
                } else {
                    copy(text, s) // commit refused or threw: fall back, never swallow the text
                }
            }
            Delivery.CLIPBOARD -> copy(text, s)
        }
    }

    /**
     * Put [text] on the clipboard, notify the user, then switch back only if
     * the panel is still on screen.
     */
    private fun copy(text: String, s: ResultSink?): Delivery {
        // The text reaches the clipboard before the notice announces it.
        fallback.copyToClipboard(text)
        fallback.notifyCopied()
        // Null on a throwing probe reads as "not visible".
        if (runCatching { s?.isPanelVisible() }.getOrNull() == true) {
            runCatching { s?.switchBack() }
        }
        return Delivery.CLIPBOARD
    }
}
