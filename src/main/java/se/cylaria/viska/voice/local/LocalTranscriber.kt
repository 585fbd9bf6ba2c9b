package se.cylaria.viska.voice.local

import android.content.Context
import java.io.Closeable
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Coroutine/threading wrapper over [WhisperNative]. Native inference is
 * blocking, so every native call is dispatched onto this instance's private
 * single-wide dispatcher, which also serializes inference to one call at a
 * time.
 *
 * Cancellation: while native code runs, cancelling the calling coroutine
 * asks the native side to abort the running inference.
 *
 * After [close], [transcribe] throws [IllegalStateException].
 */
class LocalTranscriber(
    private val store: ModelStore,
    private val modelId: String = "kb-whisper-small-ggml-q5",
    private val vadId: String = ModelDownloads.VAD_ID,
    private val cleanup: TextCleanup,
) : Closeable {
    /**
     * Zero means the native object is not loaded. Both are created lazily in transcribe and reset
     * to zero by unload.
     */
    private var engine: Long = 0L
    private var vad: Long = 0L
    private var closed = false

    /**
     * Every access to engine, vad and closed runs on this one-wide dispatcher, so these fields
     * need no further locking.
     */
    private val dispatcher = Dispatchers.Default.limitedParallelism(1)

    /**
     * Leaves one core for the caller and caps at four. 8 cores give 4, 2 cores give 1, and 1 core
     * gives 1.
     */
    private val threads: Int =
        (Runtime.getRuntime().availableProcessors() - 1).coerceIn(1, 4)

    @Throws(IOException::class)
    constructor(
        context: Context,
        modelId: String = "kb-whisper-small-ggml-q5",
    ) : this(
        store = ModelStore(context),
        modelId = modelId,
        vadId = ModelDownloads.VAD_ID,
        cleanup = context.assets.open("hallucinations.json").use { TextCleanup.parse(it) },
    )

    suspend fun transcribe(
        pcm16: ShortArray,
        language: String,
        prompt: String? = null,
    ): LocalResult {
        // Scales the 16-bit range to floats in [-1, 1), so -32768 maps to -1.0.
        val floats = FloatArray(pcm16.size) { i -> pcm16[i] / 32768f }
        return transcribe(floats, language, prompt)
    }

    @OptIn(InternalCoroutinesApi::class)
    suspend fun transcribe(
        pcm: FloatArray,
        language: String,
        prompt: String? = null,
    ): LocalResult = withContext(dispatcher) {
        check(!closed)
        coroutineContext.ensureActive()
        if (vad == 0L) {
            val vadPath = requireNotNull(store.pathFor(vadId)) { "Install VAD model first" }
            vad = WhisperNative.nativeVadInit(vadPath.absolutePath)
        }
        // Trim audio to speech spans before decoding. Audio without speech (a null or empty VAD
        // result) skips the model and returns empty text.
        val trimmed = SpeechTrimmer.trim(pcm) { WhisperNative.nativeVadSpeech(vad, it) ?: FloatArray(0) }
            ?: return@withContext LocalResult(text = "", segments = emptyList())
        coroutineContext.ensureActive()
        if (engine == 0L) {
            val modelPath = requireNotNull(store.pathFor(modelId)) { "Install model first" }
            engine = WhisperNative.nativeInit(modelPath.absolutePath, threads)
        }
        // The hook may run on another thread, so it uses this local copy rather than reading the
        // field.
        val handle = engine
        // invokeImmediately fires at once if the job is already cancelling. onCancelling aborts as
        // soon as cancellation starts, not after completion.
        val cancelHook = coroutineContext[Job]?.invokeOnCompletion(
            onCancelling = true,
            invokeImmediately = true,
        ) { cause -> if (cause != null) WhisperNative.nativeAbort(handle) }
        try {
            coroutineContext.ensureActive()
            val raw = WhisperNative.nativeTranscribe(handle, trimmed.pcm, language, prompt)
            // Timestamps are relative to the trimmed audio, and adding the offset maps them back
            // onto the original input.
            val restored = raw.map { s ->
                s.copy(t0Ms = s.t0Ms + trimmed.offsetMs, t1Ms = s.t1Ms + trimmed.offsetMs)
            }
            coroutineContext.ensureActive()
            cleanup.clean(restored)
        } finally {
            // Disposing the hook keeps a later cancellation from aborting a handle the next call
            // may be using.
            cancelHook?.dispose()
        }
    }

    /** Frees models; later calls to [transcribe] load them again. */
    suspend fun unload() {
        withContext(dispatcher) {
            if (engine != 0L) {
                WhisperNative.nativeFree(engine)
                engine = 0L
            }
            if (vad != 0L) {
                WhisperNative.nativeVadFree(vad)
                vad = 0L
            }
        }
    }

    override fun close() {
        // Blocks the calling thread until any transcription already running on the dispatcher
        // finishes, then frees the models.
        runBlocking {
            withContext(dispatcher) {
                unload()
                closed = true
            }
        }
    }
}
