/*
 * An update check ends as an available version with a download URL, up to date, or failed with a
 * UiText message.
 */
package se.cylaria.viska.voice.net

import se.cylaria.viska.voice.ui.UiText

/** Outcome of an update check. */
sealed interface UpdateResult {
    data class Available(val version: String, val url: String = UpdateChecker.DOWNLOAD_URL) : UpdateResult
    data object UpToDate : UpdateResult
    data class Failed(val message: UiText) : UpdateResult
}
