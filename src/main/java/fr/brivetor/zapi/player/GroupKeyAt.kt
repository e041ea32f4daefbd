/*
 * Maps a list index to the key of the channel group at that position.
 */
package fr.brivetor.zapi.player

import fr.brivetor.zapi.data.ChannelGroup

class GroupKeyAt(private val key: (ChannelGroup) -> Any, private val items: List<ChannelGroup>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
