// Stand-in for the phone's microphone: Robolectric's AudioRecord reads the samples of a recording
// (16 kHz mono 16-bit, from a WAV in stubs/audio), paced like a live microphone, then silence.
package se.cylaria.viska.voice.stubs

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.shadows.ShadowAudioRecord

object StandInMicrophone {
    /** The PCM samples of stubs/audio/[name].wav (its `data` chunk). */
    fun wav(name: String = "dictation"): ByteArray {
        val bytes = File(System.getProperty("viska.stubs", "stubs"), "audio/$name.wav").readBytes()
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var at = 12
        while (at + 8 <= bytes.size) {
            val id = String(bytes, at, 4, Charsets.US_ASCII)
            val size = buf.getInt(at + 4)
            if (id == "data") return bytes.copyOfRange(at + 8, minOf(bytes.size, at + 8 + size))
            at += 8 + size
        }
        error("no data chunk in $name.wav")
    }

    /** Every AudioRecord from now on hears [pcm] in real time, then silence until it is stopped. */
    fun play(pcm: ByteArray) {
        // Robolectric asks the provider on every read, so each AudioRecord keeps its own source.
        val sources = java.util.WeakHashMap<android.media.AudioRecord, ShadowAudioRecord.AudioRecordSource>()
        ShadowAudioRecord.setSourceProvider { record -> synchronized(sources) { sources.getOrPut(record) { source(pcm) } } }
    }

    private fun source(pcm: ByteArray): ShadowAudioRecord.AudioRecordSource {
        var pos = 0
        return object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // 16 kHz mono 16-bit is 32 bytes a millisecond.
                Thread.sleep((sizeInBytes / 32).toLong())
                val n = minOf(sizeInBytes, pcm.size - pos).coerceAtLeast(0)
                System.arraycopy(pcm, pos, audioData, offsetInBytes, n)
                audioData.fill(0, offsetInBytes + n, offsetInBytes + sizeInBytes)
                pos += n
                return sizeInBytes
            }
        }
    }

    /** A microphone that hears nothing. */
    fun silence() = play(ByteArray(0))
}
