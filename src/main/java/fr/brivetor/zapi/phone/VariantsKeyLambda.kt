/*
 * Maps an index to the key of the variant at that index.
 */
package fr.brivetor.zapi.phone

import fr.brivetor.zapi.data.ChannelVariant

class VariantsKeyLambda(
    private val key: (ChannelVariant) -> Any,
    private val items: List<ChannelVariant>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
