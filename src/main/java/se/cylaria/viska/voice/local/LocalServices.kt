package se.cylaria.viska.voice.local

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the on-device transcriber as a PROCESS-WIDE singleton, decoupled from any one dictation
 * session. One model is loaded at a time and shared by every caller.
 *
 * Unload policy:
 *  - the model is loaded lazily on first use;
 *  - **5 minutes after a transcription**, an idle re-armed timer drops the model (transcribe
 *    re-arms it, so activity never trips eviction mid-dictation);
 *  - and immediately when Android signals **low memory** or a running-low trim level.
 *
 * Each transcribe holds [mutex], serialising inference, so several callers share the single
 * instance safely.
 */
object LocalServices {

    /**
     * 5 * 60 * 1000 = 300,000 ms, counted from the end of the last transcription.
     */
    private const val IDLE_UNLOAD_MS = 5 * 60 * 1000L

    private val mutex = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private var active: LocalTranscriber? = null
    private var model: String? = null
    private var eviction: Job? = null
    @Volatile
    private var callbacksRegistered = false

    /** The shared on-device transcriber, loaded for [modelId]. Safe to call from any thread. */
    fun get(context: Context, modelId: String): LocalSpeech {
        // Hooks and the transcriber use the application context, so they outlive whichever
        // caller's context was passed in.
        val app = context.applicationContext
        // Register the evict-on-pressure hook once per process — the single target that protects
        // the one big model, regardless of how many callers share it.
        if (!callbacksRegistered) {
            // Double-checked: the volatile read skips the lock once registered, and the second
            // check under the lock stops two threads from registering twice.
            synchronized(this) {
                if (!callbacksRegistered) {
                    app.registerComponentCallbacks(object : ComponentCallbacks2 {
                        override fun onTrimMemory(level: Int) {
                            // TRIM_MEMORY_RUNNING_LOW (=10) and worse: shed the model.
                            if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
                                // unload suspends on the mutex, so it is launched rather than run
                                // inside the callback.
                                scope.launch { unload() }
                            }
                        }

                        override fun onLowMemory() {
                            scope.launch { unload() }
                        }

                        override fun onConfigurationChanged(config: Configuration) {}
                    })
                    callbacksRegistered = true
                }
            }
        }
        // Every wrapper shares one model slot, so callers alternating between modelIds close and
        // reload the model on each switch.
        return object : LocalSpeech {
            override suspend fun transcribe(pcm: ShortArray, lang: String, prompt: String?): String =
                mutex.withLock {
                    // Without this, the previous timer would still fire 5 minutes after its own
                    // start and evict mid-use.
                    eviction?.cancel()
                    if (model != modelId) {
                        active?.close() // release old-model weights before loading the new one
                        // Cleared first so a throwing load never leaves the closed transcriber in
                        // active.
                        active = null
                        active = LocalTranscriber(app, modelId)
                        model = modelId
                    }
                    try {
                        active!!.transcribe(pcm, lang, prompt).text
                    } finally {
                        // Re-arm idle eviction even if transcribe threw, so a loaded model always
                        // has a timer waiting to release it. 5 min after the last use.
                        eviction = scope.launch {
                            delay(IDLE_UNLOAD_MS)
                            unload()
                        }
                    }
                }
        }
    }

    // Suspend + mutex: waits out any in-flight inference (and any racing transcribe) before
    // freeing the model, so it is never released under a live transcription.
    private suspend fun unload() = mutex.withLock {
        active?.unload()
        active = null
        // A null model forces the next transcribe to reload.
        model = null
    }
}
