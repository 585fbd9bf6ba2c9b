/*
 * Runs model downloads for the whole process. A single lazily built ModelStore keeps the state and
 * the files, and a supervised IO scope runs the work, so one failing coroutine does not cancel the
 * others. Jobs are tracked by id so that cancel and delete can stop them before the store acts.
 */
package se.cylaria.viska.voice.local

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide owner of downloads. Jobs run on an app-wide scope and the
 * store is a singleton.
 */
object ModelDownloads {
    const val VAD_ID = "silero-vad-v6.2.0"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jobs = ConcurrentHashMap<String, Job>()
    @Volatile private var instance: ModelStore? = null

    fun store(context: Context): ModelStore =
        instance ?: synchronized(this) {
            // The instance is checked again under the lock, so two threads racing past the first
            // check still build only one store from the application context.
            instance ?: ModelStore(context.applicationContext).also { instance = it }
        }

    fun state(context: Context, id: String): StateFlow<DownloadState> = store(context).state(id)

    fun refresh(context: Context, ids: Collection<String>) {
        val store = store(context)
        // Each refresh is wrapped on its own, so one failing id does not stop the rest.
        scope.launch { ids.forEach { runCatching { store.refresh(it) } } }
    }

    fun start(context: Context, id: String) {
        val store = store(context)
        // A repeated start for an id whose job is still running is ignored. A finished or
        // cancelled job is replaced.
        if (jobs[id]?.isActive == true) return
        jobs[id] = scope.launch {
            // The VAD model is needed alongside every model, so it is fetched first.
            runCatching { store.download(VAD_ID) }
            runCatching { store.download(id) }
        }
    }

    fun cancel(context: Context, id: String) {
        jobs.remove(id)?.cancel()
        store(context).cancel(id)
    }

    fun delete(context: Context, id: String) {
        jobs.remove(id)?.cancel()
        store(context).delete(id)
    }

    fun installed(context: Context, id: String): Boolean {
        val store = store(context)
        return store.pathFor(id) != null && store.pathFor(VAD_ID) != null
    }
}
