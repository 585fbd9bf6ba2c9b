/*
 * Runs one dictation capture from microphone PCM to a final transcript, either by streaming
 * encoded audio to a chain of servers or by transcribing it on the device. Every public entry
 * point and every transport or coroutine callback takes `lock`. Callbacks compare a captured
 * generation with `gen`, so anything from a torn-down socket or timer is dropped. On the server
 * path, start opens the first server and onAudio buffers and pumps frames while recording. stop
 * sends `end`, and server messages or failures then either finish, switch to the next server,
 * auto-retry once, or publish an error that may offer on-device transcription. A raw PCM copy is
 * kept beside the encoded stream because fallback servers and the local engine consume it.
 */
package se.cylaria.viska.voice.session

import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.audio.AudioEncoder
import se.cylaria.viska.voice.audio.AudioEncoders
import se.cylaria.viska.voice.audio.SilenceDetector
import se.cylaria.viska.voice.local.LocalProgressiveSegmenter
import se.cylaria.viska.voice.local.LocalSpeech
import se.cylaria.viska.voice.net.Connection
import se.cylaria.viska.voice.net.DictationResult
import se.cylaria.viska.voice.net.ProofreadMode
import se.cylaria.viska.voice.net.Protocol
import se.cylaria.viska.voice.net.ServerConfig
import se.cylaria.viska.voice.net.ServerMessage
import se.cylaria.viska.voice.net.Transport
import se.cylaria.viska.voice.net.TransportListener
import se.cylaria.viska.voice.proofread.CloudKeyRejected
import se.cylaria.viska.voice.proofread.CloudProofreader
import se.cylaria.viska.voice.ui.UiText

/**
 * High-level dictation lifecycle. Encodes mic PCM as it arrives and streams
 * it to a Viska server: flow-controlled sends (backpressure via
 * [Connection.queuedBytes]), a zero-queue gate before `end` (so the result
 * timeout never bills the upload), dead-socket detection (send failure /
 * server close / connect timeout), typed server errors, fallback servers,
 * and failure semantics that only report "server failed" when every attempt
 * actually failed. Captures can also be transcribed on the device.
 */
