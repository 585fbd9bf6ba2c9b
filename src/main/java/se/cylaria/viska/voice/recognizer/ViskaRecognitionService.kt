/*
 * Serves speech recognition requests from other apps by driving a DictationController and relaying
 * its session flows to the caller's Callback. onStartListening refuses a second request or a
 * missing microphone permission, starts the controller with an adjusted config, then launches two
 * collectors on the main-thread scope. One collector turns audio levels into beginningOfSpeech and
 * rmsChanged calls. The other turns session states into endOfSpeech, results or an error. The
 * current callback and the collector jobs are shared state that finish clears, so another request
 * can start, and the controller must be built in onCreate before any listening call.
 */
package se.cylaria.viska.voice.recognizer

import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.lang.LanguageResolver
import se.cylaria.viska.voice.session.DictationController
import se.cylaria.viska.voice.session.SessionState
import se.cylaria.viska.voice.ui.UiText

/**
 * Exposes Viska as a system speech recognizer for any app calling SpeechRecognizer.
 * One session at a time, matching the contract. Maps our engine errors onto Android's codes.
 */
class ViskaRecognitionService : RecognitionService() {

    /**
     * SupervisorJob keeps one failing collector from cancelling the whole scope, and
     * Main.immediate runs collectors on the main thread without a redispatch when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var controller: DictationController
    /**
     * Holds the two collector jobs of the active request so finish can cancel both.
     */
    private val jobs = mutableListOf<Job>()
    /**
     * Non-null only while a request is active; it serves as the busy flag and lets the state
     * collector drop emissions after finish.
     */
    private var current: Callback? = null

    override fun onCreate() {
        super.onCreate()
        controller = DictationController(this, scope)
    }

    override fun onStartListening(intent: Intent, callback: Callback) {
        if (current != null) { callback.error(SpeechRecognizer.ERROR_RECOGNIZER_BUSY); return }
        if (!controller.hasMicPermission()) {
            callback.error(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS); return
        }
        current = callback
        val language = LanguageResolver.fromExtra(
            intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE),
        )
        // A non-null language resolved from EXTRA_LANGUAGE overrides the configured one, and a
        // silence window of zero or less becomes 2.0 seconds.
        controller.begin { cfg ->
            val withLang = if (language != null) cfg.copy(lang = language) else cfg
            // Fall back to a 2 s silence window when none is configured.
            if (withLang.silenceSeconds <= 0.0) withLang.copy(silenceSeconds = 2.0) else withLang
        }
        // If begin put the session straight into Error, the request is torn down and reported busy
        // before readyForSpeech is sent.
        if (controller.session.state.value is SessionState.Error) {
            finish(); callback.error(SpeechRecognizer.ERROR_RECOGNIZER_BUSY); return
        }
        // Each client call is wrapped in runCatching so an exception thrown by the callback cannot
        // escape into the service.
        runCatching { callback.readyForSpeech(Bundle()) }

        var began = false
        jobs += scope.launch {
            // beginningOfSpeech fires once, at the first level above 0.3, and every level is
            // scaled by 10, so 0.45 is reported as 4.5.
            controller.session.level.collect { rms ->
                if (!began && rms > 0.3f) { began = true; runCatching { callback.beginningOfSpeech() } }
                runCatching { callback.rmsChanged(rms * 10f) }   // scale the level for rmsChanged
            }
        }
        var ended = false
        jobs += scope.launch {
            controller.session.state.collect { state ->
                val cb = current ?: return@collect
                when (state) {
                    SessionState.Transcribing -> { ended = true; runCatching { cb.endOfSpeech() } }
                    is SessionState.Done -> {
                        val text = state.result.text.trim()
                        // finish cancels this collector's job, but the calls below do not suspend,
                        // so they still run after it.
                        finish()
                        // The state flow skips Transcribing when the result comes first; the
                        // client still hears endOfSpeech before the result.
                        if (!ended) runCatching { cb.endOfSpeech() }
                        // A blank or whitespace-only transcript is reported as ERROR_NO_MATCH, not
                        // as an empty result.
                        if (text.isEmpty()) {
                            runCatching { cb.error(SpeechRecognizer.ERROR_NO_MATCH) }
                        } else {
                            runCatching {
                                cb.results(Bundle().apply {
                                    putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
                                    // One hypothesis is returned, always with confidence 1.0.
                                    putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, floatArrayOf(1.0f))
                                })
                            }
                        }
                    }
                    is SessionState.Error -> {
                        finish()
                        runCatching {
                            // Only the two busy messages map to ERROR_RECOGNIZER_BUSY; any other
                            // error message is reported as ERROR_NETWORK.
                            cb.error(
                                if (state.message == UiText.Res(R.string.dictation_busy) ||
                                    state.message == UiText.Res(R.string.microphone_busy)
                                ) {
                                    SpeechRecognizer.ERROR_RECOGNIZER_BUSY
                                } else {
                                    SpeechRecognizer.ERROR_NETWORK
                                },
                            )
                        }
                    }
                    else -> Unit
                }
            }
        }
    }

    override fun onStopListening(callback: Callback) {
        // Stopping only asks the controller to stop; the result and cleanup arrive later through
        // the state collector.
        controller.stop()
    }

    override fun onCancel(callback: Callback) {
        // Cancelling tears the request down at once, and the client gets no further callback.
        controller.cancel()
        finish()
    }

    private fun finish() {
        current = null
        jobs.forEach { it.cancel() }
        jobs.clear()
        controller.session.reset()
        controller.end()
    }

    override fun onDestroy() {
        controller.cancel()
        // Cancelling the scope also stops any collectors still running.
        scope.cancel()
        super.onDestroy()
    }
}
