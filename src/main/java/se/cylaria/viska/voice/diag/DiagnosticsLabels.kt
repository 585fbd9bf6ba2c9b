package se.cylaria.viska.voice.diag

/**
 * Lokaliserade rubriker för rapporttexten i [DiagnosticsFormatter.format].
 */
data class DiagnosticsLabels(
    val title: String,
    val error: String,
    val empty: String,
    val selected: String,
    val none: String,
    val attempt: String,
    val failed: String,
    val cause: String,
)
