/*
 * Builds ExoPlayer's default media source factory on an OkHttp data source, so playback traffic
 * uses the shared playback client.
 */
package fr.brivetor.zapi.player

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

@UnstableApi
object PlaybackOkHttp {
    /**
     * Each call creates a new factory, but every factory wraps the same playbackClient instance.
     */
    fun mediaSourceFactory(): DefaultMediaSourceFactory =
        DefaultMediaSourceFactory(
            OkHttpDataSource.Factory(SharedOkHttp.playbackClient),
        )
}
