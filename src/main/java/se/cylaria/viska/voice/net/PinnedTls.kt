package se.cylaria.viska.voice.net

import java.net.Proxy
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Base64

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient

/**
 * Certificate pinning without a certificate authority.
 *
 * The phone stores the SHA-256 of the certificate it is expected to see, and the connection
 * is accepted only when the presented certificate hashes to that value. The pin is carried
 * as `cert-sha256:<base64url>`.
 */
object PinnedTls {

    const val PREFIX = "cert-sha256:"

    // a SHA-256 is 32 bytes and base64url leaves it unpadded at 43 characters.
    private const val DIGEST_BYTES = 32
    private const val DIGEST_CHARS = 43

    /** True when [pin] is a well-formed pin this build can act on. */
    fun isValidPin(pin: String): Boolean = parsePin(pin) != null

    /**
     * [pin]'s 32 bytes, or null if it is not a pin we can act on.
     */
    fun parsePin(pin: String): ByteArray? {
        if (!pin.startsWith(PREFIX)) return null
        val hash = pin.substring(PREFIX.length)
        if (hash.length != DIGEST_CHARS) return null
        // a pin's alphabet is exactly base64url.
        if (hash.any { it !in 'A'..'Z' && it !in 'a'..'z' && it !in '0'..'9' && it != '-' && it != '_' }) {
            return null
        }
        val digest = try {
            Base64.getUrlDecoder().decode(hash)
        } catch (e: IllegalArgumentException) {
            return null
        }
        if (digest.size != DIGEST_BYTES) return null
        // reject non-canonical encodings, whose last character carries stray bits.
        if (Base64.getUrlEncoder().withoutPadding().encodeToString(digest) != hash) return null
        return digest
    }

    fun pinOf(certificate: X509Certificate): String =
        PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(digest(certificate))

    /**
     * A client that accepts exactly the certificate whose hash is [pin], and nothing else.
     *
     * The stock hostname check is replaced by one that also checks the pin. See [hostnameVerifier].
     *
     * [base] supplies the rest of the configuration; its socket factory, hostname verifier
     * and proxy are overridden.
     */
    fun client(base: OkHttpClient, pin: String): OkHttpClient {
        val expected = requireNotNull(parsePin(pin)) { "Invalid certificate pin" }
        val trust = PinTrustManager(expected)
        val sslContext = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(trust), SecureRandom())
        }
        return base.newBuilder()
            .sslSocketFactory(sslContext.socketFactory, trust)
            .hostnameVerifier(PinHostnameVerifier(expected))
            // bypass any proxy configured on the device.
            .proxy(Proxy.NO_PROXY)
            .build()
    }

    /**
     * The same standard the trust manager applies, as a hostname check: the certificate
     * itself identifies the host.
     */
    fun hostnameVerifier(pin: String): HostnameVerifier =
        PinHostnameVerifier(requireNotNull(parsePin(pin)) { "Invalid certificate pin" })

    /**
     * True when [throwable] is a TLS-pin mismatch.
     *
     * Reached by walking the causes rather than matching the message; the walk is bounded
     * to 10 levels.
     */
    fun isPinMismatch(throwable: Throwable?): Boolean {
        var cause = throwable
        var depth = 0
        while (cause != null && depth++ < 10) {
            if (cause is PinMismatchException) return true
            cause = cause.cause
        }
        return false
    }

    private fun digest(certificate: X509Certificate): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(certificate.encoded)

    /** Thrown when a presented certificate is not the one the user paired with. */
    class PinMismatchException(message: String) : CertificateException(message)

    /**
     * Accepts the peer only when its certificate hashes to the pin. No chain building, no
     * validity window, no name: trust is the hash and nothing else.
     */
    private class PinTrustManager(private val expected: ByteArray) : X509TrustManager {
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            if (chain.isNullOrEmpty()) throw CertificateException("Empty certificate chain")
            val actual = digest(chain[0])
            if (!MessageDigest.isEqual(actual, expected)) {
                throw PinMismatchException("Certificate does not match the pin")
            }
        }

        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            // this side never authenticates clients.
            throw CertificateException("Client certificates are not accepted")
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    private class PinHostnameVerifier(private val expected: ByteArray) : HostnameVerifier {
        override fun verify(hostname: String?, session: SSLSession?): Boolean = try {
            val cert = session?.peerCertificates?.firstOrNull() as? X509Certificate
            cert != null && MessageDigest.isEqual(digest(cert), expected)
        } catch (e: Exception) {
            // no usable peer certificate: the peer cannot be the pinned host.
            false
        }
    }
}
