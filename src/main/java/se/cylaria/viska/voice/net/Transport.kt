package se.cylaria.viska.voice.net

import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException

/** Transport factory. */
fun interface Transport {
    /** Opens a connection to [url] and reports its events to [listener]. */
    @Throws(KeyManagementException::class, NoSuchAlgorithmException::class)
    fun open(url: String, token: String, pin: String, listener: TransportListener): Connection
}
