/*
 * Asks a server whether it is reachable and what models it reports, and turns each answer into a
 * result value for display. check and models each build a URL through Protocol, run a blocking
 * OkHttp call on the IO dispatcher, map HTTP status codes to error texts and pass a successful
 * body to the companion parsers. Both use the shared client or a pinned one, depending on whether
 * a pin was given. Both turn any Exception into an error result rather than throwing it. The
 * parsers depend only on the body text, so they work without a network.
 */
package se.cylaria.viska.voice.net

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.ui.UiText

/**
 * Kontrollerar om en server är nåbar.
 *
 * * [check] skickar en oautentiserad hälsoförfrågan; `ready = false` kan stå bredvid `ok = true`.
 * * [models] skickar token som bärartoken; 401 -> ogiltigt token,
 *   404 -> `ModelsResult.NotAvailable`.
 */
class HealthChecker(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(4, TimeUnit.SECONDS)
        .connectTimeout(3, TimeUnit.SECONDS)
        .build()
) {

    /**
     * Med fingeravtryck en klient som fäster certifikatet; utan fingeravtryck
     * den delade klienten.
     */
    private fun clientFor(pin: String): OkHttpClient =
        if (pin.isEmpty()) client else PinnedTls.client(client, pin)

    suspend fun check(serverBase: String, pin: String = ""): HealthResult = withContext(Dispatchers.IO) {
        // If Protocol cannot build a URL, no request is sent and rttMs stays null.
        val url = Protocol.healthUrl(serverBase)
            ?: return@withContext HealthResult(false, null, false,
                error = UiText.Res(R.string.invalid_address))
        // The timing covers connection setup and the wait until execute returns, but not reading
        // the body.
        val started = System.nanoTime()
        try {
            clientFor(pin).newCall(Request.Builder().url(url).build()).execute().use { response ->
                val rtt = (System.nanoTime() - started) / 1_000_000
                // A status such as 503 still keeps the measured rtt, because the server did
                // answer.
                if (!response.isSuccessful) {
                    HealthResult(false, rtt, false,
                        error = UiText.Res(R.string.http_error, listOf(response.code)))
                } else {
                    val body = response.body?.string().orEmpty()
                    // A 200 response whose body is not a JSON object still gets its rtt, but parse
                    // marks it not ok.
                    parse(body, rtt)
                }
            }
        } catch (e: Exception) {
            // A null rtt here separates network failures from servers that answered with an error.
            HealthResult(false, null, false,
                error = ConnectionErrors.describe(e, serverBase, pin))
        }
    }

    /**
     * Hämtar serverns modellinformation.
     * Ett ogiltigt token ger 401 -> `Failed`; 404 -> `NotAvailable`.
     */
    suspend fun models(serverBase: String, token: String, pin: String = ""): ModelsResult = withContext(Dispatchers.IO) {
        val url = Protocol.modelsUrl(serverBase)
            ?: return@withContext ModelsResult.Failed(UiText.Res(R.string.invalid_address))
        try {
            val request = Request.Builder().url(url).apply {
                // With an empty token the request goes out without authorization, and the server
                // decides whether to answer with 401.
                if (token.isNotEmpty()) header("Authorization", "Bearer $token")
            }.build()
            clientFor(pin).newCall(request).execute().use { response ->
                when {
                    // 404 and 401 are checked before isSuccessful because both are unsuccessful
                    // and would otherwise fall through to the generic HTTP error.
                    response.code == 404 -> ModelsResult.NotAvailable
                    response.code == 401 -> ModelsResult.Failed(UiText.Res(R.string.invalid_token_401))
                    !response.isSuccessful -> ModelsResult.Failed(
                        UiText.Res(R.string.http_error, listOf(response.code)))
                    else -> parseModels(response.body?.string().orEmpty())
                }
            }
        } catch (e: Exception) {
            ModelsResult.Failed(ConnectionErrors.describe(e, serverBase, pin))
        }
    }

    companion object {
        /** Tolkar modellsvarets JSON; ogiltig JSON ger `Failed`. */
        fun parseModels(body: String): ModelsResult {
            return try {
                // A top-level array or primitive makes this cast throw, which the catch turns into
                // Failed.
                val obj = Json.parseToJsonElement(body) as JsonObject
                // Entries whose values are objects, arrays or JSON null are dropped, so
                // {"a":"x","b":null,"c":{}} gives {a=x}.
                val effective = (obj["effective"] as? JsonObject)?.mapNotNull { (key, value) ->
                    (value as? JsonPrimitive)?.contentOrNull?.let { key to it }
                }?.toMap().orEmpty()
                // A missing or non-array "loaded" gives an empty list instead of a failure.
                val loaded = (obj["loaded"] as? JsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                    .orEmpty()
                ModelsResult.Ok(ModelsInfo(effective, loaded))
            } catch (e: Exception) {
                ModelsResult.Failed(UiText.Res(R.string.invalid_response))
            }
        }

        /** Tolkar hälsosvarets JSON; ogiltig JSON ger ett fel med `invalid_response`. */
        fun parse(body: String, rtt: Long): HealthResult {
            return try {
                val obj = Json.parseToJsonElement(body) as JsonObject
                // Only the exact string "ok" counts. A status that is an object makes
                // jsonPrimitive throw, so the whole body counts as invalid.
                val ok = obj["status"]?.jsonPrimitive?.contentOrNull == "ok"
                // A missing ready field, or one that is not a boolean, means not ready.
                val ready = obj["ready"]?.jsonPrimitive?.booleanOrNull ?: false
                // Saknas fältet "features" blir mängden tom.
                val features = (obj["features"] as? JsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.contentOrNull }
                    ?.toSet().orEmpty()
                // model and device throw on non-primitive values and fail the whole parse.
                // proofread_reason uses a safe cast and becomes null instead.
                HealthResult(
                    ok = ok,
                    rttMs = rtt,
                    model = obj["model"]?.jsonPrimitive?.contentOrNull,
                    device = obj["device"]?.jsonPrimitive?.contentOrNull,
                    // null om fältet saknas.
                    proofread = obj["proofread"]?.jsonPrimitive?.booleanOrNull,
                    proofreadReason = (obj["proofread_reason"] as? JsonPrimitive)?.contentOrNull,
                    features = features,
                    ready = ready,
                )
            } catch (e: Exception) {
                // The rtt is kept even here, since a response did arrive.
                HealthResult(false, rtt, false, error = UiText.Res(R.string.invalid_response))
            }
        }
    }
}
