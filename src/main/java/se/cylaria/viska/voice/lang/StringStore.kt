package se.cylaria.viska.voice.lang

/** Minimal string key/value storage abstraction so storage logic can be tested without Android. */
interface StringStore {
  /**
   * Returns null for a missing key. LanguageMemory treats that as unset.
   */
  fun get(key: String): String?
  fun put(key: String, value: String)
  /**
   * Used by LanguageMemory's one-time reset.
   */
  fun remove(key: String)
}
