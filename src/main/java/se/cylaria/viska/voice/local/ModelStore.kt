package se.cylaria.viska.voice.local

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Local model files: the bundled catalog, the installed files under the app's files dir, and
 * their downloads. A download is written to a temporary file and installed only when its size
 * and SHA-256 match the catalog entry.
 */
class ModelStore(context: Context) {
    /** Catalog entries by id, from the bundled `local_models.json`. */
    val catalog: Map<String, LocalModel> =
        ModelCatalog.fromAssets(context).models.associateBy { it.id }

    private val dir = File(context.filesDir, "models")
    private val client = OkHttpClient()
    private val states = ConcurrentHashMap<String, MutableStateFlow<DownloadState>>()

    /** The running download call per id, so [cancel] and [delete] can stop it. */
    private val calls = ConcurrentHashMap<String, Call>()

    private fun fileFor(id: String): File = File(dir, model(id).filename)

    private fun model(id: String): LocalModel =
        catalog[id] ?: throw IllegalArgumentException("Unknown model: $id")

    private fun flow(id: String): MutableStateFlow<DownloadState> =
        states.getOrPut(id) {
            MutableStateFlow(if (pathFor(id) != null) DownloadState.Installed else DownloadState.Idle)
        }

    /** Download state of [id]. */
    fun state(id: String): StateFlow<DownloadState> = flow(id)

    /** The installed file of [id], or null when it is not installed. */
    fun pathFor(id: String): File? = catalog[id]?.let { File(dir, it.filename) }?.takeIf { it.isFile }

    /** Re-reads from disk whether [id] is installed; a running download keeps its progress. */
    fun refresh(id: String) {
        val state = flow(id)
        if (state.value !is DownloadState.Progress) {
            state.value = if (pathFor(id) != null) DownloadState.Installed else DownloadState.Idle
        }
    }

    /**
     * Downloads [id] from its catalog URL, reporting progress in [state]. An installed model is
     * not fetched again. A wrong size or checksum, or any I/O error, ends in
     * [DownloadState.Failed] with nothing installed; a cancel ends in [DownloadState.Idle].
     */
    suspend fun download(id: String) = withContext(Dispatchers.IO) {
        val model = model(id)
        val state = flow(id)
        if (pathFor(id) != null) {
            state.value = DownloadState.Installed
            return@withContext
        }
        dir.mkdirs()
        val tmp = File(dir, model.filename + ".part")
        val call = client.newCall(Request.Builder().url(model.url).build())
        calls[id] = call
        state.value = DownloadState.Progress(0, model.sizeBytes)
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                val digest = MessageDigest.getInstance("SHA-256")
                var bytes = 0L
                response.body!!.byteStream().use { input ->
                    tmp.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            coroutineContext.ensureActive()
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            digest.update(buffer, 0, n)
                            bytes += n
                            state.value = DownloadState.Progress(bytes, model.sizeBytes)
                        }
                    }
                }
                if (bytes != model.sizeBytes) {
                    throw IOException("Size $bytes bytes, expected ${model.sizeBytes}")
                }
                val sha = digest.digest().joinToString("") { "%02x".format(it) }
                if (sha != model.sha256) throw IOException("SHA-256 mismatch")
                if (!tmp.renameTo(fileFor(id))) throw IOException("Could not install ${model.filename}")
            }
            state.value = DownloadState.Installed
        } catch (e: CancellationException) {
            state.value = DownloadState.Idle
            throw e
        } catch (e: Exception) {
            // A cancelled call fails its read with an IOException; that is a cancel, not a failure.
            state.value = if (call.isCanceled()) DownloadState.Idle
            else DownloadState.Failed(e.message ?: e.javaClass.simpleName)
        } finally {
            calls.remove(id, call)
            tmp.delete()
        }
    }

    /** Stops a running download of [id]; nothing is installed. */
    fun cancel(id: String) {
        calls[id]?.cancel()
        flow(id).value = if (pathFor(id) != null) DownloadState.Installed else DownloadState.Idle
    }

    /** Stops any download of [id] and removes its installed file. */
    fun delete(id: String) {
        calls[id]?.cancel()
        fileFor(id).delete()
        flow(id).value = DownloadState.Idle
    }
}