class DictationSession(
    private val transport: Transport,
    private val scope: CoroutineScope,
    private val connectTimeoutMs: Long = 3_000,
    private val resultTimeoutMs: Long = 45_000,
    private val maxQueuedBytes: Long = 2_000_000,
    private val autoRecover: Boolean = true,
    private val autoRetryDelayMs: Long = 800,
    private val queuePollMs: Long = 200,
    // A socket that accepts writes but never flushes acknowledges nothing;
    // fail the attempt so we never wait forever.
    private val uploadStallMs: Long = 60_000,
    // Injected so tests can supply a spy encoder.
    private val encoderFactory: (Set<String>) -> AudioEncoder = { AudioEncoders.create(it) },
    /** On-device engine; null ⇒ the "Transcribe on this device" escape hatch is hidden. */
    internal val localSpeech: LocalSpeech? = null,
    /** Gate for that hatch. */
    private val localAvailable: (SessionConfig) -> Boolean = { false },
    /** Cloud rewrite for local transcripts (cloud proofread opt-in); null ⇒ disabled. */
    private val cloudProofreader: CloudProofreader? = null,
) {
    // Guards all mutable session state. Transport callbacks and launched coroutines re-enter
    // through synchronized(lock) rather than touching fields directly.
    internal val lock = Any()
    internal val _state = MutableStateFlow<SessionState>(SessionState.Idle)
    private val _connection = MutableStateFlow<ConnState>(ConnState.None)
    private val _level = MutableStateFlow(0f)
    private val _audioMs = MutableStateFlow(0L)
    // Rolling text of partial-results mode, for the recording card. Cleared on
    // every connection teardown so a retry never shows stale words.
    internal val _partialText = MutableStateFlow("")
    // Offered when every server failed but a local model exists.
    private val _canTranscribeOnDevice = MutableStateFlow(false)
    // Whether progressive results were granted for the current capture.
    private val _progressiveGranted = MutableStateFlow(false)
    // The newest partial's sequence, so a late partial can never regress the
    // rolling preview. Reset per connection.
    private var lastPartialSeq = Long.MIN_VALUE
    /** Recording cap in milliseconds. */
    private val _maxMs = MutableStateFlow(0L)
    // Read-only views for the UI; only this class writes the backing flows.
    val state: StateFlow<SessionState> = _state
    val connection: StateFlow<ConnState> = _connection
    val level: StateFlow<Float> = _level
    val audioMs: StateFlow<Long> = _audioMs
    val partialText: StateFlow<String> = _partialText
    val canTranscribeOnDevice: StateFlow<Boolean> = _canTranscribeOnDevice
    val progressiveGranted: StateFlow<Boolean> = _progressiveGranted
    val maxMs: StateFlow<Long> = _maxMs

    // Read under the lock because start, setProofread and retry replace `cfg`.
    val engineMode: String get() = synchronized(lock) { cfg.engineMode }

    /** Codec sent on the wire for the current/last attempt. */
    val lastCodec: String get() = synchronized(lock) { wireCodecLocked() }

    /** The server of the attempt that produced the last result (null until one succeeds). */
    private var _resultServer: ServerConfig? = null
    // Set by finishLocked from the chain position that produced the result, and cleared by start.
    val resultServer: ServerConfig? get() = synchronized(lock) { _resultServer }
    // Counts accepted raw PCM bytes, not encoded bytes, so it matches the recording length (32
    // bytes per millisecond) whatever the codec.
    val bufferedBytes: Long get() = synchronized(lock) { bytes }

    // ---- config per attempt ----
    private var cfg = SessionConfig(null)
    // A language chosen during the capture. pumpLocked sends it with `end`, and retry folds it
    // into `cfg` for the next attempt.
    internal var langOverride: String? = null

    // Local transcription: raw PCM (also the fallback servers' payload), the
    // progressive segmenter, its cut queue and the worker job.
    private val pcmChunks = ArrayList<ByteArray>()
    // Non-null only for device captures with progressive mode. It turns fed samples into cuts and
    // keeps a tail for stop.
    private var localSegmenter: LocalProgressiveSegmenter? = null
    // Unlimited channel, so trySend from onAudio and stopLocked never fails for lack of capacity
    // while open.
    private var localQueue: Channel<LocalProgressiveSegmenter.Cut>? = null
    private var localJob: Job? = null

    // ---- encoder (wire payload) + buffer windowing ----
    private val chunks = ArrayList<ByteArray>()
    // Encoder for the primary server's wire codec; released on stop, abort, error and teardown
    // paths.
    private var encoder: AudioEncoder? = null
    private var codec = "pcm16"
    private var bytes = 0L
    // Default cap before any start. start replaces it from the config's maxAudioSeconds.
    private var maxBytes = DictationLimits.maxBytes(600.0)

    // Rebuilt per capture with the configured silence timeout in milliseconds. It feeds the level
    // meter, silence auto-stop and the `speechDetected` check in finishOrSwitchLocked.
    private var detector = SilenceDetector(0L)

    // ---- connection / flow control ----
    private var conn: Connection? = null
    // Index of the next chunk in wireChunksLocked() to send. connectLocked and retry reset it to 0
    // so a fresh socket gets the whole buffer.
    private var sent = 0
    // True once no more audio will be captured. pumpLocked sends `end` only after this and after
    // every chunk is sent.
    private var ended = false
    // Guards against sending `end` twice on one connection. Reset per connection in connectLocked.
    private var endSent = false

    // ---- lifecycle generation (teardown invalidates in-flight callbacks) ----
    internal var gen = 0
    // Holds the current timer: the connect timeout, the upload gate plus result timeout, or the
    // auto-retry delay.
    private var timeoutJob: Job? = null
    private var pumpJob: Job? = null

    // ---- retry / fallback (one auto-recovery per capture) ----
    private var autoRetried = false
    // Set when the chain ran out while still recording, so stopLocked goes straight to
    // giveUpLocked instead of pumping.
    private var allFailed = false
    private var lastError: UiText? = null
    // The most recent positive limit a host announced, used by a `too_long` error that carries no
    // limit of its own.
    private var hostLimitSeconds: Double? = null
    // Lets a `too_long` trim-and-resend happen once per server. A second `too_long` becomes an
    // error.
    private var tooLongRetried = false
    // Trim notice carried into the final result by finishLocked.
    private var notice: UiText? = null
    // Primary server first, then usable fallbacks; chainIndex walks it and chainDone stops further
    // switching.
    private var chain = emptyList<ServerConfig>()
    private var chainIndex = 0
    private var chainDone = false
    private val authFailedIndexes = HashSet<Int>() // servers that rejected our credentials
    // Set only when every server in the chain recorded an authentication failure. It disables
    // auto-retry, retry and the on-device offer.
    private var authenticationFailed = false

    // Resets every per-capture field before using the new config. teardownLocked also bumps `gen`,
    // so callbacks from a previous capture are ignored.
    fun start(config: SessionConfig) {
        synchronized(lock) {
            releaseEncoderLocked()
            teardownLocked() // closes any prior socket (e.g. retried capture)
            cfg = config
            langOverride = null
            chunks.clear(); pcmChunks.clear(); bytes = 0
            sent = 0; ended = false; endSent = false; allFailed = false
            autoRetried = false; tooLongRetried = false; hostLimitSeconds = null
            notice = null; lastError = null; authenticationFailed = false
            resetChainLocked(config); _resultServer = null
            _canTranscribeOnDevice.value = false
            localJob?.cancel(); localJob = null; localQueue?.close(); localQueue = null; localSegmenter = null
            // Example: silenceSeconds 1.5 gives a 1500 ms detector.
            detector = SilenceDetector((config.silenceSeconds * 1000).toLong())
            // maxAudioSeconds drives the cap immediately; a host's `ready` may
            // lower it further.
            maxBytes = DictationLimits.maxBytes(config.maxAudioSeconds)
            // 16 kHz mono PCM16 is 32 bytes per millisecond, so a 1,920,000-byte cap shows as
            // 60,000 ms.
            _maxMs.value = maxBytes / 32L
            _audioMs.value = 0; _level.value = 0f
            // An invalid server setup fails immediately and is not retryable; no socket is opened.
            val invalid = invalidConfig(config)
            if (invalid != null) {
                _connection.value = ConnState.Failed(invalid)
                _state.value = SessionState.Error(invalid, retryable = false)
                return
            }
            if (config.engineMode == "device") {
                // One queue per capture carries every cut to the local worker.
                val captureQueue = Channel<LocalProgressiveSegmenter.Cut>(Channel.UNLIMITED)
                codec = "pcm16"
                localSegmenter = if (config.localProgressive) LocalProgressiveSegmenter() else null
                localQueue = captureQueue
                // The worker gets the generation current after the teardown above, so a later
                // teardown can invalidate it.
                val generation = gen
                localJob = scope.launch { runLocalWorker(captureQueue, config, generation) }
                _connection.value = ConnState.None
                _progressiveGranted.value = config.localProgressive
                _state.value = SessionState.Recording
            } else {
                // An encoder that cannot be created ends the capture before any connection is
                // attempted.
                try {
                    encoder = encoderFactory(config.features)
                    codec = encoder!!.codec
                } catch (e: Exception) {
                    releaseEncoderLocked()
                    _state.value = SessionState.Error(UiText.Res(R.string.cannot_start_microphone), retryable = false)
                    return
                }
                _state.value = SessionState.Recording
                // Connects while recording is already under way, so frames can stream as they
                // arrive instead of after stop.
                connectLocked()
            }
        }
    }

    /** Feed captured PCM16 mono 16 kHz bytes. */
    fun onAudio(pcm16: ByteArray) {
        // Audio arriving outside Recording is dropped, including after stop, cancel or an error.
        synchronized(lock) {
            if (_state.value != SessionState.Recording) return@synchronized
            val remaining = maxBytes - bytes
            // Rounds the remaining room down to an even byte count so a sample is never split.
            // Example: 1001 bytes left accepts 1000; a negative remainder accepts 0.
            val take = remaining.toInt().coerceAtLeast(0) and 1.inv()
            // Only oversize input is copied, truncated to the cap; otherwise the caller's array is
            // used as is.
            val accepted = if (pcm16.size > take) pcm16.copyOf(take) else pcm16
            // Local captures keep raw audio only.
            if (accepted.isNotEmpty()) {
                // Device captures never encode. Without a segmenter they keep raw PCM for
                // stopLocked to send whole; with one, each completed cut goes straight to the
                // worker.
                if (cfg.engineMode == "device") {
                    val segmenter = localSegmenter
                    if (segmenter == null) {
                        pcmChunks.add(accepted.copyOf())
                    } else {
                        for (cut in segmenter.feed(accepted.toShorts())) {
                            localQueue?.trySend(cut)
                        }
                    }
                } else {
                    // A copy is stored, so later reuse of the caller's buffer cannot change
                    // retained audio. This PCM is the payload for fallback servers and for
                    // on-device transcription after a failure.
                    pcmChunks.add(accepted.copyOf())
                    try {
                        val encoded = encoder!!.encode(accepted)
                        // An encoder may buffer input and return nothing for a call; empty output
                        // is not stored as a chunk.
                        if (encoded.isNotEmpty()) chunks.add(encoded)
                    } catch (e: Exception) {
                        abort(UiText.Res(R.string.cannot_send_audio))
                        return@synchronized
                    }
                }
                // Counts accepted PCM, not encoded size, so the cap and audioMs always measure
                // recording time.
                bytes += accepted.size
                _audioMs.value = bytes / 32
            }
            // The detector only sees non-empty frames, but the level is refreshed on every call.
            val silenceEnded = accepted.isNotEmpty() && detector.onFrame(accepted)
            _level.value = SilenceDetector.level(detector.lastRms)
            // Sends any new chunks right away while connected; before the socket opens they wait
            // in the buffer.
            if (open) pumpLocked()
            // The cap test uses maxBytes - 1 because accepted sizes are even. With an odd cap of
            // 1001, bytes stops at 1000 and would never reach 1001.
            if (silenceEnded || bytes >= maxBytes - 1) stopLocked() // silence auto-stop / cap
        }
    }

    fun setProofread(mode: ProofreadMode) {
        // Affects the `start` frame of later connections and the `end` frame, which reads
        // cfg.proofread when sent.
        synchronized(lock) { cfg = cfg.copy(proofread = mode) }
    }

    fun setLang(lang: String) {
        // Kept apart from cfg until retry so the current attempt's `start` language is not
        // rewritten.
        synchronized(lock) { langOverride = lang }
    }

    /** Stop recording: flush the encoder, send `end`, await the result. */
    fun stop() {
        // stopLocked is also called from onAudio and on a host `ready` cap while the lock is held,
        // so it does not take it again.
        synchronized(lock) { stopLocked() }
    }

    private fun stopLocked() {
        // Only a capture still recording can stop, so repeated stops do nothing.
        if (_state.value != SessionState.Recording) return
        if (cfg.engineMode == "device") {
            ended = true
            _level.value = 0f
            _state.value = SessionState.Transcribing
            // The segmenter's tail, or the whole recording without a segmenter.
            val tail = localSegmenter?.tail() ?: concatPcmLocked().toShorts()
            if (tail.isNotEmpty()) localQueue?.trySend(LocalProgressiveSegmenter.Cut(tail))
            // Closing the queue ends the worker's loop once the remaining cuts are consumed.
            localQueue?.close()
            pcmChunks.clear()
            return
        }
        try {
            // Flushes samples the encoder still holds, so the buffered payload is complete before
            // `end` is sent.
            encoder?.finish()?.let { if (it.isNotEmpty()) chunks.add(it) }
        } catch (e: Exception) {
            abort(UiText.Res(R.string.cannot_send_audio))
            return
        } finally {
            // Runs on both success and failure, so the encoder is released even when finish
            // throws.
            releaseEncoderLocked()
        }
        ended = true
        _level.value = 0f
        _state.value = SessionState.Transcribing
        // If every server already failed while recording, the failure path is entered now. If
        // connected, the pump sends the rest and then `end`. Otherwise onOpenLocked's pump sends
        // `end`, since `ended` is now true.
        if (allFailed) giveUpLocked() else if (open) pumpLocked()
        // else: connectLocked's onOpen/failure path ends it.
    }

    /** Cancel: no result. */
    fun cancel() {
        synchronized(lock) {
            // Sends an explicit cancel only over an open socket, before the graceful close below.
            if (open) conn?.sendText(Protocol.encodeCancel())
            releaseEncoderLocked()
            teardownLocked(graceful = true)
            chunks.clear(); pcmChunks.clear(); bytes = 0; sent = 0
            localJob?.cancel(); localJob = null; localQueue?.close(); localQueue = null
            _canTranscribeOnDevice.value = false
            _state.value = SessionState.Idle
            _connection.value = ConnState.None
        }
    }

    /** Retry after an error when the captured audio is retained. */
    fun retry() {
        synchronized(lock) {
            // Device captures return early; the check below only accepts errors marked retryable.
            if (cfg.engineMode == "device") return // no bytes ever reached a server
            val failed = _state.value as? SessionState.Error
            if (failed?.retryable != true) return
            teardownLocked()
            // A language picked during the failed attempt becomes the `start` language of the
            // retry.
            langOverride?.let {
                cfg = cfg.copy(lang = it); langOverride = null
            }
            // The capture is over, so the pump sends `end` right after resending the buffer.
            ended = true
            endSent = false
            allFailed = false
            // A manual retry is itself the attempt: no automatic retry after it.
            autoRetried = true
            sent = 0 // resend everything, flow-controlled, into the fresh socket
            // Restarts from the primary server with a fresh chain and cleared auth-failure record.
            resetChainLocked(cfg)
            authenticationFailed = false
            _state.value = SessionState.Transcribing
            // The config is checked again because it may have become invalid since the capture.
            if (invalidConfig(cfg) != null) finalErrorLocked() else connectLocked()
        }
    }

    /** End an active capture with [message]; audio stays retryable only if some was captured. */
    fun abort(message: UiText, retryable: Boolean = false) {
        synchronized(lock) {
            // Only Recording or Transcribing sessions can be aborted; errors, results and idle are
            // left untouched.
            if (!isActive()) return
            if (_state.value == SessionState.Recording) {
                // Finishing the encoder while recording completes the buffered payload, so a retry
                // can resend it. Errors here are ignored.
                try {
                    encoder?.finish()?.let { if (it.isNotEmpty()) chunks.add(it) }
                } catch (_: Exception) {
                }
            }
            releaseEncoderLocked()
            teardownLocked()
            localJob?.cancel()
            localQueue?.close()
            _state.value = SessionState.Error(
                message,
                retryable = retryable && bytes > 0 && cfg.engineMode == "server",
            )
            if (retryable && bytes > 0) {
                // Marks the capture as ended and failed, so a retry resends the buffer and then
                // sends `end`.
                ended = true
                allFailed = true
            }
        }
    }

    /** Report a failure that happened before the capture could start. */
    fun failToStart(message: UiText) {
        synchronized(lock) {
            // Only an idle session becomes an error; an active or finished one keeps its state.
            if (_state.value == SessionState.Idle) _state.value = SessionState.Error(message, retryable = false)
        }
    }

    /** Transcribe the retained audio on the device after a server failure. */
    fun transcribeOnDevice() {
        synchronized(lock) {
            // Requires the offer made by offerFallbackLocked and a current error state.
            if (!_canTranscribeOnDevice.value || _state.value !is SessionState.Error) return
            _canTranscribeOnDevice.value = false
            // Snapshot of the retained PCM and config taken under the lock, so the background work
            // does not read shared fields.
            val pcm = concatPcmLocked().toShorts()
            val snapshot = cfg
            _state.value = SessionState.Transcribing
            // A reset, cancel or new start bumps `gen`, and this job's result is then dropped.
            val generation = gen
            localJob = scope.launch {
                try {
                    // Recognition runs on the Default dispatcher, so the lock is not held during
                    // it.
                    val text = withContext(Dispatchers.Default) { transcribeOnDeviceText(pcm, snapshot) }
                    val result = proofreadLocal(text, snapshot)
                    synchronized(lock) {
                        if (gen == generation && _state.value == SessionState.Transcribing)
                            completeLocalLocked(
                                result.copy(
                                    notice = result.notice ?: UiText.Res(R.string.device_fallback_used)
                                )
                            )
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so a cancelled job ends quietly rather than
                    // publishing an error.
                    throw e
                } catch (e: Exception) {
                    synchronized(lock) {
                        // Any other failure becomes a non-retryable error, if this job is still
                        // current.
                        if (gen == generation) _state.value = SessionState.Error(
                            UiText.Res(R.string.local_model_missing), retryable = false
                        )
                    }
                }
            }
        }
    }

    private fun launchLocalWorker(config: SessionConfig, queue: Channel<LocalProgressiveSegmenter.Cut>) {
        val generation = gen
        localJob = scope.launch {
            try {
                val parts = ArrayList<String>()
                for (cut in queue) {
                    val text = withContext(Dispatchers.Default) {
                        localSpeech!!.transcribe(cut.pcm, config.lang, null)
                    }.trim()
                    if (text.isNotEmpty()) parts.add(text)
                    synchronized(lock) {
                        if (generation != gen) return@launch
                        _partialText.value = parts.joinToString(" ")
                    }
                }
                // The queue closes when recording stops; the joined text is the result.
                val result = proofreadLocal(parts.joinToString(" "), config)
                synchronized(lock) {
                    if (generation == gen && _state.value == SessionState.Transcribing) completeLocalLocked(result)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                synchronized(lock) {
                    if (generation == gen) _state.value = SessionState.Error(
                        UiText.Res(R.string.local_model_missing), retryable = false
                    )
                }
            }
        }
    }

    internal suspend fun proofreadLocal(raw: String, config: SessionConfig): DictationResult {
        // Reads the recorded duration under the lock because this runs from a coroutine.
        val audioMs = synchronized(lock) { _audioMs.value }
        // Every opt-in must hold (non-blank text, proofreading on, cloud proofreading enabled, a
        // key, a proofreader). Otherwise the raw transcript is kept unchanged and flagged as not
        // proofread.
        if (raw.isBlank() || config.proofread == ProofreadMode.OFF || !config.cloudProofread ||
            config.ollamaKey.isNullOrBlank() || cloudProofreader == null
        ) return DictationResult(raw, raw, false, null, audioMs, null)
        return try {
            DictationResult(
                raw,
                cloudProofreader.proofread(
                    raw,
                    langOverride ?: config.lang,
                    config.proofreadPrompt,
                    config.cloudProofreadModel,
                    config.ollamaKey,
                ),
                true,
                null,
                audioMs,
                null,
            )
        } catch (rejected: CloudKeyRejected) {
            // Keep the raw transcript; only the rewrite failed.
            DictationResult(
                raw, raw, false, null, audioMs, null,
                UiText.Res(R.string.cloud_proofread_key_rejected),
            )
        } catch (e: Exception) {
            DictationResult(
                raw, raw, false, null, audioMs, null,
                UiText.Res(R.string.cloud_proofread_failed),
            )
        }
    }

    internal fun completeLocalLocked(result: DictationResult) {
        // Clears the preview and every audio buffer, then publishes the result.
        _partialText.value = ""
        pcmChunks.clear(); chunks.clear(); bytes = 0
        _state.value = SessionState.Done(result)
    }

    // Total size is computed first, so the chunks are copied into one exactly sized array.
    private fun concatPcmLocked(): ByteArray =
        ByteArray(pcmChunks.sumOf { it.size }).also { out ->
            var at = 0
            for (chunk in pcmChunks) { chunk.copyInto(out, at); at += chunk.size }
        }

    // Keeps at most [limit] bytes from the front, each kept part an even size. Example: chunks of
    // 4000 and 4000 with limit 6000 keep 4000 and a 2000-byte copy of the second.
    private fun trimPcmLocked(limit: Long) {
        val kept = ArrayList<ByteArray>(); var left = limit
        for (c in pcmChunks) {
            if (left <= 0) break
            val take = minOf(c.size.toLong(), left).toInt() and 1.inv()
            if (take > 0) kept.add(if (take == c.size) c else c.copyOf(take))
            left -= take
        }
        pcmChunks.clear(); pcmChunks.addAll(kept)
    }

    // Little-endian PCM16 bytes to samples.
    private fun ByteArray.toShorts() = ShortArray(size / 2) { i ->
        ((this[i * 2].toInt() and 0xFF) or (this[i * 2 + 1].toInt() shl 8)).toShort()
    }

    /** Drop the current clip (after done/cancel, or manually). */
    fun reset() {
        // Like cancel, but aborts the socket without sending a cancel frame.
        synchronized(lock) {
            releaseEncoderLocked()
            teardownLocked()
            chunks.clear(); pcmChunks.clear(); bytes = 0; sent = 0
            localJob?.cancel(); localJob = null; localQueue?.close(); localQueue = null
            _canTranscribeOnDevice.value = false
            _state.value = SessionState.Idle
            _connection.value = ConnState.None
        }
    }

    /** Buffered encoded payload. */
    fun bufferedAudio(): ByteArray {
        // Joins the encoded wire chunks for the primary codec, not the raw PCM kept for fallbacks.
        synchronized(lock) {
            val out = ByteArray(chunks.sumOf { it.size })
            var at = 0
            for (c in chunks) {
                c.copyInto(out, at); at += c.size
            }
            return out
        }
    }

    // ---- internals ----

    /** Discard buffered audio from the tail to [limit] (for `too_long` retry). */
    private fun trimLocked(limit: Long) {
        // The target is clamped at 0 and rounded down to even. Nothing happens if the buffer
        // already fits.
        val target = limit.coerceAtLeast(0) and 1L.inv()
        if (bytes <= target) return
        // PCM chunks can be cut by prefix. bytes becomes target minus whatever could not be
        // filled, which is 0 when the buffer exceeded the target.
        if (codec == "pcm16") {
            val kept = ArrayList<ByteArray>(); var left = target
            for (c in chunks) {
                if (left <= 0) break
                val take = minOf(c.size.toLong(), left).toInt() and 1.inv()
                if (take > 0) kept.add(if (take == c.size) c else c.copyOf(take))
                left -= take
            }
            chunks.clear(); chunks.addAll(kept)
            trimPcmLocked(target)
            bytes = target - left
        } else {
            // Opus can't be cut by byte prefix; only the PCM copy sent to
            // fallback servers can be trimmed.
            if (chainIndex == 0) return
            trimPcmLocked(target)
            bytes = target
        }
        _audioMs.value = bytes / 32
        // Keeps the send index within the shortened wire list.
        sent = minOf(sent, wireChunksLocked().size)
    }

    private fun releaseEncoderLocked() {
        val enc = encoder ?: return
        // Clears the field before releasing, so a second call finds null and does nothing.
        encoder = null
        enc.release()
    }

    private fun setHostLimitLocked(limit: Double) {
        hostLimitSeconds = limit
        // Keeps half a second of margin under the host's limit and never raises the cap. Example:
        // host 60 s with config 600 s gives the cap for 59.5 s.
        val limitBytes = DictationLimits.maxBytes(minOf(cfg.maxAudioSeconds, limit - 0.5))
        if (limitBytes < maxBytes) { maxBytes = limitBytes; _maxMs.value = limitBytes / 32L }
    }

    // Start of the current upload stall while Transcribing, in System.nanoTime units. 0 means no
    // stall is being timed.
    private var stalledSince = 0L
    // Queue size at the last pump check. A drop below it counts as progress and restarts the stall
    // clock.
    private var lastQueued = Long.MAX_VALUE

    /**
     * Bump the generation, stop timers/pump, close the socket. After this every
     * late callback from the old socket is ignored.
     */
    private fun teardownLocked(graceful: Boolean = false) {
        // Incremented first, so every listener, timer and pump job holding the old value stops
        // acting.
        gen++
        timeoutJob?.cancel(); timeoutJob = null
        startAckJob?.cancel(); startAckJob = null
        pumpJob?.cancel(); pumpJob = null
        // A graceful close is used after success or cancel; otherwise the socket is aborted.
        conn?.let { if (graceful) it.close() else it.abort() }
        // Partial preview, granted progressive flag and partial sequence are per connection, so a
        // new attempt never shows stale words.
        conn = null; open = false; _partialText.value = ""; _progressiveGranted.value = false; lastPartialSeq = Long.MIN_VALUE
        lastQueued = Long.MAX_VALUE; stalledSince = 0L
    }

    // Runs only when a fallback exists, and fails the attempt if `ready` does not arrive within
    // connectTimeoutMs after `start`.
    private var startAckJob: Job? = null

    private fun connectLocked() {
        // Tears down any current socket before opening the next, and resets the send index so the
        // whole wire buffer is resent.
        teardownLocked()
        sent = 0; endSent = false
        // An empty chain returns without connecting.
        val server = chain.getOrNull(chainIndex) ?: return
        val myGen = gen
        _connection.value = ConnState.Connecting(server)

        // An unusable address or blank token fails the attempt synchronously. That may move
        // straight on to the next server.
        val url = Protocol.dictateUrl(server.url) ?: run {
            failAttemptLocked(UiText.Res(R.string.invalid_host_address, listOf(server.label)))
            return
        }
        if (server.token.isBlank()) {
            failAttemptLocked(UiText.Res(R.string.server_missing_token), auth = true)
            return
        }
        val listener = object : TransportListener {
            override fun onOpen() {
                // Each listener method acts only while its connection's generation is current.
                synchronized(lock) { if (myGen == gen) onOpenLocked() }
            }

            override fun onText(text: String) {
                synchronized(lock) { if (myGen == gen) onTextLocked(text) }
            }

            override fun onClosed() {
                synchronized(lock) {
                    // A close or failure ends the attempt only while still recording or
                    // transcribing. Closes after a result or cancel are ignored.
                    if (myGen == gen && isActive()) failAttemptLocked(UiText.Res(R.string.connection_closed))
                }
            }

            override fun onFailure(reason: UiText) {
                synchronized(lock) {
                    if (myGen == gen && isActive()) failAttemptLocked(reason)
                }
            }
        }
        conn = try {
            transport.open(url, server.token, server.pin, listener)
        } catch (e: Exception) {
            // A transport exception's message, if any, is shown inside a generic error; otherwise
            // a plain connect error is used.
            failAttemptLocked(e.message?.let { UiText.Res(R.string.external_error, listOf(UiText.Raw(it))) } ?: UiText.Res(R.string.cannot_connect))
            return
        }
        // Fails the attempt if the socket has not opened within connectTimeoutMs. Servers with a
        // pin get the LAN timeout message.
        timeoutJob = scope.launch {
            delay(connectTimeoutMs)
            synchronized(lock) {
                if (myGen == gen && !open) failAttemptLocked(
                    if (server.pin.isNotEmpty()) UiText.Res(R.string.lan_timeout)
                    else UiText.Res(R.string.connection_timeout, listOf(server.label)),
                )
            }
        }
    }

    private var open = false

    private fun isActive(): Boolean =
        _state.value == SessionState.Recording || _state.value == SessionState.Transcribing

    private fun onOpenLocked() {
        // Marks the socket usable and stops the connect timeout before anything is sent.
        open = true
        timeoutJob?.cancel(); timeoutJob = null
        val c = conn ?: return
        _connection.value = ConnState.Connected(chain[chainIndex])
        // Progressive results are requested only from the primary server. The codec is pcm16 for
        // any fallback.
        val start = Protocol.encodeStart(cfg.lang, cfg.proofread, prompt = cfg.proofreadPrompt, progressive = cfg.progressive && chainIndex == 0, codec = wireCodecLocked())
        if (!c.sendText(start)) {
            failAttemptLocked(UiText.Res(R.string.cannot_send_audio)); return
        }
        // Without a fallback there is nowhere to switch, so no `ready` deadline is set and the
        // later result timeout applies.
        if (hasNextServerLocked()) {
            // With a fallback left, a host that never acknowledges `start` is skipped.
            val myGen = gen
            startAckJob = scope.launch {
                delay(connectTimeoutMs)
                synchronized(lock) {
                    if (myGen == gen && startAckJob != null) failAttemptLocked(UiText.Res(R.string.result_timeout))
                }
            }
        }
        pumpLocked()
    }

    /** Send frames until `end`, respecting transport backpressure. */
    private fun pumpLocked() {
        // Shared by live streaming, stop, onOpen and the poll job. It resumes from `sent` each
        // time.
        val c = conn ?: return
        val myGen = gen
        val wire = wireChunksLocked()
        while (sent < wire.size) {
            val queued = c.queuedBytes()
            // Above maxQueuedBytes, sending pauses and a poll job resumes it later.
            if (queued > maxQueuedBytes) {
                // A wedged TCP queue never drains and never fails; bound it.
                // Stall tracking applies only while Transcribing — during
                // recording, backpressure just pauses the pump.
                if (_state.value == SessionState.Transcribing) {
                    val nowNanos = System.nanoTime()
                    // The stall clock restarts whenever the queue shrinks. Example: a queue stuck
                    // at 3 MB for uploadStallMs (60 s by default) fails the attempt.
                    if (queued < lastQueued || stalledSince == 0L) stalledSince = nowNanos
                    lastQueued = queued
                    if ((nowNanos - stalledSince) / 1_000_000 >= uploadStallMs) {
                        failAttemptLocked(UiText.Res(R.string.upload_stalled)); return
                    }
                } else { lastQueued = Long.MAX_VALUE; stalledSince = 0L }
                // At most one poll job is pending; a live one is reused.
                if (pumpJob == null || !pumpJob!!.isActive) {
                    pumpJob = scope.launch {
                        // Polls again within 100 ms while the transport queue is over
                        // maxQueuedBytes.
                        delay(minOf(100L, queuePollMs))
                        synchronized(lock) {
                            if (myGen != gen || !open) return@launch
                            pumpJob = null
                            pumpLocked()
                        }
                    }
                }
                return
            }
            // Sending while under the limit counts as progress and clears the stall clock.
            lastQueued = Long.MAX_VALUE; stalledSince = 0L // progress
            if (!c.sendBinary(wire[sent])) {
                failAttemptLocked(UiText.Res(R.string.cannot_send_audio)); return
            }
            sent++
        }
        // `end` goes out only after capture ended and every wire chunk was handed to the
        // transport.
        if (ended && !endSent) {
            endSent = true
            // Carries the current proofread mode and any language picked during recording.
            if (!c.sendText(Protocol.encodeEnd(cfg.proofread, langOverride))) {
                failAttemptLocked(UiText.Res(R.string.cannot_send_end)); return
            }
            // 1) zero-queue gate: the result timer measures the host's work.
            //    Stall-bounded: a wedged TCP queue never drains and never fails.
            timeoutJob?.cancel()
            timeoutJob = scope.launch {
                // Local stall state for this gate, separate from the pump's fields. It reads the
                // queue under the lock and stops if the generation moved on.
                var lastQueuedBytes = Long.MAX_VALUE
                var stalledAtNanos = System.nanoTime()
                while (true) {
                    val queued = synchronized(lock) {
                        if (myGen != gen) return@launch
                        c.queuedBytes()
                    }
                    // The result timer starts only once the transport reports an empty queue, so
                    // upload time is not counted.
                    if (queued == 0L) break
                    val now = System.nanoTime()
                    if (queued < lastQueuedBytes) stalledAtNanos = now
                    lastQueuedBytes = queued
                    if ((now - stalledAtNanos) / 1_000_000 >= uploadStallMs) {
                        synchronized(lock) { if (myGen == gen) failAttemptLocked(UiText.Res(R.string.upload_stalled)) }
                        return@launch
                    }
                    delay(queuePollMs)
                }
                // 2) result timeout begins now; scales gently with audio length.
                delay(resultTimeoutMs + bytes / 32 / 4)
                synchronized(lock) {
                    if (myGen == gen) failAttemptLocked(UiText.Res(R.string.result_timeout))
                }
            }
        }
    }

    /** Handle one text frame from the server. */
    private fun onTextLocked(text: String) {
        if (!isActive()) return
        when (val msg = Protocol.decode(text)) {
            is ServerMessage.Partial -> if (msg.seq > lastPartialSeq) {
                lastPartialSeq = msg.seq; _partialText.value = msg.text
            }
            is ServerMessage.Ready -> {
                // `ready` answers `start`, so the pending ack deadline is cancelled.
                startAckJob?.cancel(); startAckJob = null
                _progressiveGranted.value = msg.progressive
                if (_state.value == SessionState.Recording) {
                    // Host limits of 0.5 s or less are ignored, since the half-second margin would
                    // leave no room.
                    msg.maxAudioSeconds?.let { s -> if(s>0.5) setHostLimitLocked(s) }
                    // The host's cap may already be below what was captured. If strictly over and
                    // a fallback exists, the audio goes to the next server. Otherwise capture
                    // stops: Opus is sent as is, PCM is trimmed to the cap first.
                    if (bytes >= maxBytes) {
                        if (bytes > maxBytes && switchToNextServerLocked()) return
                        if (wireCodecLocked() == "opus") stopLocked() else { trimLocked(maxBytes); stopLocked() }
                    }
                }
            }
            is ServerMessage.Result -> finishOrSwitchLocked(msg.result)
            is ServerMessage.Error -> {
                _partialText.value = ""
                when (msg.code) {
                    "unauthorized", "invalid_token", "authentication_failed", "auth_failed" ->
                        failAttemptLocked(UiText.Res(R.string.server_error, listOf(UiText.Raw(msg.code), UiText.Raw(msg.message))), auth = true)
                    "model_not_installed" -> {
                        if (switchToNextServerLocked()) return
                        // Once `end` was sent, a language picked during recording is what the host
                        // was asked for; otherwise the configured one.
                        val missingLanguage = (if (endSent) langOverride else null) ?: cfg.lang
                        if (_state.value == SessionState.Recording) {
                            try {
                                // Finishes the encoder while still recording, so the retryable
                                // error can resend complete audio.
                                encoder?.finish()?.let { if (it.isNotEmpty()) chunks.add(it) }
                            } catch (_: Exception) {
                            }
                        }
                        releaseEncoderLocked(); teardownLocked(graceful = true)
                        _state.value = SessionState.Error(
                            UiText.Res(R.string.host_model_missing, listOf(langName(missingLanguage))),
                            retryable = true,
                        )
                        offerFallbackLocked()
                        return
                    }
                    "empty_audio" -> { finishOrSwitchLocked(DictationResult("", "", false, null, 0L, null)); return }
                    "too_long" -> {
                        if (switchToNextServerLocked()) return
                        // Prefers the limit in the error, then one from an earlier `ready`.
                        val limit = msg.maxAudioSeconds ?: hostLimitSeconds
                        if (tooLongRetried || limit == null || !(limit > 0.5)) {
                            // Retrying the same audio can only fail the same way.
                            releaseEncoderLocked(); teardownLocked()
                            ended = true; _level.value = 0f; _state.value = SessionState.Error(
                                UiText.Res(R.string.host_audio_too_long), retryable = bytes > 0
                            )
                            offerFallbackLocked()
                        } else {
                            tooLongRetried = true
                            setHostLimitLocked(limit)
                            val before = bytes
                            // Primary-server Opus over the limit cannot be cut by prefix, so the
                            // user gets a retryable error instead.
                            if (wireCodecLocked() == "opus" && bytes > DictationLimits.maxBytes(limit - 0.5)) {
                                // Opus can't be trimmed by byte prefix; offer a
                                // manual re-cut instead.
                                releaseEncoderLocked(); teardownLocked()
                                _state.value = SessionState.Error(
                                    UiText.Res(R.string.host_audio_too_long), retryable = true
                                ); offerFallbackLocked(); return
                            }
                            // PCM is trimmed to the limit minus half a second, then resent to the
                            // same server over a fresh connection.
                            trimLocked(DictationLimits.maxBytes(limit - 0.5))
                            teardownLocked()
                            ended = true; _level.value = 0f; _state.value = SessionState.Transcribing
                            // The notice appears only when something was actually cut. Example:
                            // limit 90.4 rounds to 90, giving 1 minute 30 seconds; limit 120 gives
                            // 2 minutes.
                            if (bytes < before) {
                                val seconds = limit.roundToInt()
                                val rest = seconds % 60
                                val duration = if (rest == 0) UiText.Res(R.string.duration_minutes, listOf(seconds / 60))
                                else UiText.Res(R.string.duration_minutes_seconds, listOf(seconds / 60, rest))
                                notice = UiText.Res(R.string.audio_trimmed, listOf(duration))
                            }
                            connectLocked()
                        }
                    }
                    else -> failAttemptLocked(UiText.Res(R.string.server_error, listOf(UiText.Raw(msg.code), UiText.Raw(msg.message))))
                }
            }
            else -> {}
        }
    }

    /**
     * Accept [result], unless it is blank although speech was detected and
     * another server is left to try the retained audio.
     */
    private fun finishOrSwitchLocked(result: DictationResult) {
        // All three conditions must hold, and a next server must exist, before the result is
        // skipped. Otherwise any result, blank or not, is final.
        if (result.text.isBlank() && bytes > 0 && detector.speechDetected &&
            switchToNextServerLocked()
        ) return
        finishLocked(result)
    }

    /** Terminal success: publish, free encoder/socket, clear the buffer. */
    private fun finishLocked(result: DictationResult) {
        releaseEncoderLocked()
        // Teardown bumps `gen`, so the close callback for this socket is ignored.
        teardownLocked(graceful = true) // closes our ws; late close callbacks ignored
        chunks.clear(); pcmChunks.clear(); bytes = 0; sent = 0
        _canTranscribeOnDevice.value = false
        _resultServer = chain.getOrNull(chainIndex)
        // Names the primary and the server that answered when the result came from a fallback.
        val fallbackNotice = if (chainIndex > 0) UiText.Res(
            R.string.server_fallback_used,
            listOf(UiText.Raw(chain[0].displayName), UiText.Raw(chain[chainIndex].displayName))
        ) else null
        val trimNotice = notice
        // Both notices are joined into one; otherwise whichever exists, or none.
        val finalNotice = if (fallbackNotice != null && trimNotice != null)
            UiText.Res(R.string.notices_joined, listOf(fallbackNotice, trimNotice))
        else fallbackNotice ?: trimNotice
        _state.value = SessionState.Done(result.copy(notice = finalNotice))
    }

    private fun resetChainLocked(config: SessionConfig) {
        // The primary is kept whatever its fields say; a blank token fails later in connectLocked.
        // Fallbacks need a URL and a token to be included.
        chain = listOfNotNull(config.server) + config.fallbackServers.filter {
            it.url.isNotBlank() && it.token.isNotBlank()
        }
        chainIndex = 0; chainDone = false; authFailedIndexes.clear()
    }

    // Fallbacks always receive raw PCM16 from pcmChunks. Only the primary gets the encoder's
    // output.
    private fun wireCodecLocked(): String = if (chainIndex > 0) "pcm16" else codec
    private fun wireChunksLocked(): List<ByteArray> = if (chainIndex > 0) pcmChunks else chunks
    // Device mode never has a next server, and chainDone blocks switching after the chain was
    // exhausted once.
    private fun hasNextServerLocked() = !chainDone && chainIndex + 1 < chain.size && cfg.engineMode == "server"

    private fun switchToNextServerLocked(auth: Boolean = false): Boolean {
        // The auth failure is recorded even when no switch follows, so failAttemptLocked can tell
        // whether every server rejected credentials.
        if (auth) authFailedIndexes.add(chainIndex)
        if (!hasNextServerLocked()) return false
        // The next server starts with no host limit and the config's cap. connectLocked then
        // resends the PCM buffer.
        chainIndex++; hostLimitSeconds = null; tooLongRetried = false
        maxBytes = DictationLimits.maxBytes(cfg.maxAudioSeconds); _maxMs.value = maxBytes / 32L
        connectLocked(); return true
    }

    /** One attempt failed: move to the next server, or give up once the chain is exhausted. */
    private fun failAttemptLocked(reason: UiText, auth: Boolean = false) {
        lastError = reason
        // The 401 resource is treated as an auth failure as well as the explicit flag.
        if (switchToNextServerLocked(auth || (reason is UiText.Res && reason.id == R.string.invalid_token_401_capital))) return
        teardownLocked(); chainDone = true
        // Example: in a 2-server chain, both rejecting credentials sets the flag; one rejection
        // and one timeout does not.
        if (chain.isNotEmpty() && authFailedIndexes.size >= chain.size) authenticationFailed = true
        allFailed = true
        _connection.value = ConnState.Failed(reason)
        // Auth failures end at once. While still recording, only allFailed is set and stopLocked
        // calls giveUpLocked later.
        if (authenticationFailed) finalErrorLocked() else if (ended) giveUpLocked()
    }

    private fun giveUpLocked() {
        // Auth failure never auto-retries — fast-fail to the final error.
        if (autoRecover && !autoRetried && !authenticationFailed && cfg.server != null) {
            autoRetried = true
            val myGen = gen
            timeoutJob?.cancel()
            timeoutJob = scope.launch {
                delay(autoRetryDelayMs)
                synchronized(lock) {
                    if (myGen != gen || _state.value != SessionState.Transcribing) return@launch
                    allFailed = false
                    // chainDone stays set, so this retry reaches only the primary server, with no
                    // switch to fallbacks after it.
                    chainIndex = 0
                    connectLocked()
                }
            }
        } else {
            finalErrorLocked()
        }
    }

    private fun finalErrorLocked() {
        // Finalize the encoder so the error can offer a resend.
        if (_state.value == SessionState.Recording) {
            try {
                encoder?.finish()?.let { if (it.isNotEmpty()) chunks.add(it) }
            } catch (_: Exception) { /* partial audio is still retryable */ }
        }
        releaseEncoderLocked()
        // Auth failures show the last error as is. Other failures wrap it in a "cannot reach
        // server" message.
        val error = if (authenticationFailed) lastError ?: UiText.Res(R.string.invalid_token_401_capital)
            else UiText.Res(R.string.cannot_reach_server, listOf(lastError ?: UiText.Res(R.string.unknown_error)))
        // Retry is offered unless credentials were rejected everywhere or the config is invalid.
        _state.value = SessionState.Error(error, retryable = !authenticationFailed && invalidConfig(cfg) == null)
        offerFallbackLocked()
    }

    private fun offerFallbackLocked() {
        // The on-device offer needs captured audio, a local engine, the availability gate and no
        // auth failure. With automatic fallback enabled it starts at once.
        _canTranscribeOnDevice.value = !authenticationFailed && bytes > 0 &&
            localSpeech != null && localAvailable(cfg)
        if (_canTranscribeOnDevice.value && cfg.deviceFallbackAuto) transcribeOnDevice()
    }

    companion object {
        fun invalidConfig(config: SessionConfig): UiText? {
            // Device mode needs no server. A null primary is an error even with fallbacks. Any
            // usable fallback makes a blank primary acceptable; otherwise the primary needs both a
            // URL and a token.
            if (config.engineMode == "device") return null
            val server = config.server ?: return UiText.Res(R.string.no_server_selected)
            if (config.fallbackServers.any { it.url.isNotBlank() && it.token.isNotBlank() }) return null
            if (server.url.isBlank()) return UiText.Res(R.string.no_server_selected)
            if (server.token.isBlank()) return UiText.Res(R.string.server_missing_token)
            return null
        }

        /** The language's name in messages: Swedish and English by name, any other by its code. */
        private fun langName(lang: String): UiText = when (lang) {
            "sv" -> UiText.Res(R.string.swedish)
            "en" -> UiText.Res(R.string.english)
            else -> UiText.Raw(lang)
        }
    }
}
