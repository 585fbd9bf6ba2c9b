// Stands in for the self-hosted dictation server: GET /health, GET /v1/models and the
// WebSocket /v1/dictate as net/Protocol.kt speaks it, on 127.0.0.1 only. Its transcript is
// computed from the audio it received (length, language, silence), never a fixed text.
package se.cylaria.viska.voice.stubs

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.Protocol
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString

/**
 * The dictation server. [token] is the bearer secret it accepts; with [tls] it serves https/wss
 * with the stand-in certificate (pin: [pin]).
 */
class DictationServerStandIn(val token: String = "standin-token", private val tls: Boolean = false) : Closeable {

    /** Where a session goes quiet: from `ready` on, before the result, or by no longer reading audio. */
    enum class Stall { READY, RESULT, UPLOAD }

    private class Failure(val code: String, val message: String, val maxAudioSeconds: Double?, val atStart: Boolean)

    /** Languages with a model; a start in another gets `model_not_installed`. null: every language. */
    @Volatile var installedLanguages: Set<String>? = null
    /** The cap announced in `ready`; longer audio gets `too_long`. null: no cap. */
    @Volatile var maxAudioSeconds: Double? = null
    /** Features /health lists (for example "progressive", "opus"). */
    @Volatile var features: Set<String> = setOf("progressive")
    /** What /health reports as `ready`. */
    @Volatile var ready: Boolean = true
    /** false: /v1/models answers 404, as an older server would. */
    @Volatile var modelsAvailable: Boolean = true

    /** Dictation sockets opened so far. */
    @Volatile var sessions = 0; private set
    /** `cancel` frames received. */
    @Volatile var cancels = 0; private set
    /** Bearer token of the last request, or null without one. */
    @Volatile var lastToken: String? = null; private set
    /** The last `start` and `end` frames as received. */
    @Volatile var lastStart: String? = null; private set
    @Volatile var lastEnd: String? = null; private set
    /** Language of the last transcript (the end frame's override, else the start's). */
    @Volatile var lastLanguage: String? = null; private set
    /** Audio bytes of the last session, and its length as computed. */
    @Volatile var lastBytes = 0L; private set
    @Volatile var lastAudioMs = 0L; private set

    private val nextFailure = AtomicReference<Failure?>()
    private val nextStall = AtomicReference<Stall?>()
    private val nextDrop = AtomicReference<Long?>()
    private val released = CountDownLatch(1)
    private val server = MockWebServer()

    /** The next session answers `error` [code]: right after `start` when [atStart], else instead of the result. */
    fun failNext(code: String, message: String = "stand-in $code", maxAudioSeconds: Double? = null, atStart: Boolean = false) =
        nextFailure.set(Failure(code, message, maxAudioSeconds, atStart))

    /** The next session stalls at [at] (UPLOAD blocks reading until [close]). */
    fun stallNext(at: Stall) = nextStall.set(at)

    /** The next session's socket is cut once [afterBytes] of audio arrived (0: right after `start`). */
    fun dropNext(afterBytes: Long = 0) = nextDrop.set(afterBytes)

    /** Base URL to enter as a server, `http://127.0.0.1:port` (https with [tls]). */
    val url: String get() = "${if (tls) "https" else "http"}://127.0.0.1:${server.port}"

    /** The certificate pin of the TLS stand-in. */
    val pin: String get() = StandInTls.pin

