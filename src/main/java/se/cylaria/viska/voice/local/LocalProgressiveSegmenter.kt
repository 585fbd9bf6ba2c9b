package se.cylaria.viska.voice.local

/**
 * Silence-based PCM segmenter for the local engine: accumulates mono frames, checks them in blocks
 * of 320 samples, and emits a segment at a silence of at least 9 600 samples once the buffer holds
 * at least 240 000 samples. A cut is forced at 480 000 samples. [tail] flushes the remaining partial.
 *
 * Not thread-safe.
 */
class LocalProgressiveSegmenter {
    private val samples = ArrayList<Short>(480_000)
    private var checked = 0
    private var silenceStart = -1

    /**
     * A segment of mono i16 PCM. [resetPrompt] is set when the segment ended in a silence of at
     * least 48 000 samples and tells the caller to start a fresh decoder prompt.
     */
    data class Cut(
        val pcm: ShortArray,
        val resetPrompt: Boolean = false,
    )

    /** Adds frames and returns any resulting segments. */
    fun feed(frame: ShortArray): List<Cut> {
        samples.addAll(frame.toList())
        val result = mutableListOf<Cut>()
        while (true) {
            val n = (samples.size / 320) * 320
            var cut = -1
            var reset = false
            // Only whole 320-sample blocks are scored; a partial block at the end waits for later
            // frames.
            while (checked < n) {
                var sum = 0.0
                val end = checked + 320
                var i = checked
                while (i < end) {
                    val v = samples[i].toDouble() / 32768.0
                    sum += v * v
                    i++
                }
                // RMS of samples scaled to [-1, 1); a block below 0.010 counts as silent.
                val rms = Math.sqrt(sum / 320)
                if (rms < 0.010) {
                    if (silenceStart < 0) silenceStart = checked
                    val blockEnd = checked + 320
                    if (blockEnd >= 240_000 &&
                        blockEnd - silenceStart >= 9600
                    ) {
                        // The cut falls at the end of the block that reached 9 600 silent samples
                        // (30 blocks), so the silence stays in the segment.
                        cut = blockEnd
                        reset = blockEnd - silenceStart >= 48_000
                        checked = blockEnd
                        break
                    }
                } else {
                    silenceStart = -1
                }
                checked += 320
            }
            // A forced cut may land mid-speech.
            if (cut < 0 && samples.size >= 480_000) cut = 480_000
            if (cut >= 0) {
                val seg = ShortArray(cut) { samples[it] }
                result.add(Cut(seg, reset))
                samples.subList(0, cut).clear()
                checked = (checked - cut).coerceAtLeast(0)
                // Rebases the silence run to the shortened buffer; a run starting before the cut
                // is dropped.
                silenceStart = if (silenceStart >= 0 && silenceStart >= cut) silenceStart - cut else -1
            } else {
                break
            }
        }
        return result
    }

    fun tail(): ShortArray {
        val out = ShortArray(samples.size) { samples[it] }
        samples.clear()
        checked = 0
        silenceStart = -1
        return out
    }
}
