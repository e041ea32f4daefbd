/*
 * Full-screen player that finds a stream id's channel group, plays it with ExoPlayer, and draws a
 * progress overlay and a channel switcher over the video. Every play goes through playChannel. It
 * bumps playGeneration, finds the group in the view model's ordered list, records the id in tried,
 * can arm a per-attempt deadline, resolves the URL through app.api and hands the result to the
 * player. The player listener sends READY to onReady, which hides the overlay, and errors to
 * onAttemptFailed, which either moves to the next untried variant or replays the same one after a
 * pause. Timers, listener callbacks and coroutines all compare their captured generation with
 * playGeneration, so work left over from an earlier play does nothing.
 */
package fr.brivetor.zapi.player

import android.content.pm.PackageManager
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import fr.brivetor.zapi.ZapiApp
import fr.brivetor.zapi.data.ChannelGroup
import fr.brivetor.zapi.data.ChannelLists
import fr.brivetor.zapi.ui.ChannelListViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Lecteur plein écran. Extras : `channel_id` (flux à jouer) et `allow_failover` (passer au flux
 * suivant du groupe quand celui-ci échoue ou tarde). Un tap (téléphone) ou la touche centrale /
 * menu (TV) ouvre le sélecteur de chaînes.
 */
@OptIn(UnstableApi::class)
class PlayerActivity : ComponentActivity() {

