/*
 * Pairs a title with the channel groups listed under it.
 */
package fr.brivetor.zapi.data

data class CategoryRow(
    val title: String,
    val groups: List<ChannelGroup>
)
