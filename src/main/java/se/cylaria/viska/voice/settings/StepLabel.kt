/*
 * Picks the forward-button text for a wizard row from a shared step state; because the state is
 * read during composition, the label recomposes whenever the step changes.
 */
package se.cylaria.viska.voice.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import se.cylaria.viska.voice.R

/** WELCOME reads wizard_start, DONE wizard_finish, every other step wizard_next. */
internal class StepLabel(
    private val step: MutableState<Step>,
) {
    /**
     * As a RowScope extension, Label can only be called inside a Row, such as a button's content.
     */
    @Composable
    fun RowScope.Label() {
        Text(
            stringResource(
                when (step.value) {
                    Step.WELCOME -> R.string.wizard_start
                    Step.DONE -> R.string.wizard_finish
                    else -> R.string.wizard_next
                },
            ),
        )
    }
}
