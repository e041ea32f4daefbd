package fr.brivetor.zapi.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import fr.brivetor.zapi.data.ChannelGroup
import fr.brivetor.zapi.data.ChannelVariant

private class ChannelVariantItem(
    private val items: List<ChannelVariant>,
    private val currentId: String,
    private val fromEnd: Boolean,
    private val onPickVariant: (ChannelVariant) -> Unit,
    private val focusRequesters: MutableMap<String, FocusRequester>,
    private val group: ChannelGroup,
    private val expandedGroupId: MutableState<String?>
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val v = items[index]
        VariantSwitcherRow(
            variant = v,
            isSelected = v.channel.id == currentId,
            fromEnd = fromEnd,
            onPick = { onPickVariant(v) },
            onFocused = {
                expandedGroupId.value = group.id
                focusRequesters.values.forEachIndexed { i, fr ->
                    runCatching {
                        if (i != index) fr.freeFocus()
                    }
                }
            }
        )
    }
}
