package fr.brivetor.zapi.player

// Stores the variant as the group's last-played one; launched from the player's playback-state callback.
internal class LastVariantSaver(
    private val activity: PlayerActivity,
    private val groupId: String,
    private val variantId: String,
) {
    /**
     * Suspends until the favorites store records this variant as the group's last-played one.
     */
    suspend fun save() {
        activity.app.favorites.setLastVariant(groupId, variantId)
    }
}
