/*
 * Turns a connection failure into a user-facing message by checking whether a pin is set, whether
 * the URL's host is a private IPv4 address, and which exception types occur in the cause chain.
 * Branches are tried in order and the first match wins; anything unmatched shows the exception's
 * message or class name.
 */
package se.cylaria.viska.voice.net

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.URI
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

import se.cylaria.viska.voice.R
import se.cylaria.viska.voice.ui.UiText

/**
 * Maps a connection failure onto a [UiText]: pinning and LAN failures get
 * guidance, everything else keeps the short technical detail.
 */
object ConnectionErrors {

    fun describe(t: Throwable, url: String, pin: String): UiText = when {
        pin.isNotEmpty() && (PinnedTls.isPinMismatch(t) || causes(t).any {
            // An unverified peer counts as a pin problem too.
            it is SSLPeerUnverifiedException
        }) -> UiText.Res(R.string.pin_mismatch)

        // Without a pin, TLS failures to a private IPv4 host suggest pairing.
        pin.isEmpty() && isPrivateIpv4(hostOf(url)) && causes(t).any {
            it is SSLHandshakeException || it is SSLPeerUnverifiedException
        } -> UiText.Res(R.string.lan_needs_pairing)

        pin.isNotEmpty() && causes(t).any {
            it is InterruptedIOException || it is ConnectException ||
                it is NoRouteToHostException
        } -> UiText.Res(R.string.lan_timeout)

        else -> UiText.Res(R.string.external_error, listOf(UiText.Raw(t.message ?: t.javaClass.simpleName)))
    }

    /**
     * At most ten links are walked, so a looping cause chain still ends.
     */
    private fun causes(t: Throwable) = generateSequence(t) { it.cause }.take(10)

    private fun hostOf(url: String): String? =
        try {
            URI(url.trim()).host
        } catch (e: Exception) {
            null
        }

    /** RFC 1918 ranges only. */
    fun isPrivateIpv4(host: String?): Boolean {
        val octets = host?.split('.')?.takeIf { it.size == 4 }
            ?.map { s ->
                s.takeIf { it.length in 1..3 && it.all(Char::isDigit) }?.toInt()?.takeIf { it in 0..255 }
                    ?: return false
            }
            ?: return false
        return octets[0] == 10 ||
            (octets[0] == 172 && octets[1] in 16..31) ||
            (octets[0] == 192 && octets[1] == 168)
    }
}
