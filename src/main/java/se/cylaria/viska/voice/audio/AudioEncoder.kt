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

/**
 * Returns the first offset of marker, or -1 when absent or when marker is longer than the array.
 */
internal fun ByteArray.indexOfMarker(marker: ByteArray): Int {
    for (i in 0..(size - marker.size)) {
        if (marker.indices.all { this[i + it] == marker[it] }) return i
    }
    return -1
}

internal fun ByteArray.startsWithMarker(marker: ByteArray) = indexOfMarker(marker) == 0
