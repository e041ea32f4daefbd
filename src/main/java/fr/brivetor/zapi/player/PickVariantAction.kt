/*
 * Click action that passes the chosen variant's channel to the pick callback.
 */
package fr.brivetor.zapi.player

import fr.brivetor.zapi.data.Channel
import fr.brivetor.zapi.data.ChannelVariant

internal class PickVariantAction(private val onPickVariant: (Channel) -> Unit, private val variant: ChannelVariant) : () -> Unit {
    override fun invoke() { onPickVariant(variant.channel) }
}
