package se.cylaria.viska.voice.net

import se.cylaria.viska.voice.ui.UiText

/** Resultat av en hälsokontroll mot servern. */
data class HealthResult(
    val ok: Boolean,
    val rttMs: Long?,
    val ready: Boolean = false,
    val model: String? = null,
    val device: String? = null,
    // null = okänd (fältet saknas i svaret).
    val proofread: Boolean? = null,
    val proofreadReason: String? = null,
    val error: UiText? = null,
    // Funktioner som servern anger i fältet "features".
    val features: Set<String> = emptySet(),
)
