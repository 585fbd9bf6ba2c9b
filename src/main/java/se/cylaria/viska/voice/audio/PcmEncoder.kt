/*
 * Returns each PCM block unchanged and has nothing to flush or free.
 */
package se.cylaria.viska.voice.audio

/** PCM16LE passthrough encoder. */
class PcmEncoder : AudioEncoder {
    override val codec = "pcm16"

    override fun encode(pcm: ByteArray) = pcm

    override fun finish() = ByteArray(0)

    override fun release() = Unit
}