    val app: ZapiApp by lazy { application as ZapiApp }
    private val viewModel: ChannelListViewModel by viewModels { ChannelListViewModel.Factory(app) }
    /**
     * True on devices with the leanback feature. It makes the switcher panel hide its buttons.
     */
    private val isTv by lazy { packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) }

    private lateinit var player: ExoPlayer

    /** Incrémenté à chaque lecture : un minuteur ou un échec d'une lecture antérieure est ignoré. */
    var playGeneration = 0
        /**
         * Only playChannel changes this. onAttemptFailed and the retry path compare it with the
         * generation they captured before acting.
         */
        private set

    /** Failover de la lecture en cours (relu par [PlayerErrorRetry] au moment de rejouer). */
    var allowFailoverActive = false
        private set

    /**
     * These are Compose state, so the overlay and the panel recompose when any of them changes.
     */
    private var status by mutableStateOf("")
    private var phase by mutableStateOf(PlayPhase.HIDDEN)
    private var attempt by mutableIntStateOf(0)
    private var maxAttempts by mutableIntStateOf(1)
    private var retryScheduled by mutableStateOf(false)
    private var countdown by mutableIntStateOf(0)
    private var currentId by mutableStateOf<String?>(null)
    private var panelOpen by mutableStateOf(false)

    private var currentGroup: ChannelGroup? = null
    /**
     * Ids already attempted in the current series, kept in insertion order. A user choice clears
     * it, and each failover adds to it, so nextFailover never returns to a variant that already
     * failed.
     */
    private val tried = LinkedHashSet<String>()
    /**
     * Deadline coroutine for the current attempt. Each new play, READY and failure cancels it
     * before doing anything else.
     */
    private var deadline: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(PlaybackOkHttp.mediaSourceFactory())
            .build()
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) onReady()
            }

            // Errors are charged to whatever generation is current when they arrive, so an error
            // always counts against the latest play.
            override fun onPlayerError(error: PlaybackException) = onAttemptFailed(playGeneration)
        })
        setContent {
            val groups by viewModel.visible.collectAsState()
            val favoriteIds by viewModel.favoriteIds.collectAsState()
            val query by viewModel.query.collectAsState()
            // The back handler is only enabled while the panel is open. When the panel is closed,
            // back keeps its default behaviour.
            BackHandler(enabled = panelOpen) { panelOpen = false }
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                AndroidView(
                    factory = { PlayerView(it).apply { useController = false; player = this@PlayerActivity.player } },
                    modifier = Modifier.fillMaxSize().clickable { panelOpen = !panelOpen },
                )
                if (phase != PlayPhase.HIDDEN) {
                    AttemptOverlay(status, phase, attempt, maxAttempts, retryScheduled, countdown, Modifier.align(Alignment.Center))
                }
                if (panelOpen) {
                    ChannelSwitcherPanel(
                        groups = groups,
                        favoriteIds = favoriteIds,
                        currentId = currentId,
                        query = query,
                        onQueryChange = ChannelQueryFunction(viewModel),
                        onPickGroup = { group ->
                            panelOpen = false
                            lifecycleScope.launch { playChannel(viewModel.pick(group).id, userAction = true, allowFailover = true) }
                        },
                        onPickVariant = { channel ->
                            panelOpen = false
                            lifecycleScope.launch { ChannelPlainPlayAction(this@PlayerActivity, channel).invoke() }
                        },
                        onToggleFavorite = ChannelFavoriteFunction(viewModel),
                        showButtons = !isTv,
                        isTv = isTv,
                    )
                }
            }
        }
        val id = intent.getStringExtra("channel_id")
        // When the extra is absent, failover defaults to true. Without channel_id nothing is
        // played and the overlay stays hidden.
        val allowFailover = intent.getBooleanExtra("allow_failover", true)
        if (id != null) lifecycleScope.launch { playChannel(id, userAction = true, allowFailover = allowFailover) }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The centre key opens the panel (once open, it belongs to the focused row); menu toggles it.
        val opens = !panelOpen && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
        if (opens || keyCode == KeyEvent.KEYCODE_MENU) {
            panelOpen = !panelOpen
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        player.release()
    }

    /**
     * Writes the countdown shown in the overlay. It is public so code outside the activity can
     * update it.
     */
    fun setSecondsLeft(seconds: Int) {
        countdown = seconds
    }

    /** Secondes entières restantes avant [endsAt] (horloge elapsedRealtime), arrondies au-dessus. */
    fun secondsRemaining(endsAt: Long): Int =
        ((endsAt - SystemClock.elapsedRealtime() + 999L) / 1000L).toInt().coerceAtLeast(0)

    /**
     * Résout puis joue le flux [id]. Un choix de l'utilisateur ([userAction]) commence une nouvelle
     * série d'essais ; avec [allowFailover], chaque essai a une échéance après laquelle le flux
     * suivant non essayé du groupe est joué.
     */
    suspend fun playChannel(id: String, userAction: Boolean, allowFailover: Boolean) {
        // The new generation is taken before any suspension, so the checks after the waits below
        // can tell whether a later play has taken over.
        val generation = ++playGeneration
        deadline?.cancel()
        // The previous deadline is cancelled and the previous stream stopped, so neither can
        // trigger a failover for this play.
        player.stop()
        allowFailoverActive = allowFailover
        if (userAction) tried.clear()
        phase = PlayPhase.RESOLVING
        // Waits up to 60 s for the ordered list to contain a group holding this stream id. A
        // timeout gives null.
        val group = withTimeoutOrNull(LOAD_TIMEOUT_MS) {
            viewModel.allOrdered.first { groups -> groups.any { it.containsStream(id) } }
        }?.first { it.containsStream(id) }
        if (generation != playGeneration) return
        if (group == null) {
            // The phase stays RESOLVING, so the overlay keeps showing with this status.
            status = "Chaîne introuvable"
            return
        }
        // first throws if no variant has exactly this channel id.
        val channel = group.variants.first { it.channel.id == id }.channel
        tried += id
        currentGroup = group
        currentId = id
        status = ChannelLists.banner(group, id)
        maxAttempts = if (allowFailover) group.variants.size else 1
        // Counts the group's variants that are already in tried. Example: with 3 variants, tried =
        // {a} and b now being played, tried becomes {a, b} and the overlay shows "Essai 2 / 3".
        attempt = if (allowFailover) group.variantIds().count { it in tried } else 1
        retryScheduled = allowFailover && ChannelLists.nextFailover(group, tried) != null
        // The deadline is only armed when another untried variant exists. On the last variant the
        // attempt waits for READY or an error.
        if (retryScheduled) {
            val ticker = DeadlineTicker(generation, this, SystemClock.elapsedRealtime() + ATTEMPT_MS) { onAttemptFailed(generation) }
            deadline = lifecycleScope.launch { ticker.run() }
        }
        val streamUrl = try {
            app.api.resolve(channel.url)
        } catch (e: Exception) {
            // A failed resolve counts as a failed attempt. onAttemptFailed cancels the deadline
            // that was just armed.
            onAttemptFailed(generation)
            return
        }
        // Checked again because resolve suspends and a newer play may have started in the
        // meantime.
        if (generation != playGeneration) return
        phase = PlayPhase.BUFFERING
        player.setMediaItem(MediaItem.fromUri(streamUrl))
        player.prepare()
        player.playWhenReady = true
    }

    private fun onReady() {
        val group = currentGroup ?: return
        val id = currentId ?: return
        // Returns early once HIDDEN, so later READY events for the same play, such as after
        // rebuffering, do not save again.
        if (phase == PlayPhase.HIDDEN) return
        deadline?.cancel()
        phase = PlayPhase.HIDDEN
        retryScheduled = false
        lifecycleScope.launch { LastVariantSaver(this@PlayerActivity, group.id, id).save() }
    }

    /** Essai raté (erreur ou échéance) : flux suivant si le failover le permet, sinon le même flux rejoué. */
    private fun onAttemptFailed(generation: Int) {
        if (generation != playGeneration) return
        val group = currentGroup ?: return
        val id = currentId ?: return
        deadline?.cancel()
        // Without failover, next stays null and the same id is replayed.
        val next = if (allowFailoverActive) ChannelLists.nextFailover(group, tried) else null
        lifecycleScope.launch {
            // The next variant is played straight away. This function does not bump the
            // generation; the play it starts does.
            if (next != null) {
                ChannelPlayAction(this@PlayerActivity, next).invoke()
            } else {
                delay(RETRY_DELAY_MS)
                // Checked again after the 3 s pause, because a user choice during the pause starts
                // a newer generation and the replay must not override it.
                if (generation == playGeneration) PlayerErrorRetry(this@PlayerActivity, id).retry()
            }
        }
    }

    companion object {
        /**
         * Time allowed for one attempt to reach READY before the failover deadline fires.
         */
        private const val ATTEMPT_MS = 10_000L
        private const val RETRY_DELAY_MS = 3_000L
        /**
         * Upper bound on the wait for the channel lists in playChannel.
         */
        private const val LOAD_TIMEOUT_MS = 60_000L
    }
}

