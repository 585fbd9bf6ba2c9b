package se.cylaria.viska.voice.lang

/**
 * LanguageResolver — pure language logic for the keyboard.
 *
 *  - resolving a keyboard session's recording language (previous IME -> hint -> default), and
 *  - the supported set / toggle helpers.
 *
 * Deliberately platform-free: the Android side ([AndroidLanguageSource]) hands in plain
 * BCP-47 `String?`s / `List<String>`s. BCP-47 primary subtags are the language currency.
 */
object LanguageResolver {

  /** The supported languages: Swedish + English. */
  val ALL: List<String> = listOf("sv", "en")
  /** Settings values. */
  val SETTINGS: List<String> = listOf(SETTING_LAST, "sv", "en", "auto")
  /** Default supported-set setting. */
  const val DEFAULT_SETTING = "sv,en"
  /** Settings sentinel: reuse the last-used language. */
  const val SETTING_LAST = "last"
  /** The global fallback. */
  const val FALLBACK = "sv"

  /**
   * Normalize a BCP-47 tag (e.g. "en-US", "sv_SE") to its lowercase primary subtag if that
   * is two or three letters, else null.
   */
  fun primary(tag: String?): String? {
    // Examples: " en-US " gives "en" and "sv_SE" gives "sv". A blank tag gives "", which the
    // length check then rejects.
    val raw = tag?.trim()?.split('_', '-')?.firstOrNull()?.lowercase() ?: return null
    // "zh-Hans" gives "zh". "1a" and "c" give null.
    if (raw.length !in 2..3 || !raw.all { it.isLetter() }) return null
    return raw
  }

  /** @return the primary subtag if `supported` contains it, else null. */
  fun normalize(tag: String?, supported: List<String>): String? = primary(tag)?.takeIf { it in supported }

  /**
   * Parse a Settings value into the supported set: known languages only, without duplicates.
   * Blank/unknown input -> [ALL].
   */
  fun parseSupported(setting: String?): List<String> {
    // Example: "EN, sv,en,fr" gives ["en", "sv"]. The setting's order is kept and "fr" is dropped.
    val parsed = (setting ?: "").split(',').map { it.trim().lowercase() }
      .filter { it in ALL }
      .distinct()
    // The result is never empty, so toggle and normalize always get at least one language.
    return parsed.ifEmpty { ALL }
  }

  /**
   * Resolve the recording language. When [follow] is set: the previous IME's subtype, then the
   * target field's hint locales; otherwise, or if neither is supported, the default.
   */
  fun resolve(
    previousImeTag: String?,
    hintTags: List<String>,
    lastUsed: String?,
    languageSetting: String,
    supported: List<String>,
    follow: Boolean,
  ): String {
    if (follow) {
      // The previous IME takes priority over the field's hints.
      normalize(previousImeTag, supported)?.let { return it }     // 1. previous IME
      // The first hint that normalizes to a supported language wins.
      hintTags.firstNotNullOfOrNull { normalize(it, supported) }?.let { return it }  // 2. hint
    }
    return defaultLanguage(lastUsed, languageSetting, supported)  // 3. default
  }

  /**
   * Default selection: `last` -> last-used language (if supported) -> `sv`; a known language
   * code or `auto` -> returned as is; anything else -> `sv`.
   */
  fun defaultLanguage(lastUsed: String?, languageSetting: String, supported: List<String>): String = when (languageSetting) {
    // Only this branch checks `supported`. A fixed language or "auto" is returned even if it is
    // absent from it.
    SETTING_LAST -> normalize(lastUsed, supported) ?: FALLBACK
    in ALL, "auto" -> languageSetting
    else -> FALLBACK
  }

  /**
   * @return the subtype's language tag, or null if it is not a usable source: voice subtypes,
   * the current (own) subtype, and blank tags are excluded.
   */
  fun usableSubtypeTag(tag: String?, mode: String?, isOwnSubtype: Boolean): String? = when {
    // Voice subtypes are skipped.
    mode == "voice" -> null
    isOwnSubtype -> null
    tag.isNullOrBlank() -> null
    else -> tag
  }

  /** The next language in [supported] after [current]; [current] if there is nothing to toggle to. */
  fun toggle(current: String, supported: List<String>): String {
    // With fewer than two languages there is nothing to switch to.
    if (supported.size < 2) return current
    // With ["sv","en"], "en" wraps to index 0, which is "sv". An unknown current gives indexOf -1,
    // so the first entry is chosen.
    return supported[(supported.indexOf(current) + 1) % supported.size]
  }

  /** Primary subtag of a language passed in as an extra. */
  fun fromExtra(extra: String?): String? = primary(extra)

}
