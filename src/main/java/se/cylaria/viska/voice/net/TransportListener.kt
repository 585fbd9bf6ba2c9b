/*
 * Receives a connection's open, incoming text, failure-with-reason and close events.
 */
package se.cylaria.viska.voice.net

import se.cylaria.viska.voice.ui.UiText

interface TransportListener {
    fun onOpen()
    fun onText(text: String)
    fun onFailure(reason: UiText)
    fun onClosed()
}