/**
 * Overlay de progression affichant l'etat et les essais de connexion au flux.
 */
@Composable
private fun AttemptOverlay(
    status: String,
    phase: PlayPhase,
    attempt: Int,
    maxAttempts: Int,
    retryScheduled: Boolean,
    secondsLeft: Int,
    modifier: Modifier = Modifier,
) {
    // Shown only while the phase is not HIDDEN.
    Column(
        modifier = modifier
            .widthIn(max = 320.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(PanelBg)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = Accent)
        Spacer(Modifier.height(12.dp))

        // A blank status draws no line and no gap.
        if (status.isNotBlank()) {
            Text(
                status,
                color = TextColor,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            Spacer(Modifier.height(8.dp))
        }

        // More than one attempt only happens in a failover series, so this branch shows the
        // attempt count, then either the countdown to the next stream or a last-attempt notice.
        if (maxAttempts > 1) {
            Text(
                "Essai $attempt / $maxAttempts",
                color = Muted,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                if (retryScheduled) "Prochain flux dans $secondsLeft s"
                else "Dernier essai",
                color = Accent,
                fontSize = 14.sp,
            )
        } else {
            // A single attempt shows only the phase: RESOLVING while the URL is looked up, and
            // starting text afterwards.
            Text(
                if (phase == PlayPhase.RESOLVING) "Connexion au flux..."
                else "Demarrage...",
                color = Muted,
                fontSize = 14.sp,
            )
        }
    }
}
