/*
 * Draws one channel variant row by index with its label. The row gets a VariantPickAction as its
 * click handler, so a tap passes that variant's channel to onPickVariant.
 */
package fr.brivetor.zapi.phone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import fr.brivetor.zapi.data.Channel
import fr.brivetor.zapi.data.ChannelVariant

class VariantsItemContent(
    private val items: List<ChannelVariant>,
    private val onPickVariant: (Channel) -> Unit,
) {

    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val variant = items[index]
        // Rebuilt when either the callback or the variant changes.
        val onPick = remember(onPickVariant, variant) { VariantPickAction(onPickVariant, variant) }
        VariantListRow(label = variant.label, onClick = onPick)
    }
}
