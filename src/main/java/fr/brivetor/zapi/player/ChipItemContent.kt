/*
 * Draws one selectable text chip in a lazy list. It reads the chip by index and compares it with a
 * shared selection state. Tapping stores that chip in the state, which recomposes every chip that
 * reads it.
 */
package fr.brivetor.zapi.player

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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ChipItemContent(private val items: List<String>, private val selectedChip: MutableState<String?>) {
    /**
     * The index must lie within items, or the lookup throws.
     */
    @Composable fun invoke(scope: LazyItemScope, index: Int) {
        val chip = items[index]
        // Comparison is by string value, so duplicate labels in items all show as selected
        // together.
        val isSel = chip == selectedChip.value
        Text(
            text = chip,
            color = if (isSel) Color(0xFF111111) else TextColor,
            fontSize = 13.sp,
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(if (isSel) Accent else CurrentBg)
                .clickable(onClick = remember(chip) { SelectChipAction(chip, selectedChip) })
                .padding(horizontal = 12.dp, vertical = 6.dp),
        )
    }
}
