package se.cylaria.viska.voice.session

/**
 * One transcribed segment with the tag of its [source] and the time it was produced.
 */
data class RecentSegment(val text: String, val source: String, val timeMillis: Long)
