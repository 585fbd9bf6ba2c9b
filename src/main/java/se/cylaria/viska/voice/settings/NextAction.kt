/*
 * Moves a shared wizard step state to the next enum entry; at the last entry it calls onFinish
 * instead and leaves the step unchanged.
 */
package se.cylaria.viska.voice.settings

import androidx.compose.runtime.MutableState
import kotlin.enums.EnumEntries

/** Advance one step; [onFinish] ends the wizard. */
internal class NextAction(
    private val index: Int,
    private val steps: EnumEntries<Step>,
    private val onFinish: () -> Unit,
    private val step: MutableState<Step>,
) : () -> Unit {
    override fun invoke() { if (index < steps.lastIndex) step.value = steps[index + 1] else onFinish() }
}
