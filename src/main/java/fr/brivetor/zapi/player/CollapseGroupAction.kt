package fr.brivetor.zapi.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import fr.brivetor.zapi.data.ChannelGroup

/** Moves focus back to the group row, then collapses it. */
internal class CollapseGroupAction(private val group: ChannelGroup, private val focusRequesters: MutableMap<String, FocusRequester>, private val expandedGroupId: MutableState<String?>) : () -> Unit {
    /**
     * Focus moves to the group row before the collapse, so the focused variant row is not removed
     * while it still holds focus.
     */
    override fun invoke() { requester(focusRequesters, group.id).requestFocus(); expandedGroupId.value = null }
}
