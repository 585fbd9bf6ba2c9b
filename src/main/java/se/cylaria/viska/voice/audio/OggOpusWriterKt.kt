package se.cylaria.viska.voice.audio

import java.io.ByteArrayOutputStream

/**
 * Writes the lowest count bytes little-endian; higher bytes are dropped.
 */
internal fun ByteArrayOutputStream.little(value: Int, count: Int) {
    repeat(count) { write((value ushr (8 * it)) and 0xFF) }
}
