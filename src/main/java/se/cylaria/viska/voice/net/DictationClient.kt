package se.cylaria.viska.voice.net

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * The [Transport] over an OkHttp WebSocket. The token goes as a bearer header; a server
 * with a pin is reached through [PinnedTls.client].
 */
class DictationClient(
    private val client: OkHttpClient = OkHttpClient(),
) : Transport {

    override fun open(url: String, token: String, pin: String, listener: TransportListener): Connection {
        val http = if (pin.isEmpty()) client else PinnedTls.client(client, pin)
        val request = Request.Builder().url(url).header("Authorization", "Bearer $token").build()
        val socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = listener.onOpen()

            override fun onMessage(webSocket: WebSocket, text: String) = listener.onText(text)

            // The listener takes text frames only, so binary frames are dropped.
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {}

            // The server closed its side: answer its close so onClosed follows.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = listener.onClosed()

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                listener.onFailure(ConnectionErrors.describe(t, url, pin))
        })
        return object : Connection {
            override fun queuedBytes(): Long = socket.queueSize()
            override fun sendText(text: String): Boolean = socket.send(text)
            override fun sendBinary(data: ByteArray): Boolean = socket.send(data.toByteString())
            override fun close() {
                socket.close(1000, null)
            }
            override fun abort() = socket.cancel()
        }
    }
}
