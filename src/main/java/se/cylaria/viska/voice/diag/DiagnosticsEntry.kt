package se.cylaria.viska.voice.diag

/**
 * En loggad start — vad varje sökväg försökte och vilken som valdes (eller inget). Nyast sist.
 * [chosen] är stegnamnet eller null om inget steg startade.
 */
data class DiagnosticsEntry(
    val timeMillis: Long,
    val device: DeviceInfo,
    val attempts: List<AttemptRecord>,
    val chosen: String?,
)
