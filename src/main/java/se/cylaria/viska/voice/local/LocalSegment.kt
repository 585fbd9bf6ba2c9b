package se.cylaria.viska.voice.local

/**
 * A transcription segment with timing.
 *
 * @property text The segment text
 * @property t0Ms Segment start in ms
 * @property t1Ms Segment end in ms
 */
data class LocalSegment(
    val text: String,
    val t0Ms: Long,
    val t1Ms: Long,
)
