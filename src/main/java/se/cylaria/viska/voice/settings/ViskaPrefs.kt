package se.cylaria.viska.voice.settings

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import se.cylaria.viska.voice.lang.LanguageMemory
import se.cylaria.viska.voice.lang.LanguageResolver
import se.cylaria.viska.voice.lang.StringStore
import se.cylaria.viska.voice.net.ProofreadMode
import se.cylaria.viska.voice.net.Protocol
import se.cylaria.viska.voice.net.ServerConfig
import se.cylaria.viska.voice.session.DictationLimits
import se.cylaria.viska.voice.session.SessionConfig

/**
 * SharedPreferences-backed settings store. The Ollama key lives in a separate
 * [SecretStore] instead. The servers[] list holds the dictation destinations,
 * one of which is active.
 */
class ViskaPrefs(
    private val sp: SharedPreferences,
    private val secrets: SecretStore? = null,
) {
    /**
     * Writes use apply(), so they are asynchronous but visible to the next get on this instance at
     * once.
     */
    private val languageMemory = LanguageMemory(object : StringStore {
        override fun get(key: String): String? = sp.getString(key, null)
        override fun put(key: String, value: String) { sp.edit().putString(key, value).apply() }
        override fun remove(key: String) { sp.edit().remove(key).apply() }
    })

    /**
     * The secret store is given the same preference file as the settings.
     */
    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences("viska_voice", Context.MODE_PRIVATE),
        KeystoreSecretStore(context.applicationContext.getSharedPreferences("viska_voice", Context.MODE_PRIVATE)),
    )

    /**
     * Migration runs in every constructor before any property is read, so the accessors below
     * always see the schema-2 layout.
     */
    init {
        migrateServers()
    }

    /**
     * Upgrade servers to schema 2: entries without their own token take the
     * legacy global `token`, and each URL is normalized via [Protocol.displayUrl].
     */
    private fun migrateServers() {
        // A fresh install also reads schema 0. It then migrates an absent list into "[]" with
        // active -1 and marks schema 2, so this runs at most once per install.
        if (sp.getInt(K_SCHEMA, 0) >= 2) return
        val raw = sp.getString(K_SERVERS, null)
        val legacyToken = sp.getString(K_TOKEN, "") ?: ""
        // Preserve which destination was active: the first entry marked "enabled".
        val legacyActive = runCatching {
            (Json.parseToJsonElement(raw ?: "[]") as JsonArray).indexOfFirst {
                (it as? JsonObject)?.get("enabled")?.let { e -> e is JsonPrimitive && e.booleanOrNull == true } == true
            }
        }.getOrDefault(-1)
        // The decoded entries keep only label, url, token and pin, so the "enabled" flag is gone
        // after this. That is why the active entry is found from the raw JSON above first.
        val migrated = decodeServers(raw).map { s ->
            s.copy(
                url = Protocol.displayUrl(s.url) ?: s.url,
                token = s.token.ifEmpty { legacyToken },
            )
        }
        // commit() is synchronous, so the schema mark and the rewritten list are on disk before
        // the constructor returns. If no entry was marked enabled (-1), the first entry becomes
        // active. An unparsable list is written back as an empty array.
        sp.edit()
            .putString(K_SERVERS, encodeServers(migrated))
            .putInt(K_ACTIVE, if (migrated.isNotEmpty()) legacyActive.coerceAtLeast(0) else -1)
            .remove(K_TOKEN)
            .putInt(K_SCHEMA, 2)
            .commit()
    }

    // --- multi-server registry: single active destination ---
    var servers: List<ServerConfig>
        get() = decodeServers(sp.getString(K_SERVERS, null))
        set(v) { saveServers(v) }

    /** Which list entry every session talks to. Exactly one destination per session. */
    var activeServerIndex: Int
        get() = clamp(sp.getInt(K_ACTIVE, 0), servers.size)
        set(v) = setActive(v)

    /** The destination for the session about to start (null when the list is empty). */
    val activeServer: ServerConfig?
        get() = servers.getOrNull(activeServerIndex)

    fun saveServers(list: List<ServerConfig>) {
        // This keeps the stored active index valid for the new list. For example, stored 3 with 2
        // entries gives 1, an empty list gives -1, and a stored -1 with a non-empty list gives 0.
        val idx = clamp(sp.getInt(K_ACTIVE, 0), list.size)
        sp.edit().putString(K_SERVERS, encodeServers(list)).putInt(K_ACTIVE, idx).apply()
    }

    /**
     * The index is clamped against the current list. For example, 7 with 3 servers stores 2.
     */
    fun setActive(index: Int) {
        sp.edit().putInt(K_ACTIVE, clamp(index, servers.size)).apply()
    }

    /** Replace one list entry in place without touching the active index. */
    fun updateServer(index: Int, server: ServerConfig) {
        // An index outside the current list is ignored without writing.
        val l = servers.toMutableList()
        if (index !in l.indices) return
        l[index] = server
        saveServers(l)
    }

    /**
     * The active index is not changed, so the new entry does not become the destination. The
     * return value is its position.
     */
    fun addServer(server: ServerConfig): Int {
        val l = servers + server
        saveServers(l)
        return l.lastIndex
    }

    /**
     * Out-of-range indexes are ignored. The active index is shifted rather than clamped. For
     * example, with the active entry at 2, removing 0 gives 1, and removing the active entry falls
     * back to 0.
     */
    fun removeServer(index: Int) {
        val l = servers.toMutableList()
        if (index !in l.indices) return
        val cur = activeServerIndex
        l.removeAt(index)
        val newCur = when {
            l.isEmpty() -> -1
            index == cur -> 0
            index < cur -> cur - 1
            else -> cur
        }
        // This writes K_ACTIVE directly instead of calling saveServers, which would re-clamp the
        // old index and leave it pointing at the wrong entry.
        sp.edit().putString(K_SERVERS, encodeServers(l)).putInt(K_ACTIVE, newCur).apply()
    }

    /**
     * The language setting, the follow-last value and the picker memory
     * live in the shared [LanguageMemory].
     */
    var language: String
        get() = languageMemory.setting
        set(v) { languageMemory.setting = v }

    /** The last used language, which "Follow last used" resolves to. */
    val lastLanguage: String?
        get() = languageMemory.lastUsed

    /** Feeds the follow-last-used picker entry. */
    fun rememberLanguage(lang: String) = languageMemory.remember(lang)

    /** The language a session starts with, resolved against [followLanguages]. */
    fun defaultLanguage(): String = languageMemory.default(LanguageResolver.parseSupported(followLanguages))

    /** Follow the physical-keyboard layout as a language hint. */
    var followKeyboard: Boolean
        get() = sp.getBoolean(K_FOLLOW, true)
        set(v) { sp.edit().putBoolean(K_FOLLOW, v).apply() }

    /** Comma-separated list of supported languages; default "sv,en". */
    var followLanguages: String
        get() = sp.getString(K_FOLLOW_LANGS, "sv,en") ?: "sv,en"
        set(v) { sp.edit().putString(K_FOLLOW_LANGS, v).apply() }

    /** Proofread mode; default INTUITIVE (stored in the global `proofread` pref). */
    var proofread: ProofreadMode
        get() = ProofreadMode.fromWire(sp.getString(K_PROOF, ProofreadMode.INTUITIVE.wire))
        set(v) { sp.edit().putString(K_PROOF, v.wire).apply() }

    /** Optional custom proofread prompt, capped at 4000 characters. */
    var proofreadPrompt: String
        get() = sp.getString(K_PROMPT, "") ?: ""
        set(v) { sp.edit().putString(K_PROMPT, v.take(Protocol.MAX_PROMPT_CHARS)).apply() }

    var progressive: Boolean
        get() = sp.getBoolean(K_PROGRESSIVE, true)
        set(v) { sp.edit().putBoolean(K_PROGRESSIVE, v).apply() }

    /** First-run onboarding gate; set true once onboarding is completed or skipped. */
    var onboardingDone: Boolean
        get() = sp.getBoolean("onboarding_done", false)
        set(value) { sp.edit().putBoolean("onboarding_done", value).apply() }

    /**
     * Where this app transcribes: "device" (on-device Whisper) or "server"
     * (a self-hosted server). Unset resolves to "server" when an active
     * destination exists, else "device".
     */
    var engineMode: String
        get() = sp.getString("engine_mode", null)?.takeIf { it == "server" || it == "device" }
            ?: if (activeServer != null) "server" else "device"
        set(value) {
            // Any other value throws IllegalArgumentException. The getter also ignores unknown
            // stored strings and falls back to the derived default.
            require(value == "server" || value == "device")
            sp.edit().putString("engine_mode", value).apply()
        }

    /**
     * Remembered on-device Whisper pick: one slot for Swedish ("sv") and one
     * for every other language, each with its own default model.
     */
    fun localModelFor(lang: String): String = sp.getString(
        "local_model_" + if (lang == "sv") "sv" else "other",
        null,
    ) ?: if (lang == "sv") "kb-whisper-small-ggml-q5" else "whisper-small-ggml-q5"

    /**
     * Every language except "sv" shares the "other" slot.
     */
    fun setLocalModelFor(lang: String, id: String) {
        sp.edit().putString("local_model_" + if (lang == "sv") "sv" else "other", id).apply()
    }

    /** On-device streaming partials. */
    var localProgressive: Boolean
        get() = sp.getBoolean("local_progressive", true)
        set(v) { sp.edit().putBoolean("local_progressive", v).apply() }

    /** Automatic device->server fallback. Default off. */
    var deviceFallbackAuto: Boolean
        get() = sp.getBoolean("device_fallback_auto", false)
        set(v) { sp.edit().putBoolean("device_fallback_auto", v).apply() }

    /** Cloud proofread (Ollama Cloud). Default on. */
    var cloudProofread: Boolean
        get() = sp.getBoolean("cloud_proofread", true)
        set(v) { sp.edit().putBoolean("cloud_proofread", v).apply() }

    /** The Ollama Cloud model to ask. */
    var cloudProofreadModel: String
        get() = sp.getString("cloud_proofread_model", "deepseek-v4.1-flash:1017") ?: "deepseek-v4.1-flash:1017"
        set(v) { sp.edit().putString("cloud_proofread_model", v).apply() }

    /** The Ollama API key lives in the [SecretStore], not in these preferences. */
    val hasOllamaKey: Boolean get() = !secrets?.get().isNullOrBlank()
    /**
     * This throws IllegalArgumentException when the instance was built without a SecretStore.
     * clearOllamaKey is a no-op in that case.
     */
    fun setOllamaKey(value: String) { requireNotNull(secrets).set(value) }
    fun clearOllamaKey() { secrets?.clear() }

    var showPartials: Boolean
        get() = sp.getBoolean(K_PARTIALS, false)
        set(v) { sp.edit().putBoolean(K_PARTIALS, v).apply() }

    /** A stored value of another type (ClassCastException) falls back to the default.
     *  Snapped onto the shared [DictationLimits] ladder on read. */
    var silenceSeconds: Int
        get() = DictationLimits.snapSilence(
            try {
                // The value is stored as a Float even though the property is an Int.
                sp.getFloat(K_SILENCE, DictationLimits.DEFAULT_SILENCE_SECONDS.toFloat())
            } catch (_: ClassCastException) {
                DictationLimits.DEFAULT_SILENCE_SECONDS.toFloat()
            }
        )
        set(v) { sp.edit().putFloat(K_SILENCE, v.toFloat()).apply() }

    /** Snapped onto the shared [DictationLimits] ladder on read. */
    var maxMinutes: Int
        get() = DictationLimits.snapMaxMinutes(sp.getInt(K_MAX_MIN, DictationLimits.DEFAULT_MAX_MINUTES))
        set(v) { sp.edit().putInt(K_MAX_MIN, v).apply() }

    var showTimings: Boolean
        get() = sp.getBoolean(K_TIMINGS, false)
        set(v) { sp.edit().putBoolean(K_TIMINGS, v).apply() }

    /**
     * Writing null removes the key, so the getter returns null again.
     */
    var diagnosticsJson: String?
        get() = sp.getString(K_DIAG, null)
        set(v) { sp.edit().putString(K_DIAG, v).apply() }

    // --- failover -------------------------------------------------------------

    /** Retry the other configured servers when the chosen destination fails. Default on. */
    var serverFallback: Boolean
        get() = sp.getBoolean(K_FALLBACK, true)
        set(v) { sp.edit().putBoolean(K_FALLBACK, v).apply() }

    // --- recent transcripts -------------------------------------------------

    /** Keep a short history of recent transcripts for the keyboard panel and the settings screen. */
    var recentSegmentsEnabled: Boolean
        get() = sp.getBoolean(K_RECENT_ON, true)
        set(v) { sp.edit().putBoolean(K_RECENT_ON, v).apply() }

    /** Visible history length, clamped to [MIN_RECENT_LIMIT, MAX_RECENT_LIMIT]. */
    var recentSegmentsLimit: Int
        get() = sp.getInt(K_RECENT_LIMIT, DEFAULT_RECENT_LIMIT).coerceIn(MIN_RECENT_LIMIT, MAX_RECENT_LIMIT)
        set(v) { sp.edit().putInt(K_RECENT_LIMIT, v.coerceIn(MIN_RECENT_LIMIT, MAX_RECENT_LIMIT)).apply() }

    // --- live-session wiring ---------------------------------------------------

    /** Servers other than the active one that have a URL and a token, in order - the failover chain (reachability isn't checked). */
    private fun fallbackServerList(): List<ServerConfig> {
        if (!serverFallback) return emptyList()
        // When the list is empty the index is -1. The filter then excludes nothing, but there is
        // nothing to return.
        val active = activeServerIndex
        return servers.filterIndexed { i, s -> i != active && s.url.isNotBlank() && s.token.isNotBlank() }
    }

    /**
     * The cloud key is passed only while cloud proofread is on. maxMinutes is converted to
     * seconds, so the default of 10 gives 600.0. The local model slot follows the resolved session
     * language, so "sv" picks the Swedish slot.
     */
    fun sessionConfig(): SessionConfig = SessionConfig(
        server = activeServer,
        lang = defaultLanguage(),
        proofread = proofread,
        proofreadPrompt = proofreadPrompt.trim().takeIf { it.isNotEmpty() },
        silenceSeconds = silenceSeconds.toDouble(),
        maxAudioSeconds = maxMinutes * 60.0,
        progressive = progressive,
        showPartials = showPartials,
        engineMode = engineMode,
        localModelId = localModelFor(defaultLanguage()),
        localProgressive = localProgressive,
        deviceFallbackAuto = deviceFallbackAuto,
        cloudProofread = cloudProofread,
        cloudProofreadModel = cloudProofreadModel,
        ollamaKey = if (cloudProofread) secrets?.get() else null,
        fallbackServers = fallbackServerList(),
    )

    /** Calls [onChange] when a recent-history preference changes; returns the registered listener. */
    fun observeRecentSegmentsSettings(onChange: () -> Unit): Any {
        // SharedPreferences holds listeners only weakly. The caller must keep the returned object
        // to keep receiving changes and to unregister later.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == K_RECENT_LIMIT || key == K_RECENT_ON) onChange()
        }
        sp.registerOnSharedPreferenceChangeListener(listener)
        return listener
    }

    companion object {
        private const val K_SERVERS = "servers"
        private const val K_ACTIVE = "active_server"
        private const val K_SCHEMA = "servers_schema"
        /**
         * Only the migration reads this key, and the migration then removes it.
         */
        private const val K_TOKEN = "token"
        private const val K_FOLLOW = "follow_keyboard"
        private const val K_FOLLOW_LANGS = "follow_languages"
        private const val K_PROOF = "proofread"
        private const val K_PROMPT = "proofread_prompt"
        private const val K_PROGRESSIVE = "progressive"
        private const val K_PARTIALS = "show_partials"
        private const val K_SILENCE = "silence_seconds"
        private const val K_MAX_MIN = "max_minutes"
        private const val K_TIMINGS = "show_timings"
        private const val K_DIAG = "diagnostics"
        private const val K_FALLBACK = "server_fallback"

        private const val K_RECENT_ON = "recent_segments_enabled"
        private const val K_RECENT_LIMIT = "recent_segments_limit"

        const val DEFAULT_RECENT_LIMIT = 5
        const val MIN_RECENT_LIMIT = 1
        const val MAX_RECENT_LIMIT = 50

        /** Shipped default list: empty (a fresh install carries no bundled destination). */
        val DEFAULT_SERVERS: List<ServerConfig> = emptyList()

        /**
         * -1 for an empty list makes activeServer resolve to null through getOrNull.
         */
        private fun clamp(index: Int, size: Int): Int =
            if (size == 0) -1 else index.coerceIn(0, size - 1)

        /**
         * The four fields written here must match the ones decodeServers reads.
         */
        fun encodeServers(list: List<ServerConfig>): String = buildJsonArray {
            for (s in list) add(buildJsonObject {
                put("label", s.label); put("url", s.url); put("token", s.token); put("pin", s.pin)
            })
        }.toString()

        /**
         * A null string (nothing stored) gives the default list. Any parse failure, or any element
         * that is not an object, discards the whole list. Missing or null fields become "".
         */
        fun decodeServers(s: String?): List<ServerConfig> {
            if (s == null) return DEFAULT_SERVERS
            return runCatching {
                (Json.parseToJsonElement(s) as JsonArray).map { e ->
                    val o = e as JsonObject
                    ServerConfig(
                        (o["label"] as? JsonPrimitive)?.contentOrNull ?: "",
                        (o["url"] as? JsonPrimitive)?.contentOrNull ?: "",
                        (o["token"] as? JsonPrimitive)?.contentOrNull ?: "",
                        (o["pin"] as? JsonPrimitive)?.contentOrNull ?: "",
                    )
                }
            }.getOrDefault(DEFAULT_SERVERS)
        }
    }
}
