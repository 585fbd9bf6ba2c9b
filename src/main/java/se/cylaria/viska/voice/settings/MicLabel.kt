/*
 * Renders a row label whose string resource follows a shared microphone-granted state; reading
 * that state during composition makes the wording change when it flips.
 */
package se.cylaria.viska.voice.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import se.cylaria.viska.voice.R

/** Microphone-step label — whether the mic is already granted decides the wording. */
internal class MicLabel(
    private val micGranted: MutableState<Boolean>,
) {
    /**
     * As a RowScope extension, Label can only be called inside a Row's content, such as a
     * button's.
     */
    @Composable
    fun RowScope.Label() {
        Text(
            stringResource(
                if (micGranted.value) R.string.microphone_allowed
                else R.string.grant_microphone,
            ),
        )
    }
}
