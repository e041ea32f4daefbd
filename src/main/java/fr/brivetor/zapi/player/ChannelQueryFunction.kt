/*
 * Exposes the view model's query handler as a function that takes the query string.
 */
package fr.brivetor.zapi.player

import fr.brivetor.zapi.ui.ChannelListViewModel

internal class ChannelQueryFunction(private val viewModel: ChannelListViewModel) :
    Function1<String, Unit> {
    override fun invoke(query: String) = viewModel.onQuery(query)
}
