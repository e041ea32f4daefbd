/*
 * Draws one chip of a string list by index and marks it selected when its text equals the shared
 * selectedChip value. Tapping it runs a ChipSelectAction that writes the chip into that state, so
 * chips reading that state are recomposed with the new selection.
 */
package fr.brivetor.zapi.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ChipsItemContent(
    private val items: List<String>,
    private val selectedChip: MutableState<String>,
) {

    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws IndexOutOfBoundsException if index is outside items.
        val chip = items[index]
        // Compares by text, so duplicate strings all show as selected.
        val selected = chip == selectedChip.value
        // Keyed on chip, so the action is rebuilt when the chip text at this index changes.
        val onSelect = remember(chip) { ChipSelectAction(chip, selectedChip) }
        // Clip comes before background so the fill follows the rounded corners. Padding follows
        // clickable, so the padded area is also tappable.
        Text(
            text = chip,
            modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(if (selected) Accent else CurrentBg)
                .clickable(onClick = onSelect)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            color = if (selected) Bg else TextColor,
            fontSize = 13.sp,
        )
    }
}
