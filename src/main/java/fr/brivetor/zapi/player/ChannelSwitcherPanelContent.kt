package fr.brivetor.zapi.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import fr.brivetor.zapi.data.Channel
import fr.brivetor.zapi.data.ChannelGroup

/** Simple forwarder to the `channelSwitcherPanelBody(...)` Compose lambda. */
class ChannelSwitcherPanelContent(
    private val groups: List<ChannelGroup>,
    private val favoriteIds: Set<String>,
    private val currentId: String?,
    private val query: String,
    private val onPickGroup: (ChannelGroup) -> Unit,
    private val onToggleFavorite: (ChannelGroup) -> Unit,
    private val onPickVariant: (Channel) -> Unit,
    private val onChipSelected: (String) -> Unit,
    private val starsClickable: Boolean,
    private val fromEnd: Boolean,
    private val modifier: Modifier,
) : @Composable () -> Unit {
    /**
     * Every argument is fixed at construction, so a new instance is needed whenever any of them
     * changes; the body sees only these captured values and never re-reads state itself.
     */
    @Composable
    override fun invoke() = channelSwitcherPanelBody(
        groups = groups,
        favoriteIds = favoriteIds,
        currentId = currentId,
        query = query,
        onPickGroup = onPickGroup,
        onToggleFavorite = onToggleFavorite,
        onPickVariant = onPickVariant,
        onChipSelected = onChipSelected,
        starsClickable = starsClickable,
        fromEnd = fromEnd,
        modifier = modifier,
    )
}
