package se.cylaria.viska.voice.audio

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
