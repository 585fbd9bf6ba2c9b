package se.cylaria.viska.voice.net

import se.cylaria.viska.voice.ui.UiText

/** Outcome of querying which models the backend is serving. */
sealed interface ModelsResult {
    data class Ok(val info: ModelsInfo) : ModelsResult
    data object NotAvailable : ModelsResult
    data class Failed(val error: UiText) : ModelsResult
}
