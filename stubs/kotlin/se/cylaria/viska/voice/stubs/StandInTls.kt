// Stands in for the certificates of the outside hosts (and of a self-hosted server): the
// stand-in keystore stubs/tls/standin.p12 (CN=standin; SAN ollama.com, updates.example,
// huggingface.co, localhost, 127.0.0.1), trusted by the tests through stubs/tls/truststore.p12.
package se.cylaria.viska.voice.stubs

import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory

/** The stand-in servers' key and certificate. */
object StandInTls {
    private const val PASSWORD = "standin"

    /** The stubs folder: the `viska.stubs` system property, else `stubs` under the working directory. */
    val dir: File get() = File(System.getProperty("viska.stubs") ?: "stubs")

    private val keyStore: KeyStore by lazy {
        KeyStore.getInstance("PKCS12").apply {
            File(dir, "tls/standin.p12").inputStream().use { load(it, PASSWORD.toCharArray()) }
        }
    }

    /** The certificate every stand-in presents. */
    val certificate: X509Certificate get() = keyStore.getCertificate("standin") as X509Certificate

    /** The pin a client stores for it: `cert-sha256:` and the base64url SHA-256 of the certificate. */
    val pin: String
        get() = "cert-sha256:" + Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate.encoded))

    /** Server-side socket factory presenting [certificate]. */
    val socketFactory: SSLSocketFactory by lazy {
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, PASSWORD.toCharArray())
        SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }.socketFactory
    }
}
