package se.cylaria.viska.voice.session

import android.content.Context
import se.cylaria.viska.voice.settings.KeystoreAesGcm
import se.cylaria.viska.voice.settings.SealedBox
import se.cylaria.viska.voice.settings.ViskaPrefs
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Rolling list of the most recent dictations, held in memory as a
 * [StateFlow] and persisted as a sealed JSON blob through a [BlobStore].
 *
 * [record] updates [segments] synchronously *before* the seal+write is
 * handed to the injected [runPersist]. By default the write runs directly
 * on the calling thread; instances built by [create] hand it to a shared
 * single-thread executor instead.
 */
class RecentSegments(
    private val store: BlobStore,
    private val box: SealedBox,
    private val enabled: () -> Boolean = { true },
    private val limit: () -> Int = { DEFAULT_LIMIT },
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val runPersist: (Runnable) -> Unit = { it.run() },
) {

    companion object {
        const val DEFAULT_LIMIT = 5
        const val MIN_LIMIT = 1
        const val MAX_LIMIT = 50

        /** Source tag for dictations made on the phone. */
        const val SOURCE_PHONE = "phone"

        /**
         * A single thread keeps writes in order; as a daemon it does not keep the process alive.
         */
        private val writer by lazy {
            Executors.newSingleThreadExecutor { run ->
                Thread(run, "viska-recent").apply { isDaemon = true }
            }
        }

        /**
         * Serializes the segments as a JSON array,
         * `[{"t":"…","s":"…","m":<epoch-ms>}, …]`, encoded as UTF-8.
         */
        internal fun encode(segments: List<RecentSegment>): ByteArray {
            val array = buildJsonArray {
                segments.forEach { segment ->
                    add(
                        buildJsonObject {
                            put("t", segment.text)
                            put("s", segment.source)
                            put("m", segment.timeMillis)
                        },
                    )
                }
            }
            return array.toString().toByteArray(Charsets.UTF_8)
        }

        /**
         * Entries that are not objects or lack a non-blank text are
         * skipped; a missing source or time falls back to `""` / `0`.
         * Throws if the blob is not valid JSON or its root is not an array.
         */
        internal fun decode(bytes: ByteArray): List<RecentSegment> {
            // The cast throws if the root is not an array; ensureLoaded treats that as an empty
            // history.
            val root = Json.parseToJsonElement(bytes.toString(Charsets.UTF_8)) as JsonArray
            return root.mapNotNull { element ->
                val obj = element as? JsonObject ?: return@mapNotNull null
                val text = (obj["t"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
                if (text.isBlank()) return@mapNotNull null
                RecentSegment(
                    text = text,
                    source = (obj["s"] as? JsonPrimitive)?.contentOrNull ?: "",
                    timeMillis = (obj["m"] as? JsonPrimitive)?.longOrNull ?: 0L,
                )
            }
        }

        fun create(context: Context, prefs: ViskaPrefs): RecentSegments {
            val app = context.applicationContext
            return RecentSegments(
                store = FileBlobStore(File(app.noBackupFilesDir, "recent_segments.bin")),
                box = KeystoreAesGcm("viska_recent_segments"),
                enabled = { prefs.recentSegmentsEnabled },
                limit = { prefs.recentSegmentsLimit },
                runPersist = { writer.execute(it) },
            ).also { recent ->
                // Re-apply settings whenever the recent-segments preferences change.
                recent.listener = prefs.observeRecentSegmentsSettings {
                    recent.applySettings()
                }
            }
        }
    }

    private val lock = Any()
    private val _segments = MutableStateFlow<List<RecentSegment>>(emptyList())
    private var loaded = false

    // Strong reference to the settings observer registered in [create].
    private var listener: Any? = null

    val segments: StateFlow<List<RecentSegment>>
        get() {
            ensureLoaded()
            return _segments
        }

    fun items(): List<RecentSegment> = segments.value

    /**
     * No-op (returns without touching [segments] or the store) when the
     * trimmed text is empty or recording is disabled.
     */
    fun record(text: String, source: String) {
        synchronized(lock) {
            val cleaned = text.trim()
            if (cleaned.isEmpty() || !enabled()) return
            ensureLoaded()
            // The newest dictation goes first, so take() drops the oldest; with a limit of 5 and 5
            // stored, the sixth call keeps the new entry plus the 4 newest old ones.
            val updated = (listOf(RecentSegment(cleaned, source, clock())) + _segments.value)
                .take(effectiveLimit())
            update(updated)
        }
    }

    fun remove(index: Int) {
        synchronized(lock) {
            ensureLoaded()
            val current = _segments.value
            // An index outside the list is ignored.
            if (index !in current.indices) return
            update(current.filterIndexed { i, _ -> i != index })
        }
    }

    fun clear() {
        synchronized(lock) {
            // Marking as loaded stops a later read from reloading the old blob before the queued
            // store.clear() has run.
            loaded = true
            _segments.value = emptyList()
            runPersist(Runnable { store.clear() })
        }
    }

    /**
     * Reacts to a settings change without waiting for the next [record]
     * call: turning recording off clears history immediately; shrinking
     * the limit trims an already-loaded set right away.
     */
    fun applySettings() {
        synchronized(lock) {
            ensureLoaded()
            if (!enabled()) {
                // When disabled, ensureLoaded never reads the store, so an empty list can still
                // hide a blob on disk; the read detects it.
                if (_segments.value.isNotEmpty() || store.read() != null) clear()
                return
            }
            val trimmed = _segments.value.take(effectiveLimit())
            if (trimmed.size != _segments.value.size) update(trimmed)
        }
    }

    // A stored limit outside the range is clamped, so 0 becomes 1 and 80 becomes 50.
    private fun effectiveLimit(): Int = limit().coerceIn(MIN_LIMIT, MAX_LIMIT)

    private fun update(updated: List<RecentSegment>) {
        _segments.value = updated
        // Encoding here, under the lock, fixes the bytes for this exact list; with a single writer
        // thread the writes land in call order and the last one wins.
        val plaintext = encode(updated)
        runPersist(
            Runnable {
                try {
                    store.write(box.seal(plaintext))
                } catch (_: Exception) {
                    // A failed write keeps only the in-memory state rather
                    // than failing the dictation that triggered it.
                }
            },
        )
    }

    private fun ensureLoaded() {
        synchronized(lock) {
            if (loaded) return
            loaded = true
            _segments.value = if (!enabled()) {
                emptyList()
            } else {
                try {
                    val stored = store.read()
                    if (stored == null) {
                        emptyList()
                    } else {
                        // Trimmed on load because the limit may have shrunk since the blob was
                        // written.
                        decode(box.open(stored)).take(effectiveLimit())
                    }
                } catch (_: Exception) {
                    emptyList()
                }
            }
        }
    }
}
