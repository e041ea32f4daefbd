package fr.brivetor.zapi.player

import android.os.SystemClock

import kotlinx.coroutines.delay

// Updates the countdown every 200 ms while this generation still owns playback. At the deadline it
// sets the countdown to 0 and fires onExpire only if the generation is still unchanged.
internal class DeadlineTicker(
    private val generation: Int,
    private val activity: PlayerActivity,
    private val endsAt: Long,
    private val onExpire: (() -> Unit)?,
) {
    suspend fun run() {
        // A newer playGeneration ends the loop silently, without touching the countdown or firing
        // onExpire.
        while (generation == activity.playGeneration) {
            val remaining = endsAt - SystemClock.elapsedRealtime()
            if (remaining <= 0L) {
                activity.setSecondsLeft(0)
                // Rechecked because setSecondsLeft runs first; a generation change in between
                // suppresses onExpire.
                if (generation == activity.playGeneration) onExpire?.invoke()
                break
            }
            activity.setSecondsLeft(activity.secondsRemaining(endsAt))
            // Wakes five times a second so the displayed seconds change promptly.
            delay(200L)
        }
    }
}
