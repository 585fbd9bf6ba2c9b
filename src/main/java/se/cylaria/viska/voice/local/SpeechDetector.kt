package se.cylaria.viska.voice.local

/**
 * Something that can find speech in a waveform. Returns speech boundaries in
 * seconds, as start/end pairs.
 */
fun interface SpeechDetector {
    /**
     * Callers require an even-length result; an empty array means no speech.
     */
    fun segments(pcm: FloatArray): FloatArray
}
