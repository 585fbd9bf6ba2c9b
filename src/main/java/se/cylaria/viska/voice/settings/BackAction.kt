/*
 * Moves a shared wizard step state back to the previous enum entry, and does nothing at the first.
 */
package se.cylaria.viska.voice.settings

import androidx.compose.runtime.MutableState
import kotlin.enums.EnumEntries

/** Go back one step. */
internal class BackAction(
    private val index: Int,
    private val steps: EnumEntries<Step>,
    private val step: MutableState<Step>,
) : () -> Unit {
    override fun invoke() { if (index > 0) step.value = steps[index - 1] }
}
