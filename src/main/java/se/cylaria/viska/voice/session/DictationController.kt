package se.cylaria.viska.voice.session

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.audio.Recorder
import se.cylaria.viska.voice.lang.LanguageResolver
import se.cylaria.viska.voice.local.LocalServices
import se.cylaria.viska.voice.local.LocalSpeech
import se.cylaria.viska.voice.local.ModelDownloads
import se.cylaria.viska.voice.local.ModelStore
import se.cylaria.viska.voice.net.DictationClient
import se.cylaria.viska.voice.net.HealthChecker
import se.cylaria.viska.voice.net.ProofreadMode
import se.cylaria.viska.voice.net.Transport
import se.cylaria.viska.voice.proofread.OllamaCloud
import se.cylaria.viska.voice.settings.ViskaPrefs
import se.cylaria.viska.voice.ui.UiText

/**
 * Glue between the dictation [session] and the platform: mic permission, live microphone,
 * the per-dictation health probe and persisted settings.
 */
class DictationController(context: Context, private val scope: CoroutineScope, transport: Transport = Shared.transport) {
    private val app = context.applicationContext
    val prefs = ViskaPrefs(app)
    /** The on-device model store. */
    val modelStore: ModelStore = ModelDownloads.store(app)

    val session: DictationSession = DictationSession(
        transport = transport,
        scope = scope,
        // On-device transcription goes through the shared LocalServices, with the model
        // looked up per call from the live prefs.
        localSpeech = object : LocalSpeech {
            override suspend fun transcribe(samples: ShortArray, lang: String, prompt: String?): String =
                LocalServices.get(app, prefs.localModelFor(lang)).transcribe(samples, lang, prompt)
        },
        // Checked on each call against the live model store.
        localAvailable = { modelStore.pathFor(it.localModelId) != null && modelStore.pathFor(ModelDownloads.VAD_ID) != null },
        cloudProofreader = OllamaCloud(app),
    )

    private val _health = MutableStateFlow(HealthStatus(null, null, online = false, checked = false))
    /** Health of the server being dictated to. */
    val health: StateFlow<HealthStatus> = _health

    /** The current dictation language code. */
    private val _lang = MutableStateFlow(prefs.defaultLanguage())
    val lang: StateFlow<String> = _lang

    fun getSupportedLangs(): List<String> = LanguageResolver.parseSupported(prefs.followLanguages)

    /** Flip to the *next* language in the supported set; no-op when it stays the same. */
    fun toggleLang() {
        val next = LanguageResolver.toggle(_lang.value, getSupportedLangs())
        if (next == _lang.value) return
        _lang.value = next
        prefs.rememberLanguage(next)
        session.setLang(next)
    }

    /** Feature ids the server at [knownServerUrl] advertised in its last health probe. */
    private var knownFeatures: Set<String> = emptySet()

    fun hasMicPermission(): Boolean =
        ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /** The queued start of live capture for the current dictation. */
    private var pendingStart: kotlinx.coroutines.Job? = null

    /** The live recorder and the owner it holds the recording slot for. */
    private var recorder: Recorder? = null
    private var recordingOwner: Any? = null
    /** The last recorder started and its owner, kept until it has finished so a new
     *  dictation can wait for it. */
    private var lastRecorder: Recorder? = null
    private var lastOwner: Any? = null
    /** Owner of the recording slot while capture is queued but not yet started. */
    private var pendingOwner: Any? = null
    /** Stops the recorder once the session leaves Recording. */
    private var watcher: kotlinx.coroutines.Job? = null
    /** The in-flight per-dictation health probe. */
    private var healthJob: kotlinx.coroutines.Job? = null

