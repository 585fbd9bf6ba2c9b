/*
 * Builds the Ogg pages of one Opus stream in an order the checks enforce: header once, packet per
 * Opus packet, then finish once. Each call returns complete pages carrying the writer's serial and
 * a sequence number that grows by one per page, continuation pages included. The granule position
 * advances by the 48 kHz sample count read from each packet's TOC byte.
 */
package se.cylaria.viska.voice.audio

import java.io.ByteArrayOutputStream
import java.security.SecureRandom

/** Minimal Ogg Opus page writer; samples for the granule come from the Opus toc. */
class OggOpusWriter(
    private val preSkip: Int = 312,
    private val serial: Int = random.nextInt(),
) {
    private var sequence = 0
    /**
     * Running total of 48 kHz samples, stamped on each audio page.
     */
    private var granule = 0L
    private var started = false
    private var finished = false

    fun header(): ByteArray {
        check(!started)
        started = true
        // OpusHead: version 1, one channel, pre-skip, input rate 16000 Hz, zero output gain,
        // mapping family 0.
        val head =
            ByteArrayOutputStream().apply {
                write("OpusHead".toByteArray(Charsets.US_ASCII))
                write(1)
                write(1)
                writeLittleEndian(preSkip, 2)
                writeLittleEndian(16_000, 4)
                writeLittleEndian(0, 2)
                write(0)
            }.toByteArray()
        val vendor = "Viska Voice".toByteArray(Charsets.US_ASCII)
        // OpusTags with the vendor string and an empty comment list.
        val tags =
            ByteArrayOutputStream().apply {
                write("OpusTags".toByteArray(Charsets.US_ASCII))
                writeLittleEndian(vendor.size, 4)
                write(vendor)
                writeLittleEndian(0, 4)
            }.toByteArray()
        // Only the head page sets the beginning-of-stream flag (2).
        return page(head, flags = 2, granule = 0) + page(tags, flags = 0, granule = 0)
    }

    fun packet(data: ByteArray): ByteArray {
        check(started && !finished && data.isNotEmpty())
        granule += samples(data)
        return page(data, flags = 0, granule = granule)
    }

    fun finish(): ByteArray {
        check(started && !finished)
        finished = true
        // An empty packet whose page carries the end-of-stream flag (4) and the final granule.
        return page(ByteArray(0), flags = 4, granule = granule)
    }

    /**
     * Splits the packet into lacing values of 255 plus a final remainder below 255, at most 255
     * per page. A longer packet continues on further pages flagged 1. A 300-byte packet gives
     * lacing [255, 45] and a 27 + 2 + 300 = 329-byte page; an empty packet gives a single 0.
     */
    private fun page(packet: ByteArray, flags: Int, granule: Long): ByteArray {
        val out = ByteArrayOutputStream()
        var offset = 0
        var continuation = false
        while (true) {
            val lengths = ArrayList<Int>(255)
            var remaining = packet.size - offset
            while (remaining >= 255 && lengths.size < 255) {
                lengths += 255
                remaining -= 255
            }
            val last = lengths.size < 255
            if (last) lengths += remaining
            val length = lengths.sum()
            val data = ByteArray(27 + lengths.size + length)
            "OggS".toByteArray(Charsets.US_ASCII).copyInto(data, 0, 0, 4)
            data[4] = 0
            data[5] = ((if (continuation) 1 else 0) or
                (if (offset == 0) flags and 2 else 0) or
                (if (last) flags and 4 else 0)).toByte()
            // Granule -1 marks a page on which no packet ends.
            put(data, 6, if (last) granule else -1, 8)
            put(data, 14, serial.toLong(), 4)
            put(data, 18, (sequence++).toLong(), 4)
            data[26] = lengths.size.toByte()
            lengths.forEachIndexed { index, value -> data[27 + index] = value.toByte() }
            packet.copyInto(data, 27 + lengths.size, offset, offset + length)
            // The checksum field at 22 is still zero when the CRC runs over the page.
            put(data, 22, crc(data).toLong(), 4)
            out.write(data)
            offset += length
            continuation = true
            if (last) return out.toByteArray()
        }
    }

    private fun put(data: ByteArray, at: Int, value: Long, count: Int) =
        repeat(count) { data[at + it] = (value ushr (8 * it)).toByte() }

    /**
     * CRC-32 over the whole page, most significant bit first, initial value 0, polynomial
     * 0x04c11db7.
     */
    private fun crc(data: ByteArray): Int {
        var checksum = 0
        data.forEach { byte ->
            checksum = checksum xor ((byte.toInt() and 0xFF) shl 24)
            repeat(8) {
                checksum =
                    if (checksum < 0) (checksum shl 1) xor 0x04c11db7 else checksum shl 1
            }
        }
        return checksum
    }

    companion object {
        /**
         * The top five TOC bits select the frame length in 48 kHz samples, and the low two bits
         * the frame count; code 3 reads the count from the next byte's low six bits. TOC 0x08
         * gives config 1: 960 samples, one frame.
         */
        fun samples(packet: ByteArray): Long {
            require(packet.isNotEmpty())
            val first = packet[0].toInt() and 0xFF
            val frame =
                when {
                    first ushr 3 < 12 -> intArrayOf(480, 960, 1920, 2880)[(first ushr 3) and 3]
                    first ushr 3 < 16 -> if ((first ushr 3) and 1 == 0) 480 else 960
                    else -> intArrayOf(120, 240, 480, 960)[(first ushr 3) and 3]
                }
            val frames =
                when (first and 3) {
                    0 -> 1
                    1, 2 -> 2
                    else -> {
                        require(packet.size >= 2)
                        packet[1].toInt() and 0x3F
                    }
                }
            // Rejects counts outside 1..48 and packets longer than 5760 samples.
            require(frames in 1..48 && frames * frame <= 5_760)
            return (frames * frame).toLong()
        }

        /**
         * One shared generator supplies the default serial of each writer.
         */
        private val random = SecureRandom()
    }
}

/**
 * Writes the low count bytes of value, least significant first.
 */
internal fun ByteArrayOutputStream.writeLittleEndian(value: Int, count: Int) {
    repeat(count) { write((value ushr (8 * it)) and 0xFF) }
}
