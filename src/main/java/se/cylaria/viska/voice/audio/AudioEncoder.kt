package se.cylaria.viska.voice.audio

/**
 * Encodes a stream of PCM16LE 16 kHz mono blocks. One encoder per clip;
 * call [encode] for each recorded block, [finish] once at stop, [release]
 * always.
 */
interface AudioEncoder {
    /**
     * Format label of the output; the shown encoders use "opus" and "pcm16".
     */
    val codec: String

    fun encode(pcm: ByteArray): ByteArray

    fun finish(): ByteArray

    fun release()
}
