package fr.brivetor.zapi.player

// After a player error, replays the same channel with the currently active failover setting.
internal class PlayerErrorRetry(private val activity: PlayerActivity, private val id: String) {
    /**
     * Reads allowFailoverActive at retry time, not at construction, so later changes apply.
     */
    suspend fun retry() {
        activity.playChannel(id, userAction = false, allowFailover = activity.allowFailoverActive)
    }
}
