package fr.brivetor.zapi.phone

import androidx.compose.runtime.Composer
import fr.brivetor.zapi.data.Channel
import fr.brivetor.zapi.data.ChannelGroup

/**
 * Holds every argument so a composable body can be invoked later with just a composer and change
 * flags; the two masks travel unchanged alongside the caller's change bits.
 */
class ChannelListScreenKtExternalSyntheticLambda6(
    private val selectedChip: String,
    private val query: String,
    private val onClearQuery: () -> Unit,
    private val selectedGroupId: String,
    private val onSelectGroup: (String) -> Unit,
    private val groups: List<ChannelGroup>,
    private val favoriteIds: Set<String>,
    private val showFavorites: Boolean,
    private val showOnlyLive: Boolean,
    private val expandedGroupId: String?,
    private val onRetry: () -> Unit,
    private val onPickChannel: (ChannelGroup) -> Unit,
    private val onToggleFavorite: (ChannelGroup) -> Unit,
    private val onPickVariant: (Channel) -> Unit,
    private val mask: Int,
    private val mask2: Int)
    : Function2<Composer, Int, Unit> {
    /**
     * Argument order must match channelListScreenLambda6 exactly, since several neighbouring
     * parameters share a type and a swap would still compile.
     */
    override fun invoke(composer: Composer, changed: Int) = channelListScreenLambda6(selectedChip, query, onClearQuery,
        selectedGroupId, onSelectGroup, groups, favoriteIds, showFavorites,
        showOnlyLive, expandedGroupId, onRetry, onPickChannel, onToggleFavorite,
        onPickVariant, mask, mask2, composer, changed)
}
