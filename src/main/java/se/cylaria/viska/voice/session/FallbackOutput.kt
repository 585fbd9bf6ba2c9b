/*
 * Callbacks for copying text and signalling copied or nothing-heard outcomes.
 */
package se.cylaria.viska.voice.session

interface FallbackOutput {
    fun copyToClipboard(text: String)
    fun notifyCopied()
    fun notifyNothingHeard()
}
