/*
 * Renders one channel group as a GroupSwitcherRow. Its favorite, selected and expanded flags come
 * from the passed-in favorites, the current stream id and shared state, and its callbacks are
 * bound to this group. The expanded group id is one MutableState shared with the caller, so
 * expanding this row replaces whichever group was expanded before, and collapsing clears it for
 * every row.
 */
package fr.brivetor.zapi.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import fr.brivetor.zapi.data.ChannelGroup

internal class ChannelGroupItem(
    private val group: ChannelGroup,
    private val favoriteIds: Set<String>,
    private val currentId: String?,
    private val showButtons: Boolean,
    private val isTv: Boolean,
    private val onPickGroup: (ChannelGroup) -> Unit,
    private val onToggleFavorite: (ChannelGroup) -> Unit,
    private val expandedGroupId: MutableState<String?>,
    private val focusRequesters: MutableMap<String, FocusRequester>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
    ) {
        // Selected stays false while no current id is set, so containsStream is never called with
        // null.
        GroupSwitcherRow(
            group = group,
            favorite = group.isFavorite(favoriteIds),
            selected = currentId != null && group.containsStream(currentId),
            expanded = expandedGroupId.value == group.id,
            showButtons = showButtons,
            isTv = isTv,
            requester = requester(focusRequesters, group.id),
            onPick = { onPickGroup(group) },
            onToggleFavorite = { onToggleFavorite(group) },
            // Only groups with several variants can be expanded.
            onExpand = { if (group.variants.size > 1) expandedGroupId.value = group.id },
            onCollapse = { expandedGroupId.value = null },
        )
    }
}
