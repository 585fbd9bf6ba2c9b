/*
 * Checks for an update against this build's version name, stores the result in Compose state, then
 * clears the checking flag.
 */
package se.cylaria.viska.voice.settings

import androidx.compose.runtime.MutableState
import se.cylaria.viska.voice.BuildConfig
import se.cylaria.viska.voice.net.UpdateChecker
import se.cylaria.viska.voice.net.UpdateResult

internal suspend fun checkForUpdate(
    updateChecker: UpdateChecker,
    updateResult: MutableState<UpdateResult?>,
    checkingUpdate: MutableState<Boolean>
) {
    updateResult.value = updateChecker.check(BuildConfig.VERSION_NAME)
    // Cleared only after the result is stored, so observers never see checking end before the new
    // result is set.
    checkingUpdate.value = false
}
