/*
 * Wraps the view model's favorite toggle as a function taking a channel group.
 */
package fr.brivetor.zapi.player

import fr.brivetor.zapi.data.ChannelGroup
import fr.brivetor.zapi.ui.ChannelListViewModel

internal class ChannelFavoriteFunction(private val viewModel: ChannelListViewModel) :
    Function1<ChannelGroup, Unit> {
    override fun invoke(group: ChannelGroup) = viewModel.toggleFavorite(group)
}
