package se.cylaria.viska.voice.session

/**
 * Snapshot of the endpoint's last health probe. `rttMs` may be null;
 * `checked == false` means no probe result is available yet.
 */
data class HealthStatus(
    val label: String?,
    val rttMs: Long?,
    val online: Boolean,
    val checked: Boolean,
    /** Capabilities reported by the last probe. */
    val features: Set<String> = emptySet(),
)
