/*
 * Groups stream variants under one id, with lookups keyed by each variant's channel id.
 */
package fr.brivetor.zapi.data

data class ChannelGroup(
    val id: String,
    val name: String,
    val logoUrl: String,
    val variants: List<ChannelVariant>,
    val category: String = "Autres"
) {
    /**
     * True if the group id itself or any variant's channel id is in the set.
     */
    fun isFavorite(favoriteIds: Set<String>): Boolean =
        id in favoriteIds || variants.any { it.channel.id in favoriteIds }

    fun variantIds(): List<String> = variants.map { it.channel.id }

    fun containsStream(streamId: String): Boolean = variants.any { it.channel.id == streamId }

    /**
     * The first matching variant wins, and the result is null when no variant carries streamId.
     */
    fun labelFor(streamId: String): String? = variants.firstOrNull { it.channel.id == streamId }?.label
}
