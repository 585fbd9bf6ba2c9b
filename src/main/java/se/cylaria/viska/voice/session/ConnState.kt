/*
 * Models the connection as four states; Connecting and Connected carry the server, and Failed
 * carries a user-facing reason.
 */
package se.cylaria.viska.voice.session

import se.cylaria.viska.voice.net.ServerConfig
import se.cylaria.viska.voice.ui.UiText

sealed interface ConnState {
    data object None : ConnState
    data class Connecting(val server: ServerConfig) : ConnState
    data class Connected(val server: ServerConfig) : ConnState
    data class Failed(val reason: UiText) : ConnState
}
