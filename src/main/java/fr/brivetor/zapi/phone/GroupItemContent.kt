/*
 * Draws one channel group row, taking its favorite flag from favoriteIds and its expanded flag
 * from the shared expandedGroupId. Row clicks go to onPick and favorite clicks go to
 * onToggleFavorite, while the expand click toggles expandedGroupId itself.
 */
package fr.brivetor.zapi.phone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import fr.brivetor.zapi.data.ChannelGroup

class GroupItemContent(
    private val group: ChannelGroup,
    private val favoriteIds: Set<String>,
    private val onPick: (ChannelGroup) -> Unit,
    private val onToggleFavorite: (ChannelGroup) -> Unit,
    private val expandedGroupId: MutableState<String?>,
) {

    @Composable
    fun invoke(
        scope: LazyItemScope,
    ) {
        val isFav = group.isFavorite(favoriteIds)
        // Only one group id is held, so expanding this group collapses whichever group was
        // expanded before.
        val isExpanded = expandedGroupId.value == group.id
        GroupListRow(group = group, favorite = isFav, expanded = isExpanded, onRowClick = { onPick(group) }, onExpandClick = {
            // Collapse when this group is already expanded, otherwise expand it
            expandedGroupId.value =
            if (expandedGroupId.value == group.id) null else group.id
        }, onFavoriteClick = { onToggleFavorite(group) }, )
    }
}
