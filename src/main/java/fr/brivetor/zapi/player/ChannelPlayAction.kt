/*
 * Plays the given channel on the activity as a non-user action, with failover allowed.
 */
package fr.brivetor.zapi.player

import fr.brivetor.zapi.data.Channel

internal class ChannelPlayAction(private val activity: PlayerActivity, private val channel: Channel) {
    suspend fun invoke() {
        activity.playChannel(channel.id, userAction = false, allowFailover = true)
    }
}
