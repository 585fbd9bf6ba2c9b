/*
 * Sends dictated text to an /api/chat endpoint and returns the model's proofread reply.
 * requestBody builds the JSON from a per-language prompt table. proofread posts that JSON with a
 * bearer key on the IO dispatcher, joins the message content of each streamed JSON line, then
 * strips dictation tags. A 401 becomes CloudKeyRejected, while other HTTP failures, error lines
 * and empty replies become IOException.
 */
package se.cylaria.viska.voice.proofread

import android.content.Context

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/** Proofreading via Ollama Cloud. Streams newline-JSON; assembles the reply. */
class OllamaCloud(
    private val promptJson: (lang: String) -> String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .callTimeout(120, TimeUnit.SECONDS)
        .build(),
    private val baseUrl: String = "https://ollama.com",
) : CloudProofreader {

    /**
     * Reads the prompt table from assets: "sv" loads prompts/sv.json and any other language, such
     * as "de", falls back to prompts/en.json.
     */
    constructor(context: Context) : this({ lang ->
        context.assets.open("prompts/${if (lang == "sv") "sv" else "en"}.json")
            .bufferedReader().use { it.readText() }
    })

    /** Pure, Android-free: the /api/chat request body. */
    fun requestBody(text: String, lang: String, prompt: String?, model: String): JSONObject {
        // The table is read again on every call; with no custom prompt it must hold "intuitive",
        // or getString throws.
        val table = JSONObject(promptJson(lang))
        // A null or whitespace-only prompt uses the table's "intuitive" text; "  fix  " becomes
        // "fix".
        val intro = prompt?.trim()?.takeIf { it.isNotEmpty() } ?: table.getString("intuitive")
        // A missing "frame" gives an empty string, so the system prompt then ends with two
        // newlines.
        val system = intro + "\n\n" + table.optString("frame")
        return JSONObject()
            .put("model", model)
            .put("messages", JSONArray()
                .put(JSONObject().put("role", "system").put("content", system))
                .put(JSONObject().put("role", "user").put("content", "<dictation>\n$text\n</dictation>")))
            .put("stream", true)
            .put("options", JSONObject().put("temperature", 0))
            .put("think", false)
    }

    override suspend fun proofread(text: String, lang: String, prompt: String?, model: String, key: String): String =
        withContext(Dispatchers.IO) {
            // Blank input, spaces included, comes back unchanged and makes no network call.
            if (text.isBlank()) return@withContext text
            val req = Request.Builder()
                .url("$baseUrl/api/chat")
                .header("Authorization", "Bearer $key")
                .post(requestBody(text, lang, prompt, model).toString()
                    .toRequestBody("application/json".toMediaType()))
                .build()
            // execute blocks, which is why this runs on Dispatchers.IO; use closes the response on
            // every path.
            client.newCall(req).execute().use { resp ->
                if (resp.code == 401) throw CloudKeyRejected()
                if (!resp.isSuccessful) throw IOException("Ollama Cloud HTTP ${resp.code}")
                val out = StringBuilder()
                // Blank lines between chunks are skipped, and a null body throws "Empty response".
                resp.body?.charStream()?.forEachLine { line ->
                    if (line.isBlank()) return@forEachLine
                    val obj = JSONObject(line)
                    // An error line aborts the stream and discards any text already gathered.
                    if (obj.has("error")) throw IOException("Ollama Cloud error")
                    // Chunks without message content add an empty string.
                    out.append(obj.optJSONObject("message")?.optString("content") ?: "")
                } ?: throw IOException("Empty response")
                // Tags are removed anywhere, in any case: "<dictation>\nHi.\n</Dictation>" gives
                // "Hi."; an empty result throws.
                out.toString().replace(Regex("</?dictation>", RegexOption.IGNORE_CASE), "").trim()
                    .ifEmpty { throw IOException("Empty response") }
            }
        }
}
