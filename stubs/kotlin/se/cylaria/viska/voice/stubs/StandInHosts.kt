// Stands in for the outside HTTPS hosts the app names (ollama.com, updates.example,
// huggingface.co): one TLS server on 127.0.0.1:443 that dispatches on the Host header. It serves
// files from stubs/www/<host>/<path> (or bodies a test put), and answers POST ollama.com/api/chat
// as Ollama's NDJSON chat stream, proofreading the text it was sent.
package se.cylaria.viska.voice.stubs

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** The outside hosts, on [port] (443, where the code's https URLs land through the hosts file). */
class StandInHosts(private val port: Int = 443) : Closeable {

    /** Folder of the static files, one subfolder per host. */
    val www: File get() = File(StandInTls.dir, "www")

    /** Bearer keys ollama.com accepts; any other gets 401. */
    val ollamaKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Requests served, as "METHOD host/path". */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    /** The dictation text of the last chat request, and how many chats were answered. */
    @Volatile var lastChatText: String? = null; private set
    @Volatile var chats = 0; private set

    /** When above 0, static bodies are sent at this rate (for download progress and cancel). */
    @Volatile var bytesPerSecond: Long = 0

    private val overrides = ConcurrentHashMap<String, ByteArray>()
    private val server = MockWebServer()

    /** Serves [body] at [url] (for example UpdateChecker.MANIFEST_URL) instead of the file. */
    fun put(url: String, body: ByteArray) {
        val u = URI(url)
        overrides[u.host + u.rawPath] = body
    }

    fun put(url: String, body: String) = put(url, body.toByteArray())

    fun start(): StandInHosts {
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.useHttps(StandInTls.socketFactory, false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    override fun close() = server.shutdown()

    private fun handle(request: RecordedRequest): MockResponse {
        val host = request.getHeader("Host")?.substringBefore(':') ?: ""
        val path = request.path?.substringBefore('?') ?: "/"
        requests += "${request.method} $host$path"
        if (request.method == "POST" && host == "ollama.com" && path == "/api/chat") return chat(request)
        if (request.method != "GET") return MockResponse().setResponseCode(405)
        val root = File(www, host).canonicalFile
        val file = File(root, path).canonicalFile
        val body = overrides[host + path]
            ?: file.takeIf { it.isFile && it.path.startsWith(root.path + File.separator) }?.readBytes()
            ?: return MockResponse().setResponseCode(404)
        val type = if (path.endsWith(".json")) "application/json" else "application/octet-stream"
        return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(body)).apply {
            val rate = bytesPerSecond
            if (rate > 0) throttleBody(maxOf(1L, rate / 10), 100, TimeUnit.MILLISECONDS)
        }
    }

    /** Ollama's /api/chat: the proofread user text as NDJSON chunks, then `done: true`. */
    private fun chat(request: RecordedRequest): MockResponse {
        val key = request.getHeader("Authorization")?.removePrefix("Bearer ")
        if (key == null || key !in ollamaKeys) {
            return MockResponse().setResponseCode(401).setBody("""{"error":"unauthorized"}""")
        }
        val body = Json.parseToJsonElement(request.body.readUtf8()) as JsonObject
        val model = (body["model"] as? JsonPrimitive)?.contentOrNull ?: ""
        val user = (body["messages"] as JsonArray).map { it as JsonObject }
            .last { (it["role"] as? JsonPrimitive)?.contentOrNull == "user" }
        val content = (user["content"] as JsonPrimitive).content
        val text = Regex("(?s)<dictation>(.*)</dictation>").find(content)?.groupValues?.get(1) ?: content
        lastChatText = text.trim(); chats++
        fun line(piece: String, done: Boolean) = buildJsonObject {
            put("model", model); put("created_at", java.time.Instant.now().toString())
            putJsonObject("message") { put("role", "assistant"); put("content", piece) }
            put("done", done)
            if (done) put("done_reason", "stop")
        }.toString() + "\n"
        val ndjson = Buffer()
        // One chunk per word, each carrying the space that follows it.
        Regex("\\S+\\s*").findAll(proofread(text)).forEach { ndjson.writeUtf8(line(it.value, false)) }
        ndjson.writeUtf8(line("", true))
        return MockResponse().setHeader("Content-Type", "application/x-ndjson").setChunkedBody(ndjson, 128)
    }

    companion object {
        /** A release manifest in the form UpdateChecker parses. */
        fun releaseManifest(version: String): String =
            """{"voice":{"version":"$version","apk":{"file":"viska-voice-$version.apk"}}}"""

        /**
         * The stand-ins' proofreading: spaces collapsed, each sentence capitalised, a final
         * period added when the text ends without one.
         */
        fun proofread(text: String): String {
            val t = text.trim().replace(Regex("\\s+"), " ")
            if (t.isEmpty()) return t
            val cased = Regex("(^|[.!?] )(\\p{Ll})").replace(t) { it.groupValues[1] + it.groupValues[2].uppercase() }
            return if (cased.last() in ".!?") cased else "$cased."
        }
    }
}
