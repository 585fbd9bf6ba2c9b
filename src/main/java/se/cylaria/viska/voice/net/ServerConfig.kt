package se.cylaria.viska.voice.net

import java.net.URI

/**
 * One server the user dictates to.
 *
 * [url] is the base as entered (e.g. `https://host:port`); the dictate stream / health /
 * models URLs are derived through `Protocol`. [label] is user-editable.
 *
 * [pin] is the server's pinned certificate fingerprint; empty string means unset.
 */
data class ServerConfig(
  val label: String,
  val url: String,
  /** The bearer secret for this server; empty means none. Never printed by [toString]. */
  val token: String = "",
  val pin: String = "",
) {
  /**
   * The human-facing name: the user-set [label] if present, else the host parsed from
   * the trimmed [url], else the trimmed [url] itself.
   */
  val displayName: String
    get() =
      label.trim().ifEmpty {
        // Without a scheme, "host:8443" would parse with "host" as its scheme and no host, so
        // https is prefixed first.
        val src = if (url.contains("://")) url.trim() else "https://${url.trim()}"
        // URI throws on malformed input and returns a null host without an authority; both fall
        // back to the trimmed url.
        runCatching { URI(src).host }.getOrNull() ?: url.trim()
      }

  /**
   * Redacts the [token] so it never appears in logs; an empty [pin] is shown as `-`.
   */
  override fun toString(): String = "ServerConfig(label=$label, url=$url, token=***, pin=${pin.ifEmpty { "-" }})"
}
