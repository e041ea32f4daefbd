/*
 * Holds every argument of a GroupSwitcherRow call as fields, so the row can be passed around as a
 * composable lambda and drawn later. When forwarding, isFavorite becomes favorite and
 * containsCurrent becomes selected.
 */
package fr.brivetor.zapi.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import fr.brivetor.zapi.data.ChannelGroup

/** Simple forwarder to [GroupSwitcherRow]. */
class GroupSwitcherRowContent(
    private val group: ChannelGroup,
    private val isFavorite: Boolean,
    private val containsCurrent: Boolean,
    private val expanded: Boolean,
    private val showButtons: Boolean,
    private val isTv: Boolean,
    private val requester: FocusRequester,
    private val onPick: () -> Unit,
    private val onToggleFavorite: () -> Unit,
    private val onExpand: () -> Unit,
    private val onCollapse: () -> Unit,
) : @Composable () -> Unit {
    /**
     * The values are fixed at construction, so a change of state needs a new instance.
     */
    @Composable
    override fun invoke() = GroupSwitcherRow(
        group = group,
        favorite = isFavorite,
        selected = containsCurrent,
        expanded = expanded,
        showButtons = showButtons,
        isTv = isTv,
        requester = requester,
        onPick = onPick,
        onToggleFavorite = onToggleFavorite,
        onExpand = onExpand,
        onCollapse = onCollapse,
    )
}
