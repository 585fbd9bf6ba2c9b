package se.cylaria.viska.voice.settings

/** Holds a single secret string. */
interface SecretStore {
    /**
     * Nullable, so callers must handle a missing secret.
     */
    fun get(): String?
    fun set(value: String)
    fun clear()
}
