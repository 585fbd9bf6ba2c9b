package se.cylaria.viska.voice.net

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.ui.UiText

/**
 * Checks whether a newer client is available. Reads the release manifest, compares its voice
 * version against the one we're running, and tells the caller whether to send the user to the
 * download page.
 */
class UpdateChecker(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(5, TimeUnit.SECONDS)
        .build(),
) {
    /**
     * Fetches the manifest and compares it with [currentVersion].
     * A network error or an unreadable response comes back as [UpdateResult.Failed], not a throw.
     */
    suspend fun check(currentVersion: String): UpdateResult = withContext(Dispatchers.IO) {
        try {
            // use closes the response on every path, including the early return below.
            client.newCall(Request.Builder().url(MANIFEST_URL).build()).execute().use { response ->
                if (!response.isSuccessful) {
                    return@withContext UpdateResult.Failed(
                        UiText.Res(R.string.http_error, listOf(response.code)),
                    )
                }
                // A missing body becomes an empty string, which fails JSON parsing and yields
                // invalid_version_response.
                parse(response.body?.string().orEmpty(), currentVersion)
            }
        } catch (e: Exception) {
            // Timeouts from the 5-second call limit and other I/O errors all land here.
            UpdateResult.Failed(UiText.Res(R.string.update_network_error))
        }
    }

    companion object {
        /** The release manifest. */
        const val MANIFEST_URL = "https://updates.example/data/versions.json"
        /** The download page to open when an update is found. */
        const val DOWNLOAD_URL = "https://updates.example/voice/"

        /**
         * Compares two numeric dotted versions. Returns a positive number if [a] is newer than
         * [b], negative if older, zero if equal, or null if either isn't a plain dotted number.
         * Compared segment-wise as integers, so `1.0.10` is correctly *newer* than `1.0.9` where a
         * string comparison would get it backwards. Missing segments count as zero (`1.1` == `1.1.0`).
         */
        fun compareVersions(a: String, b: String): Int? {
            val pa = versionParts(a) ?: return null
            val pb = versionParts(b) ?: return null
            // Example: "1.2" against "1.10" gives [1, 2] and [1, 10]. Index 1 compares 2 with 10,
            // so the result is negative.
            for (i in 0 until maxOf(pa.size, pb.size)) {
                val x = pa.getOrElse(i) { 0L }
                val y = pb.getOrElse(i) { 0L }
                if (x != y) return x.compareTo(y)
            }
            return 0
        }

        // Splits a version into numeric segments, or null if any part isn't plain digits (so a
        // prerelease suffix like "1.2-beta" is treated as unparseable rather than silently misread).
        private fun versionParts(s: String): List<Long>? {
            val parts = s.split('.')
            if (parts.isEmpty()) return null
            return parts.map { p ->
                if (p.isEmpty() || p.any { !it.isDigit() }) return null
                // A segment too large for a Long also makes the whole version unparseable.
                p.toLongOrNull() ?: return null
            }
        }

        /** Extracts the voice version out of a manifest body and decides the result. */
        fun parse(body: String, currentVersion: String): UpdateResult = try {
            val root = Json.parseToJsonElement(body) as? JsonObject
            val voice = root?.get("voice") as? JsonObject
            val latest = (voice?.get("version") as? JsonPrimitive)?.contentOrNull
            val file = ((voice?.get("apk") as? JsonObject)?.get("file") as? JsonPrimitive)?.contentOrNull
            // The apk file name must be present even though only the version is returned.
            if (latest.isNullOrBlank() || file.isNullOrBlank()) {
                UpdateResult.Failed(UiText.Res(R.string.invalid_version_response))
            } else {
                when (compareVersions(latest, currentVersion)) {
                    null -> UpdateResult.Failed(UiText.Res(R.string.invalid_version_number))
                    // Long.compareTo yields exactly -1, 0 or 1, so matching 1 catches every newer
                    // manifest. Equal or older versions count as up to date.
                    1 -> UpdateResult.Available(latest)
                    else -> UpdateResult.UpToDate
                }
            }
        } catch (e: Exception) {
            // Malformed JSON throws from parseToJsonElement and gets the same failure as missing
            // fields.
            UpdateResult.Failed(UiText.Res(R.string.invalid_version_response))
        }
    }
}
