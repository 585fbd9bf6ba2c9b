package se.cylaria.viska.voice.net

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The dictation wire contract: builds the client's `"type"`-discriminated JSON frames
 * and decodes the server's. Everything here is a pure function with no Android or
 * network dependency.
 */
object Protocol {
  /** Default sample rate sent in the `start` frame. */
  const val SAMPLE_RATE = 16000

  /** Path of the dictate WebSocket endpoint. */
  const val PATH = "/v1/dictate"

  /** Maximum length of the prompt sent in the `start` frame. */
  const val MAX_PROMPT_CHARS = 4000

  private val json = Json { ignoreUnknownKeys = true }

  // ---- outbound (client -> server) ----

  /**
   * The first frame of a dictation. `model` is sent only when non-null; `prompt`, when
   * non-blank, is sent trimmed and capped at [MAX_PROMPT_CHARS].
   */
  fun encodeStart(
    lang: String,
    proofread: ProofreadMode,
    sampleRate: Int = SAMPLE_RATE,
    model: String? = null,
    prompt: String? = null,
    progressive: Boolean = false,
    codec: String? = null,
  ): String =
    buildJsonObject {
      put("type", "start")
      put("lang", lang)
      put("proofread", proofread.wire)
      put("sample_rate", sampleRate)
      if (model != null) put("model", model)
      // The cap counts UTF-16 chars after trimming, so surrounding whitespace never uses up the
      // 4000.
      if (!prompt.isNullOrBlank()) put("prompt", prompt.trim().take(MAX_PROMPT_CHARS))
      // `progressive` is only sent when opted in; `codec` only when it is "opus".
      if (progressive) put("progressive", true)
      if (codec == "opus") put("codec", codec)
    }.toString()

  /** Ends the dictation; `proofread`/`lang` are sent only when given. */
  fun encodeEnd(proofread: ProofreadMode? = null, lang: String? = null): String {
    if (proofread == null && lang == null) return """{"type":"end"}"""
    return buildJsonObject {
      put("type", "end")
      if (proofread != null) put("proofread", proofread.wire)
      if (lang != null) put("lang", lang)
    }.toString()
  }

  /** Cancels the in-flight dictation. */
  fun encodeCancel(): String = """{"type":"cancel"}"""

  // ---- inbound (server -> client) ----

  /** Decodes one server text frame into a [ServerMessage]; malformed or unknown frames become [ServerMessage.Unknown]. */
  fun decode(text: String): ServerMessage {
    // A syntax error or a non-object top level, such as an array, yields Unknown carrying the
    // original text.
    val o =
      runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
        ?: return ServerMessage.Unknown(text)
    return when (o.str("type")) {
      "ready" ->
        ServerMessage.Ready(
          maxAudioSeconds = o.double("max_audio_seconds"),
          progressive = (o["progressive"] as? JsonPrimitive)?.booleanOrNull ?: false,
        )
      "partial" -> {
        // longOrNull also accepts a quoted integer; a missing or fractional seq, or missing text,
        // turns the frame into Unknown.
        val seq = (o["seq"] as? JsonPrimitive)?.longOrNull
        val t = o.str("text")
        if (seq == null || t == null) ServerMessage.Unknown(text)
        else ServerMessage.Partial(seq = seq, text = t)
      }
      "result" -> {
        // Each of raw and text falls back to the other, so a result with neither gives two empty
        // strings.
        val raw = o.str("raw") ?: o.str("text") ?: ""
        val timings =
          (o["timings"] as? JsonObject)?.let {
            // Each timing is null on its own when absent or non-numeric.
            Timings(asrMs = it.long("asr_ms"), proofMs = it.long("proof_ms"), totalMs = it.long("total_ms"))
          }
        ServerMessage.Result(
          DictationResult(
            raw = raw,
            text = o.str("text") ?: raw,
            proofreadApplied = (o["proofread_applied"] as? JsonPrimitive)?.booleanOrNull ?: false,
            warning = o.str("warning"),
            audioMs = o.long("audio_ms"),
            timings = timings,
          ),
        )
      }
      "error" -> ServerMessage.Error(o.str("code") ?: "internal", o.str("message") ?: "", o.double("max_audio_seconds"))
      else -> ServerMessage.Unknown(text)
    }
  }

  // ---- server config -> URLs ----

