/*
 * A channel plus its label, optional source and quality, and backup flag.
 */
package fr.brivetor.zapi.data

data class ChannelVariant(
    val channel: Channel,
    val label: String,
    val source: String?,
    val quality: String?,
    val backup: Boolean
)
