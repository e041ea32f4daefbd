/*
 * Sets the shared selected-chip state to this chip's string when invoked.
 */
package fr.brivetor.zapi.phone

import androidx.compose.runtime.MutableState

class ChipSelectAction(
    private val chip: String,
    private val selectedChip: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedChip.value = chip
    }
}
