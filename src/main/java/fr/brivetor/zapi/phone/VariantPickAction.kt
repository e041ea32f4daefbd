/*
 * Forwards the variant's channel to onPickVariant when invoked, as a stored click handler.
 */
package fr.brivetor.zapi.phone

import fr.brivetor.zapi.data.Channel
import fr.brivetor.zapi.data.ChannelVariant

class VariantPickAction(
    private val onPickVariant: (Channel) -> Unit,
    private val variant: ChannelVariant,
) : () -> Unit {
    override fun invoke() {
        onPickVariant(variant.channel)
    }
}
