package se.cylaria.viska.voice.net

import java.net.URI
import java.net.URLDecoder

/**
 * A `viska-voice://pair` deep link.
 *
 * The link carries everything the app needs to reach and authenticate to one deployment:
 *
 *     viska-voice://pair?v=1&url=https://vr.example.com&token=...&pin=cert-sha256:...
 *
 * Nothing here trusts the link: [parse] only rejects links that are *malformed*.
 */
data class PairingLink(
    val url: String,
    val token: String,
    /** Certificate pin, or empty when the server serves a publicly trusted certificate. */
    val pin: String = "",
) {
    /** The host part of [url] — what a user recognises in a server list. */
    val host: String get() = hostOf(url) ?: url

    /**
     * A name for the server built from the host: the whole host when it looks like an
     * address, otherwise its first label.
     */
    val defaultLabel: String
        get() {
            val h = host
            val looksLikeAddress = h.all { it.isDigit() || it == '.' }
            if (looksLikeAddress) return h
            val first = h.substringBefore('.')
            return first.ifBlank { h }
        }

    // hides the token from accidental logging — it grants access to the deployment.
    override fun toString(): String = "PairingLink(url=$url, token=***, pin=${pin.ifEmpty { "-" }})"

    companion object {
        const val SCHEME = "viska-voice"
        const val HOST = "pair"

        /**
         * Extract the pairing parameters from [text], or null if it is not a pairing link.
         *
         * The trimmed text must start with the link's scheme and host. Unknown keys are
         * ignored; for a repeated key the first value wins.
         */
        fun parse(text: String?): PairingLink? {
            val source = text?.trim().orEmpty()
            val prefix = "$SCHEME://$HOST"
            if (!source.regionMatches(0, prefix, 0, prefix.length, ignoreCase = true)) return null

            // everything after the prefix must start with "?" or "/" — a different authority
            // (like "pairx://") must not be accepted just because it begins with "pair".
            val remainder = source.substring(prefix.length)
            if (remainder.isNotEmpty() && remainder[0] != '?' && remainder[0] != '/') return null

            val query = remainder.substringAfter('?', "").substringBefore('#')
            val params = mutableMapOf<String, String>()
            for (pair in query.split('&')) {
                if (pair.isEmpty()) continue
                val key = decode(pair.substringBefore('=')) ?: return null
                val value = decode(pair.substringAfter('=', "")) ?: return null
                params.putIfAbsent(key, value)
            }

            val url = normaliseUrl(params["url"]) ?: return null
            val token = params["token"]?.trim().orEmpty()
            if (token.isEmpty()) return null

            // a pin we cannot interpret fails the parse rather than being dropped.
            val pin = if ("pin" in params) {
                val p = params.getValue("pin")
                if (!PinnedTls.isValidPin(p)) return null
                p
            } else {
                ""
            }
            return PairingLink(url = url, token = token, pin = pin)
        }

        /**
         * Normalise [raw] to an https:// url with a non-empty host, or null when it is not one.
         */
        fun normaliseUrl(raw: String?): String? {
            var url = raw?.trim().orEmpty().trimEnd('/')
            if (url.startsWith("wss://", ignoreCase = true)) url = "https://" + url.substring(6)
            if (!url.startsWith("https://", ignoreCase = true)) return null
            // re-stamp the scheme in lowercase so callers can compare urls directly
            url = "https://" + url.substring("https://".length)
            return url.takeIf { hostOf(it)?.isNotEmpty() == true }
        }

        private fun hostOf(url: String): String? =
            try { URI(url).host } catch (e: Exception) { null }

        private fun decode(raw: String): String? = try {
            URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8")
        } catch (e: Exception) {
            null
        }

        /**
         * Merge [link] into [servers], either replacing the active entry or appending.
         *
         * The trimmed [label] names the entry; when it is blank the link's default label is used.
         *
         * @return the new list and the index that should become active
         */
        fun apply(
            servers: List<ServerConfig>,
            activeIndex: Int,
            link: PairingLink,
            label: String,
            replaceActive: Boolean,
        ): Pair<List<ServerConfig>, Int> {
            val name = label.trim().ifBlank { link.defaultLabel }

            val entry = ServerConfig(
                name,
                link.url,
                link.token,
                link.pin,
            )
            return if (replaceActive && activeIndex in servers.indices) {
                val updated = servers.toMutableList().also { it[activeIndex] = entry }
                updated to activeIndex
            } else {
                (servers + entry) to servers.size
            }
        }
    }
}
