/*
 * Wraps AudioEncoders as a function from a set of option strings to an encoder, so callers depend
 * only on a function type.
 */
package se.cylaria.viska.voice.session

import se.cylaria.viska.voice.audio.AudioEncoder
import se.cylaria.viska.voice.audio.AudioEncoders

/** Delegates encoder creation to [AudioEncoders.create]. */
internal class AudioEncoderFactory(
    private val encoders: AudioEncoders,
) : (Set<String>) -> AudioEncoder {
    override fun invoke(options: Set<String>): AudioEncoder = encoders.create(options)
}