    fun start(): DictationServerStandIn {
        server.protocols = listOf(Protocol.HTTP_1_1)
        if (tls) server.useHttps(StandInTls.socketFactory, false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    override fun close() {
        released.countDown()
        server.shutdown()
    }

    private fun json(code: Int, body: JsonObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun handle(request: RecordedRequest): MockResponse {
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")
        return when (request.path?.substringBefore('?')) {
            "/health" -> json(200, buildJsonObject {
                put("status", "ok"); put("ready", ready); put("model", "standin-whisper")
                put("device", "cpu"); put("proofread", true)
                putJsonArray("features") { features.sorted().forEach { add(it) } }
            })
            "/v1/models" -> when {
                !modelsAvailable -> MockResponse().setResponseCode(404)
                bearer != token -> json(401, buildJsonObject { put("error", "unauthorized") })
                else -> json(200, buildJsonObject {
                    putJsonObject("effective") { put("asr", "standin-whisper"); put("proofread", "standin-proofreader") }
                    putJsonArray("loaded") {
                        add("standin-whisper"); installedLanguages?.sorted()?.forEach { add("standin-whisper-$it") }
                    }
                })
            }
            "/v1/dictate" -> {
                sessions++; lastToken = bearer
                MockResponse().withWebSocketUpgrade(
                    Session(bearer == token, nextFailure.getAndSet(null), nextStall.getAndSet(null), nextDrop.getAndSet(null)),
                )
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** One dictation socket. */
    private inner class Session(
        private val authorized: Boolean,
        private val failure: Failure?,
        private val stall: Stall?,
        private val dropAfter: Long?,
    ) : WebSocketListener() {
        private val audio = ByteArrayOutputStream()
        private var start = JsonObject(emptyMap())
        private var startedAt = 0L
        private var partials = 0L

        private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
        private val sampleRate get() = (start["sample_rate"] as? JsonPrimitive)?.intOrNull ?: 16000
        private val opus get() = start.str("codec") == "opus"

        private fun error(ws: WebSocket, code: String, message: String, max: Double? = null) {
            ws.send(buildJsonObject {
                put("type", "error"); put("code", code); put("message", message)
                if (max != null) put("max_audio_seconds", max)
            }.toString())
            ws.close(1000, code)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = Json.parseToJsonElement(text) as JsonObject
            when (msg.str("type")) {
                "start" -> onStart(webSocket, msg, text)
                "end" -> onEnd(webSocket, msg, text)
                "cancel" -> { cancels++; webSocket.close(1000, "cancelled") }
            }
        }

        private fun onStart(ws: WebSocket, msg: JsonObject, text: String) {
            start = msg; lastStart = text; startedAt = System.nanoTime(); lastBytes = 0; lastLanguage = msg.str("lang")
            val lang = msg.str("lang") ?: ""
            when {
                !authorized -> error(ws, "unauthorized", "invalid bearer token")
                dropAfter == 0L -> drop()
                failure?.atStart == true -> error(ws, failure.code, failure.message, failure.maxAudioSeconds)
                installedLanguages?.contains(lang) == false -> error(ws, "model_not_installed", "no model for $lang")
                stall == Stall.READY -> {}
                else -> ws.send(buildJsonObject {
                    put("type", "ready")
                    maxAudioSeconds?.let { put("max_audio_seconds", it) }
                    put("progressive", progressive)
                }.toString())
            }
        }

        private val progressive
            get() = (start["progressive"] as? JsonPrimitive)?.booleanOrNull == true && "progressive" in features

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (stall == Stall.UPLOAD) released.await(60, TimeUnit.SECONDS)
            audio.write(bytes.toByteArray())
            lastBytes = audio.size().toLong()
            if (dropAfter != null && audio.size() >= dropAfter) drop()
            // A partial for every further whole second of PCM heard.
            if (progressive && !opus && stall != Stall.READY && audioMs() / 1000 > partials) {
                partials = audioMs() / 1000
                webSocket.send(buildJsonObject {
                    put("type", "partial"); put("seq", partials); put("text", transcript(start.str("lang") ?: ""))
                }.toString())
            }
        }

        private fun onEnd(ws: WebSocket, msg: JsonObject, text: String) {
            lastEnd = text
            val endAt = System.nanoTime()
            val lang = msg.str("lang") ?: start.str("lang") ?: ""
            val proofread = (msg.str("proofread") ?: start.str("proofread") ?: "off") != "off"
            val ms = audioMs()
            lastLanguage = lang; lastAudioMs = ms
            val cap = maxAudioSeconds
            when {
                failure != null -> error(ws, failure.code, failure.message, failure.maxAudioSeconds)
                cap != null && ms > cap * 1000 -> error(ws, "too_long", "audio is ${ms / 1000.0} s, limit $cap s", cap)
                stall == Stall.RESULT || stall == Stall.READY -> {}
                else -> {
                    val raw = if (silent()) "" else transcript(lang)
                    val out = if (proofread) StandInHosts.proofread(raw) else raw
                    val asrMs = (System.nanoTime() - endAt) / 1_000_000
                    ws.send(buildJsonObject {
                        put("type", "result"); put("raw", raw); put("text", out)
                        put("proofread_applied", proofread && raw.isNotEmpty()); put("audio_ms", ms)
                        putJsonObject("timings") {
                            put("asr_ms", asrMs); put("proof_ms", 0)
                            put("total_ms", (System.nanoTime() - startedAt) / 1_000_000)
                        }
                    }.toString())
                }
            }
        }

        /** Cuts the connection: a reader failure makes the server close the socket with no close frame. */
        private fun drop(): Nothing = throw IOException("stand-in dropped the connection")

        private fun transcript(lang: String) = "heard ${audioMs()} ms of audio in $lang"

        /** PCM16 mono by byte count and sample rate; Ogg Opus by its last granule (48 kHz) less pre-skip. */
        private fun audioMs(): Long {
            if (!opus) return audio.size() * 1000L / (2L * sampleRate)
            val b = audio.toByteArray()
            fun le(at: Int, n: Int) = (0 until n).fold(0L) { acc, i -> acc or ((b[at + i].toLong() and 0xff) shl (8 * i)) }
            var at = 0; var granule = 0L; var preSkip = 0L
            while (at + 27 <= b.size && String(b, at, 4, Charsets.US_ASCII) == "OggS") {
                val segs = b[at + 26].toInt() and 0xff
                val body = at + 27 + segs
                if (body > b.size) break
                if (at == 0 && body + 12 <= b.size) preSkip = le(body + 10, 2)
                le(at + 6, 8).takeIf { it > 0 }?.let { granule = it }
                at = body + (0 until segs).sumOf { b[at + 27 + it].toInt() and 0xff }
            }
            return maxOf(0L, granule - preSkip) / 48
        }

        /** No PCM sample reaches 1/500 of full scale (Opus is taken as heard). */
        private fun silent(): Boolean {
            if (opus) return false
            val b = audio.toByteArray()
            var i = 0
            while (i + 1 < b.size) {
                if (abs(((b[i + 1].toInt() shl 8) or (b[i].toInt() and 0xff)).toShort().toInt()) >= 64) return false
                i += 2
            }
            return true
        }

        // The client closed its side: answer with ours.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }
}
