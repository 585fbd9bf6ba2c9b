package se.cylaria.viska.voice.local

/**
 * Cuts leading and trailing silence off a recording, keeping a short pad
 * around the detected speech.
 */
object SpeechTrimmer {

    /**
     * The trimmed recording and how much was removed, for aligning timestamps;
     * null when the recording is empty or no speech is found.
     */
    fun trim(pcm: FloatArray, detector: SpeechDetector): TrimmedAudio? {
        if (pcm.isEmpty()) return null
        val edges = detector.segments(pcm)
        // An odd count throws IllegalArgumentException instead of guessing a boundary.
        require(edges.size % 2 == 0) { "VAD returned unpaired boundaries" }
        if (edges.isEmpty()) return null

        val start = edges.first()
        val end = edges.last()

        // Start at 1.0 s gives 16000 - 4800 = 11200; the result is clamped to 0..pcm.size.
        val from = maxOf(
            0, minOf(pcm.size, (start * SAMPLE_RATE_HZ).toInt() - PAD_SAMPLES),
        )
        // Never below from, so copyOfRange is never given a reversed range.
        val to = maxOf(
            from, minOf(pcm.size, (end * SAMPLE_RATE_HZ).toInt() + PAD_SAMPLES),
        )

        val kept = pcm.copyOfRange(from, to)
        // Rounded down; from = 11200 gives 700 ms.
        val offsetMs = from * 1000L / SAMPLE_RATE_HZ
        return TrimmedAudio(kept, offsetMs)
    }

    private const val SAMPLE_RATE_HZ = 16000

    /** Samples kept before the first and after the last detected speech (0.3 s). */
    private const val PAD_SAMPLES = 4800
}
