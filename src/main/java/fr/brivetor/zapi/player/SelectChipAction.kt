/*
 * Click action that writes its chip into the shared selection state, replacing any earlier pick.
 */
package fr.brivetor.zapi.player

import androidx.compose.runtime.MutableState

internal class SelectChipAction(private val chip: String, private val selectedChip: MutableState<String?>) : () -> Unit {
    override fun invoke() { selectedChip.value = chip }
}