  /** The dictate WS endpoint for a base: http(s)->ws(s), path defaulted, scheme added if missing. */
  fun dictateUrl(base: String): String? {
    val b = normalizeBase(base) ?: return null
    val ws =
      when {
        b.startsWith("https://") -> "wss://" + b.removePrefix("https://")
        b.startsWith("http://") -> "ws://" + b.removePrefix("http://")
        else -> b
      }
    return if (ws.endsWith(PATH)) ws else ws + PATH
  }

  /** The `/health` URL for a base (keeps http/https), scheme added if missing. */
  fun healthUrl(base: String): String? {
    val b = normalizeBase(base) ?: return null
    val http =
      when {
        b.startsWith("wss://") -> "https://" + b.removePrefix("wss://")
        b.startsWith("ws://") -> "http://" + b.removePrefix("ws://")
        else -> b
      }
    return http.removeSuffix(PATH) + "/health"
  }

  /** The `/v1/models` URL for a base, derived from [healthUrl] so it keeps any path prefix. */
  fun modelsUrl(base: String): String? {
    val h = healthUrl(base) ?: return null
    return h.removeSuffix("/health") + "/v1/models"
  }

  /**
   * The normalized URL for display. Accepts https/wss (and scheme-less hosts, as https),
   * rejects cleartext http/ws, strips the `/v1/dictate` and `/health` suffixes, keeps any
   * path prefix, and returns null for malformed hosts.
   */
  fun displayUrl(raw: String): String? = canonical(raw, allowCleartext = false)

  /**
   * Shared host normalization: trim + strip trailing `/`, lowercase and canonicalize the
   * scheme (`ws`→`http`, `wss`/`https`/none → `https`), reject malformed hosts, then strip
   * the `/v1/dictate` and `/health` suffixes. [allowCleartext] gates accepting
   * `http://`/`ws://`.
   */
  private fun canonical(raw: String, allowCleartext: Boolean): String? {
    val trimmed = raw.trim()
    // A scheme-only / host-less input ("https://") is malformed.
    if ("://" in trimmed && trimmed.substringAfter("://").substringBefore('/').isEmpty()) return null
    val stripped = trimmed.trimEnd('/')
    if (stripped.isEmpty()) return null
    // With no "://", substringBefore returns the "" default, so a bare host takes the https branch
    // below.
    val schemeIn = stripped.substringBefore("://", "").lowercase()
    val afterScheme = if (schemeIn.isNotEmpty()) stripped.substringAfter("://") else stripped
    val scheme =
      when (schemeIn) {
        "", "https", "wss" -> "https://"
        "http", "ws" -> if (allowCleartext) "http://" else return null
        else -> return null
      }
    // Host must be non-empty, free of whitespace/query/fragment, with only an optional
    // numeric `:port` suffix (bracketed IPv6 literals are not port-checked). This rejects
    // userinfo (`host:token@other`) and path-as-authority (`host:path`).
    val authority = afterScheme.substringBefore('/')
    if (authority.isBlank()) return null
    if (authority.any { it.isWhitespace() || it == '?' || it == '#' }) return null
    // The port is checked only for 1 to 5 digits, not its range, so "h:99999" passes and "h:" is
    // rejected.
    if (":" in authority && !authority.startsWith("[")) {
      val port = authority.substringAfterLast(':')
      if (port.isEmpty() || port.length > 5 || port.any { !it.isDigit() }) return null
    }
    return (scheme + afterScheme).removeSuffix(PATH).removeSuffix("/health")
  }

  /**
   * Normalizes a user-entered base to `scheme://host[:port][path]`, keeping any path
   * prefix. A scheme-less host defaults to https; cleartext http/ws is accepted.
   */
  private fun normalizeBase(base: String): String? = canonical(base, allowCleartext = true)

  // ---- tiny JsonObject helpers ----

  private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.contentOrNull

  private fun JsonObject.double(k: String): Double? {
    val p = this[k] as? JsonPrimitive ?: return null
    // Zero, negative, NaN and infinite values all read as absent, so a max_audio_seconds of 0
    // means no limit was sent.
    val v = p.doubleOrNull ?: return null
    return if (v.isFinite() && v > 0) v else null
  }

  private fun JsonObject.long(k: String): Long? {
    val p = this[k] as? JsonPrimitive ?: return null
    // A fractional or quoted number is truncated, e.g. 1500.9 or "1500.9" gives 1500.
    p.longOrNull?.let { return it }
    return p.contentOrNull?.toDoubleOrNull()?.toLong()
  }

  private fun JsonElement.asInt(): Int? = (this as? JsonPrimitive)?.intOrNull
}
