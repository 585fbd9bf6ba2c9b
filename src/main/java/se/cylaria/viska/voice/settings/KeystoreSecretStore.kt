package se.cylaria.viska.voice.settings

import android.content.SharedPreferences
import android.util.Base64

/**
 * Keeps the secret in [prefs] only in sealed form: AES/GCM under a Keystore key
 * ([KeystoreAesGcm]), stored as Base64. The plain value is never written.
 */
class KeystoreSecretStore(private val prefs: SharedPreferences) : SecretStore {
    private val box: SealedBox = KeystoreAesGcm(ALIAS)

    /** A sealed value that can no longer be opened (its key is gone) reads as missing. */
    override fun get(): String? {
        val sealed = prefs.getString(K_SEALED, null) ?: return null
        return runCatching { box.open(Base64.decode(sealed, Base64.NO_WRAP)).toString(Charsets.UTF_8) }
            .getOrNull()
    }

    override fun set(value: String) {
        val sealed = box.seal(value.toByteArray(Charsets.UTF_8))
        prefs.edit().putString(K_SEALED, Base64.encodeToString(sealed, Base64.NO_WRAP)).apply()
    }

    override fun clear() {
        prefs.edit().remove(K_SEALED).apply()
    }

    private companion object {
        const val ALIAS = "viska_ollama_key"
        const val K_SEALED = "ollama_key_sealed"
    }
}
