package se.cylaria.viska.voice.net

/**
 * The server back-channel: send text and binary messages, watch queue depth
 * for backpressure, and tear down.
 */
interface Connection {
    /** Bytes queued but not yet handed to the socket; ~0 means the last message left. */
    fun queuedBytes(): Long
    /**
     * Messages wait in the queue counted by queuedBytes(), so large sends raise it.
     */
    fun sendText(text: String): Boolean
    fun sendBinary(data: ByteArray): Boolean
    fun close()
    fun abort()
}
