package se.cylaria.viska.voice.local

/**
 * The result of a local transcription/recognition.
 *
 * @property text The transcribed text
 * @property segments Per-segment timestamps
 */
data class LocalResult(
    val text: String,
    val segments: List<LocalSegment>,
)