    /**
     * Start a dictation: check config, model and microphone availability, probe server
     * health and start live capture. [configure] adjusts the freshly read settings before
     * the checks run.
     */
    fun begin(configure: (SessionConfig) -> SessionConfig = { it }) {
        // Two seconds from entry, taken before the checks so that everything begin does counts
        // against the wait for a previous recorder.
        val queueDeadline = System.nanoTime() + 2_000_000_000L

        // Cancelled before end() so the session leaves Recording or Transcribing before capture is
        // torn down.
        if (isBusy()) session.cancel() // reset a stuck/previous attempt first
        // Captured before end(), which clears recorder and recordingOwner; lastRecorder survives
        // end() only while it is still unfinished.
        val previousRecorder = recorder ?: lastRecorder
        val previousOwner = recordingOwner ?: lastOwner
        end() // cancel any live capture + watcher before starting another
        session.reset() // clear any previous settling/error state
        val base = configure(prefs.sessionConfig())
        val localModelId = prefs.localModelFor(base.lang)
        // Only reuse the advertised features when dictating to the same server.
        // Empty set = unknown/offline.
        val advertised = if (base.engineMode == "server" &&
            base.server?.url == knownServerUrl
        ) knownFeatures else emptySet()
        val config = base.copy(features = advertised, localModelId = localModelId)
        DictationSession.invalidConfig(config)?.let {
            session.failToStart(it)
            return
        }
        if (config.engineMode == "device" &&
            (modelStore.pathFor(config.localModelId) == null ||
                modelStore.pathFor(ModelDownloads.VAD_ID) == null)
        ) {
            session.failToStart(UiText.Res(R.string.local_model_missing))
            return
        }
        // Another owner's recorder that hasn't finished yet keeps the microphone busy.
        val caughtUp = previousOwner == null || RecordingGate.isOwnedBy(previousOwner) || previousRecorder == null || previousRecorder.isFinished
        if (!caughtUp) {
            session.failToStart(UiText.Res(R.string.microphone_busy))
            return
        }
        // A previous recorder still finishing is awaited before acquiring the slot.
        val waitingForPrevious = previousOwner != null && previousRecorder != null && !previousRecorder.isFinished
        val owner = Any()
        if (!waitingForPrevious && !RecordingGate.tryAcquire(owner)) {
            session.failToStart(UiText.Res(R.string.dictation_busy))
            return
        }
        // Expose the dictation's language.
        _lang.value = config.lang
        session.start(config)
        // Probe the dictated-to server concurrently and only keep its result while that
        // server is still the active one.
        healthJob?.cancel()
        healthJob = scope.launch {
            // Only server mode probes; in device mode the check is skipped and the probe stays null.
            val server = if (config.engineMode == "server") config.server else null
            val probe = if (server == null) null else HealthChecker().check(server.url, server.pin)
            // A result arriving after the active server changed is dropped, so knownFeatures stays
            // tied to knownServerUrl.
            if (server?.url == prefs.activeServer?.url) {
                knownServerUrl = server?.url
                // A failed or missing probe leaves an empty set, read as unknown/offline.
                knownFeatures = if (probe != null && probe.ok) probe.features else emptySet()
                _health.value = if (probe != null && probe.ok)
                    HealthStatus(server?.label, probe.rttMs, online = true, checked = true, features = probe.features)
                else HealthStatus(null, null, online = false, checked = true)
            }
        }
        pendingOwner = owner
        // Start capture once the session is confirmed Recording; a previous recorder that is
        // still finishing is awaited up to the deadline first.
        pendingStart = scope.launch {
            var captureStarted = false
            try {
                if (waitingForPrevious) {
                    // Whatever is left of the deadline; e.g. 600 ms spent so far leaves 1400 ms,
                    // and a passed deadline clamps to 0 and fails at once.
                    val remainingMillis = ((queueDeadline - System.nanoTime()) / 1_000_000).coerceAtLeast(0L)
                    // awaitFinished blocks, so it runs on the IO dispatcher instead of the
                    // caller's thread.
                    if (remainingMillis <= 0 || !withContext(Dispatchers.IO) { previousRecorder!!.awaitFinished(remainingMillis) }) {
                        // session.start already ran, so the session is reset before reporting the
                        // failure.
                        session.reset()
                        session.failToStart(UiText.Res(R.string.microphone_busy))
                        return@launch
                    }
                    if (!RecordingGate.tryAcquire(owner)) {
                        session.reset()
                        session.failToStart(UiText.Res(R.string.dictation_busy))
                        return@launch
                    }
                }
                // A later end() or begin() clears or replaces pendingOwner, so a stale launch
                // stops here without creating a recorder.
                if (!RecordingGate.isOwnedBy(owner) || pendingOwner !== owner) return@launch
                val rec = Recorder(
                    onFrame = { session.onAudio(it) },
                    onError = { session.abort(it, true) },
                    onFinished = { RecordingGate.release(owner) },
                )
                // Checked again after building the Recorder: the session may have left Recording,
                // or this start may have been superseded, in the meantime.
                if (pendingOwner !== owner || session.state.value != SessionState.Recording) return@launch
                recordingOwner = owner
                recorder = rec
                lastRecorder = rec
                lastOwner = owner
                pendingOwner = null
                rec.start()
                captureStarted = true
                watcher = scope.launch {
                    session.state.collect { state ->
                        if (state != SessionState.Recording) recorder?.stop()
                    }
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                // Once capture has started, the recorder is stopped; before that, the gate is
                // released directly.
                if (captureStarted) recorder?.stop() else RecordingGate.release(owner)
                session.abort(UiText.Res(R.string.cannot_start_microphone), false)
            } finally {
                // Covers the early returns and cancellation: without this a start that never
                // captured would keep the gate held.
                if (!captureStarted) {
                    if (recordingOwner === owner) {
                        recordingOwner = null
                        recorder = null
                    }
                    if (pendingOwner === owner) pendingOwner = null
                    RecordingGate.release(owner)
                }
            }
        }
    }

    /** Finish the utterance. */
    fun stop() = session.stop()

    /** Re-send the last utterance. */
    fun retry() = session.retry()

    /** Re-run the utterance with the on-device model. */
    fun transcribeOnDevice() = session.transcribeOnDevice()

    /** Set the proofread mode: persisted and applied to the running session. */
    fun setProofread(mode: ProofreadMode) {
        prefs.proofread = mode
        session.setProofread(mode)
    }

    /** Cancel an in-flight dictation. */
    fun cancel() {
        session.cancel()
        end()
    }

    /** Drop any queued start, live recorder and watcher; idempotent. */
    fun end() {
        pendingStart?.cancel(); pendingStart = null
        // Releases the slot held for a capture that was queued but never started.
        pendingOwner?.let(RecordingGate::release); pendingOwner = null
        watcher?.cancel(); watcher = null
        recorder?.stop(); recorder = null; recordingOwner = null
        // An unfinished recorder is kept so the next begin() can wait for it instead of failing.
        if (lastRecorder?.isFinished == true) {
            lastRecorder = null
            lastOwner = null
        }
    }

    /** Is a dictation busy (recording or transcribing)? */
    fun isBusy(): Boolean {
        val s = session.state.value
        return s == SessionState.Recording || s == SessionState.Transcribing
    }

    /** The server url whose probe the [knownFeatures] were measured against. */
    private var knownServerUrl: String? = null

    // One network transport for the whole process.
    object Shared { val transport: Transport by lazy { DictationClient() } }
}
