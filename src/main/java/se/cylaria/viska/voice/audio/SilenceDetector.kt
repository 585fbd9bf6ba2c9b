package se.cylaria.viska.voice.audio

import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Avgör när användaren slutat tala baserat på RMS-energi per inspelningsbildruta.
 *
 * De tre första bildrutorna kalibrerar ett brusgolv. Tal kräver att signalen når både
 * [minSpeechRms] och [speechFactor] × brusgolvet. När tal detekterats och signalen sedan
 * legat under tröskeln i [silenceMs] ms rapporteras tystnad. När `silenceMs <= 0` triggas
 * detektorn aldrig.
 *
 * @property silenceMs tystnad efter tal, millisekunder (`<= 0` = avaktivera)
 * @property frameMs inspelningsbildrutans längd, millisekunder
 * @property minSpeechRms lägsta talsignal i absoluta RMS-enheter
 * @property speechFactor multipel av brusgolvet som talets signal ska nå
 */
class SilenceDetector(
    private val silenceMs: Long,
    private val frameMs: Long = 100L,
    private val minSpeechRms: Double = 300.0,
    private val speechFactor: Double = 3.0,
) {
    private var calibrationFrames = 0

    /** Brusgolv (RMS), visas i felsökningsvyn för att kunna justera `minSpeechRms`. */
    var noiseFloor = 100.0
        private set

    /** Senast beräknade bildrutans RMS — för att visa nivån live (VU-mätaren). */
    var lastRms = 0.0
        private set
    private var silentMs = 0L

    /** True efter en detekterad talaktivitet (efter att kalibreringen var klar). */
    var speechDetected = false
        private set

    /**
     * Matar in en PCM-bildruta (16-bit little endian); [length] begränsar hur många byte av
     * [pcm] som används. Returnerar `true` när tystnaden efter tal varat i [silenceMs] ms.
     */
    fun onFrame(pcm: ByteArray, length: Int = pcm.size): Boolean {
        val rms = rms(pcm, length)
        lastRms = rms
        // Kalibreringsfasen lär brusgolvet från de första bildrutorna (golv 20).
        if (calibrationFrames < 3) {
            val sample = rms.coerceAtLeast(20.0)
            noiseFloor =
                if (calibrationFrames == 0) sample
                else noiseFloor * 0.5 + sample * 0.5
            calibrationFrames++
            return false
        }
        // Talets signal måste sticka ut både i absoluta tal och jämfört med brusgolvet.
        val speakThreshold = maxOf(minSpeechRms, noiseFloor * speechFactor)
        if (rms >= speakThreshold) {
            speechDetected = true
            // Any loud frame restarts the count, so the silence must be continuous.
            silentMs = 0L
        } else {
            // Brusgolvet följer bakgrunden: snabbt nedåt (0,8/0,2), långsamt uppåt (0,98/0,02).
            noiseFloor =
                if (rms < noiseFloor) (noiseFloor * 0.8 + rms * 0.2).coerceAtLeast(20.0)
                else (noiseFloor * 0.98 + rms * 0.02).coerceAtLeast(20.0)
            // Silence counts only after speech. Time grows by `frameMs` per quiet frame, so it
            // must match the real frame length: 1000 ms at 100 ms frames needs ten quiet frames.
            if (speechDetected) silentMs += frameMs
        }
        // This keeps returning true on every further quiet frame, since nothing resets the state.
        return silenceMs > 0 && speechDetected && silentMs >= silenceMs
    }

    companion object {
        /** RMS (energinivå) för en inspelningsbildruta i absoluta tal mot 16-bit s16 ljud. */
        fun rms(pcm: ByteArray, length: Int = pcm.size): Double {
            var sum = 0.0
            // A trailing odd byte is ignored, and `length` must not exceed `pcm.size`.
            val n = length / 2
            if (n == 0) return 0.0
            for (i in 0 until n) {
                val lo = pcm[2 * i].toInt() and 0xFF
                val hi = pcm[2 * i + 1].toInt() shl 8
                // `toShort` keeps the low 16 bits as a signed sample. For example, bytes 0x00,
                // 0x80 give −32768.
                val s = (hi or lo).toShort().toDouble()
                sum += s * s
            }
            return sqrt(sum / n)
        }

        /**
         * Mappar RMS till en VU-mätarnivå mellan 0..1 (log-skala, tystnad = 0).
         */
        fun level(rms: Double): Float {
            // This guard also avoids `log10(0)`. Full scale (32768) maps to 0 dB → 1, and 32.768
            // maps to −60 dB → 0.
            if (rms <= 1.0) return 0f
            val db = 20.0 * log10(rms / 32768.0)
            // −60 dB … 0 dB mappas till 0..1
            val norm = ((db + 60.0) / 60.0).coerceIn(0.0, 1.0)
            return norm.toFloat()
        }
    }
}
