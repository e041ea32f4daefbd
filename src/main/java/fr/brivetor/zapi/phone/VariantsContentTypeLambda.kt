/*
 * Maps an index to a content type by applying contentType to the variant at that index.
 */
package fr.brivetor.zapi.phone

import fr.brivetor.zapi.data.ChannelVariant

class VariantsContentTypeLambda(
    private val contentType: (ChannelVariant) -> Any?,
    private val items: List<ChannelVariant>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
