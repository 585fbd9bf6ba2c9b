/*
 * Runs PCM blocks through an Android MediaCodec Opus encoder and wraps each compressed packet in
 * Ogg pages through an OggOpusWriter, returning the bytes each call produced. encode queues input
 * and drains ready output without blocking, finish queues end-of-stream and blocks until the codec
 * reports it, and release frees the codec. The Ogg header is held back until the first audio
 * packet or finish, so pre-skip found in the codec's config data can replace the default.
 */
package se.cylaria.viska.voice.audio

import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Opus 16 kHz mono 24 kbit/s packed in a minimal Ogg bitstream. */
class OggOpusEncoder : AudioEncoder {
    override val codec = "opus"

    private val codecInstance: MediaCodec =
        MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)
    /**
     * Pre-skip written into OpusHead; readCsd may replace it until the header has been emitted.
     */
    private var preSkip = 312
    private var writer: OggOpusWriter? = null
    /**
     * Set once the header pages are written; from then on writer is non-null and config data no
     * longer changes preSkip.
     */
    private var emitted = false
    /**
     * Set by finish so no input can follow end-of-stream.
     */
    private var ended = false
    private var released = false
    private val info = MediaCodec.BufferInfo()
    /**
     * Count of 16-bit samples queued so far, used to derive presentation times.
     */
    private var submittedSamples = 0L

    /**
     * If configure or start throws, the codec is freed before the error propagates; AudioEncoders
     * catches that error and falls back to PCM.
     */
    init {
        try {
            val format =
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, sampleRate, 1).apply {
                    setInteger(MediaFormat.KEY_BIT_RATE, 24_000)
                }
            codecInstance.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codecInstance.start()
        } catch (error: Exception) {
            codecInstance.release()
            throw error
        }
    }

    override fun encode(pcm: ByteArray): ByteArray {
        check(!ended && !released)
        require(pcm.size % 2 == 0)
        val out = java.io.ByteArrayOutputStream()
        var offset = 0
        while (offset < pcm.size) {
            // Waits up to 10 ms for an input slot; when none is free, pending output is drained to
            // make room and the wait is retried.
            val bufferIndex = codecInstance.dequeueInputBuffer(10_000)
            if (bufferIndex < 0) {
                drain(out, untilEnd = false)
                continue
            }
            val inputBuffer = codecInstance.getInputBuffer(bufferIndex) ?: error("No encoder input buffer")
            inputBuffer.clear()
            // Only whole 16-bit samples (2 bytes) are queued.
            val count = minOf(inputBuffer.remaining() and 1.inv(), pcm.size - offset)
            // Fails instead of looping forever if the slot cannot hold even one sample.
            check(count > 0)
            inputBuffer.put(pcm, offset, count)
            // Timestamps are microseconds: after 16_000 queued samples, 16_000 * 1_000_000 /
            // 16_000 = 1_000_000, one second.
            codecInstance.queueInputBuffer(
                bufferIndex,
                0,
                count,
                submittedSamples * 1_000_000 / sampleRate,
                0,
            )
            // Two bytes per mono sample.
            submittedSamples += count / 2
            offset += count
            drain(out, untilEnd = false)
        }
        // A last non-blocking drain picks up packets finished during the final queue.
        drain(out, untilEnd = false)
        return out.toByteArray()
    }

    override fun finish(): ByteArray {
        check(!ended && !released)
        // Set first, so a second finish or a later encode fails the check even if this call
        // throws.
        ended = true
        val out = java.io.ByteArrayOutputStream()
        while (true) {
            val bufferIndex = codecInstance.dequeueInputBuffer(10_000)
            if (bufferIndex < 0) {
                drain(out, untilEnd = false)
                continue
            }
            // An empty buffer that carries only the end-of-stream flag, stamped at the end of the
            // queued audio.
            codecInstance.queueInputBuffer(
                bufferIndex,
                0,
                0,
                submittedSamples * 1_000_000 / sampleRate,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM,
            )
            break
        }
        // Blocks until the codec's end-of-stream buffer arrives, writing any remaining packets.
        drain(out, untilEnd = true)
        // A clip that yielded no audio packet still gets both header pages before the closing
        // page.
        ensureHeader(out)
        out.write(checkNotNull(writer).finish())
        return out.toByteArray()
    }

    private fun ensureHeader(out: java.io.ByteArrayOutputStream) {
        if (!emitted) {
            emitted = true
            val oggWriter = OggOpusWriter(preSkip = preSkip).also { writer = it }
            out.write(oggWriter.header())
        }
    }

    /**
     * With untilEnd false, it returns as soon as nothing is ready. With untilEnd true, it waits 10
     * ms per try and returns only on the end-of-stream buffer. It gives up after 500 consecutive
     * empty tries (about five seconds), and the count resets whenever a buffer arrives.
     */
    private fun drain(out: java.io.ByteArrayOutputStream, untilEnd: Boolean) {
        var endRetries = 0
        while (true) {
            val bufferIndex = codecInstance.dequeueOutputBuffer(info, if (untilEnd) 10_000L else 0L)
            when {
                bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    readFormat(codecInstance.outputFormat)
                    continue
                }
                bufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    if (!untilEnd) return
                    if (++endRetries >= 500) error("Opus EOS timed out")
                    continue
                }
                // Other informational codes carry no buffer and are skipped.
                bufferIndex < 0 -> continue
            }
            val isCodecConfig = (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
            val isEnd = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
            if (info.size > 0) {
                val outputBuffer = codecInstance.getOutputBuffer(bufferIndex) ?: error("No encoder output buffer")
                outputBuffer.position(info.offset)
                outputBuffer.limit(info.offset + info.size)
                val packet = ByteArray(info.size)
                outputBuffer.get(packet)
                // Config buffers only feed pre-skip detection; every other non-empty buffer is one
                // Opus packet and gets its own Ogg page.
                if (isCodecConfig) readCsd(packet) else {
                    ensureHeader(out)
                    out.write(checkNotNull(writer).packet(packet))
                }
            }
            // Every dequeued buffer is handed back, empty ones included, such as a bare
            // end-of-stream buffer.
            codecInstance.releaseOutputBuffer(bufferIndex, false)
            if (isEnd) return
            endRetries = 0
        }
    }

    /**
     * A format change can carry codec config as csd-0 to csd-2; each is copied through a duplicate
     * so the format's own buffer position is untouched.
     */
    private fun readFormat(format: MediaFormat) {
        for (key in listOf("csd-0", "csd-1", "csd-2")) {
            if (format.containsKey(key)) {
                val buf = format.getByteBuffer(key) ?: continue
                val bytes = ByteArray(buf.remaining())
                buf.duplicate().get(bytes)
                readCsd(bytes)
            }
        }
    }

    /**
     * An OpusHead is tried first, and an AOPUSDLY block only when none is found. AOPUSHDR and
     * AOPUSDLY blocks are laid out as an 8-byte marker, an 8-byte length in native byte order,
     * then the payload at offset 16.
     */
    private fun readCsd(data: ByteArray) {
        if (emitted) return
        // Locate the OpusHead packet, either inside an AOPUSHDR block (with
        // its length checked against the buffer) or at the start of the buffer.
        val hdr = "AOPUSHDR".toByteArray()
        val headStart = data.indexOfMarker(hdr).let { at ->
            if (at < 0 || at + 16 > data.size) {
                val whole = "OpusHead".toByteArray()
                return@let if (data.startsWithMarker(whole)) 0 else -1
            }
            val length = ByteBuffer.wrap(data, at + 8, 8).order(ByteOrder.nativeOrder()).long
            val payload = at + 16
            if (length < 12 || length > data.size || payload + length > data.size) return@let -1
            if (!data.copyOfRange(payload, payload + 8).contentEquals("OpusHead".toByteArray())) {
                return@let -1
            }
            payload
        }
        // OpusHead stores pre-skip little-endian in bytes 10 and 11, so at least 12 bytes are
        // needed.
        if (headStart >= 0 && headStart + 12 <= data.size &&
            data.copyOfRange(headStart, headStart + 8)
                .contentEquals("OpusHead".toByteArray())
        ) {
            preSkip = (data[headStart + 10].toInt() and 0xFF) or
                ((data[headStart + 11].toInt() and 0xFF) shl 8)
            return
        }
        val delay = "AOPUSDLY".toByteArray()
        var at = data.indexOfMarker(delay)
        if (at >= 0 && at + 24 <= data.size) {
            val size = ByteBuffer.wrap(data, at + 8, 8).order(ByteOrder.nativeOrder()).long
            if (size == 8L) {
                val nanos = ByteBuffer.wrap(data, at + 16, 8).order(ByteOrder.nativeOrder()).long
                if (nanos in 0..1_000_000_000) {
                    // The delay is in nanoseconds and pre-skip counts 48 kHz samples: 10_000_000
                    // ns gives 10_000_000 * 48_000 / 1_000_000_000 = 480.
                    preSkip = (nanos * 48_000 / 1_000_000_000).toInt()
                }
            }
        }
    }

    /**
     * Only the first call acts; later calls return at once.
     */
    override fun release() {
        if (released) return
        released = true
        // stop() may throw if the codec is not in a started state; the codec
        // is released regardless.
        try {
            codecInstance.stop()
        } catch (_: IllegalStateException) {
        } finally {
            codecInstance.release()
        }
    }

    private companion object {
        const val sampleRate = 16_000
    }
}
