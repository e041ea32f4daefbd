/*
 * Turns a per-group content-type lambda into an index-based lookup over the given group list.
 */
package fr.brivetor.zapi.player

import fr.brivetor.zapi.data.ChannelGroup

class GroupContentTypeAt(private val contentType: (ChannelGroup) -> Any?, private val items: List<ChannelGroup>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
