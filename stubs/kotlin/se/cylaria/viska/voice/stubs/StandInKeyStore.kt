// Stands in for the Android Keystore ("AndroidKeyStore" security provider), a device facility the JVM lacks.
package se.cylaria.viska.voice.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.UnrecoverableKeyException
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.InvalidAlgorithmParameterException
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * An in-memory "AndroidKeyStore" provider: `KeyStore.getInstance("AndroidKeyStore")` holds secret
 * keys by alias, and `KeyGenerator.getInstance("AES", "AndroidKeyStore")` initialised with a
 * `KeyGenParameterSpec` makes a real JDK AES key of the spec's size and stores it under the spec's
 * alias. Keys live as long as the JVM, like keys on a device outlive the app's process.
 *
 * The spec is read by its accessors (getKeystoreAlias, getKeySize) rather than by its class, because
 * each Robolectric sandbox loads android.* classes in its own class loader while the provider is
 * registered once for the whole JVM.
 */
object StandInKeyStore {
    const val PROVIDER = "AndroidKeyStore"

    private class Entry(val key: SecretKey, val created: Date)

    private val entries = ConcurrentHashMap<String, Entry>()

    /** Registers the provider unless one named "AndroidKeyStore" is already there. */
    @JvmStatic
    fun install() {
        synchronized(this) {
            if (Security.getProvider(PROVIDER) == null) Security.addProvider(StandInProvider())
        }
    }

    class StandInProvider : Provider(PROVIDER, "1.0", "In-memory stand-in for the Android Keystore") {
        init {
            put("KeyStore.$PROVIDER", StoreSpi::class.java.name)
            put("KeyGenerator.AES", AesGeneratorSpi::class.java.name)
        }
    }

    /** The key store view: secret-key entries only, kept in [entries]; load and store touch no file. */
    class StoreSpi : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}

        override fun engineStore(stream: OutputStream?, password: CharArray?) {
            throw UnsupportedOperationException("The Android Keystore cannot be exported")
        }

        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key

        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            entries[alias]?.let { KeyStore.SecretKeyEntry(it.key) }

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            if (key !is SecretKey) throw UnrecoverableKeyException("Only secret keys are held")
            entries[alias] = Entry(key, Date())
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            throw UnsupportedOperationException("Encoded keys cannot be imported")
        }

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            throw UnsupportedOperationException("Certificates are not held")
        }

        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }

        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    /** Generates an AES key from the JDK and stores it under the KeyGenParameterSpec's alias. */
    class AesGeneratorSpi : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 0
        private var random: SecureRandom? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params == null || params.javaClass.name != "android.security.keystore.KeyGenParameterSpec") {
                throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
            }
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            // Android's default AES key size is 128 bits when the spec leaves it unset (-1).
            bits = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: 128
            this.random = random
        }

        override fun engineInit(random: SecureRandom?) {
            throw IllegalStateException("Cannot initialize without a KeyGenParameterSpec")
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) {
            throw IllegalStateException("Cannot initialize without a KeyGenParameterSpec")
        }

        override fun engineGenerateKey(): SecretKey {
            val target = alias ?: throw IllegalStateException("Not initialized")
            val jdk = KeyGenerator.getInstance("AES", "SunJCE")
            if (random != null) jdk.init(bits, random) else jdk.init(bits)
            return jdk.generateKey().also { entries[target] = Entry(it, Date()) }
        }
    }
}
