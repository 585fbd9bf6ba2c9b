package se.cylaria.viska.voice.lang

/** Language-choice storage over a [StringStore]: the Settings choice and the last-used
 *  language. Default selection lives in [LanguageResolver]. */
class LanguageMemory(private val store: StringStore) {

  /** Saved Settings choice (one of [LanguageResolver.SETTINGS]); "last" when unset or unknown.
   *  A legacy "sv" is cleared once so it falls back to "last". */
  var setting: String
    get() { migrateOnce(); return store.get(K_LANG)?.takeIf { it in LanguageResolver.SETTINGS } ?: LanguageResolver.SETTING_LAST }
    set(v) { migrateOnce(); store.put(K_LANG, v) }

  /** The last-used language, if it is one of [LanguageResolver.ALL]. */
  val lastUsed: String?
    get() = store.get(K_LAST)?.takeIf { it in LanguageResolver.ALL }

  /** Store the last-used language if it is one of [LanguageResolver.ALL]. */
  fun remember(lang: String) { if (lang in LanguageResolver.ALL) store.put(K_LAST, lang) }

  /** Default language from the last-used language and the Settings choice. */
  fun default(supported: List<String>): String = LanguageResolver.defaultLanguage(lastUsed, setting, supported)

  /**
   * The setter stores any value, but the getter reads anything outside SETTINGS as "last".
   */
  private fun migrateOnce() {
    // The marker makes this reset run once. A "sv" saved after that is kept.
    if (store.get(K_MIGRATED) != null) return
    if (store.get(K_LANG) == "sv") store.remove(K_LANG)
    // The marker is written even when nothing was removed, so later reads skip the check.
    store.put(K_MIGRATED, "1")
  }

  companion object {
    const val K_LANG = "lang"          // saved Settings choice (one of SETTINGS)
    const val K_LAST = "last_language" // last-used language (one of ALL)
    /** Guards the one-time reset of a legacy "sv" setting. */
    const val K_MIGRATED = "lang_migrated_050"
  }
}
