/*
 * Shows the phone UI. Until the VPN check run in onResume succeeds, only a blocking screen
 * appears; after that, the channel list is drawn from the view model's state flows, and picking an
 * entry starts the player activity. onCreate launches an unforced update check, and the update
 * prompt is overlaid in both states.
 */
package fr.brivetor.zapi.phone

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.lifecycle.lifecycleScope
import fr.brivetor.zapi.ZapiApp
import fr.brivetor.zapi.data.Channel
import fr.brivetor.zapi.data.VpnGate
import fr.brivetor.zapi.player.PlayerActivity
import fr.brivetor.zapi.ui.ChannelListViewModel
import fr.brivetor.zapi.update.UpdateCheckResult
import fr.brivetor.zapi.update.UpdatePrompt
import fr.brivetor.zapi.update.installedVersionName
import kotlinx.coroutines.launch
import androidx.activity.ComponentActivity

class PhoneActivity : ComponentActivity() {

    private val app: ZapiApp by lazy { application as ZapiApp }
    private val viewModel: ChannelListViewModel by viewModels {
        ChannelListViewModel.Factory(app)
    }

    /**
     * Compose state, so setting it from the coroutine in onResume redraws the content. It starts
     * false, so the blocking screen shows until the first ensureDe result arrives.
     */
    private var vpnOk by mutableStateOf(false)
    private val versionName: String by lazy { installedVersionName(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unforced, unlike the check in checkUpdateNow, which passes force = true.
        lifecycleScope.launch { app.updateStore.checkIfNeeded() }
        setContent {
            Box(contentAlignment = Alignment.TopStart) {
                if (!vpnOk) {
                    VpnBlockingScreen(onOpenVpn = { VpnGate.openVyprVpn(this@PhoneActivity) })
                } else {
                    // These flows are collected only inside this branch, so they are watched only
                    // while the list is on screen.
                    val visible by viewModel.visible.collectAsState()
                    val favorites by viewModel.favoriteIds.collectAsState()
                    val query by viewModel.query.collectAsState()
                    val loading by viewModel.loading.collectAsState()
                    val refreshing by viewModel.refreshing.collectAsState()
                    val error by viewModel.error.collectAsState()

                    // Picking a group lets viewModel.pick choose the channel and allows failover.
                    // Picking a variant opens that exact channel with failover off.
                    ChannelListScreen(
                        title = "Zapi",
                        versionName = versionName,
                        onCheckUpdate = { checkUpdateNow() },
                        query = query,
                        onQueryChange = viewModel::onQuery,
                        groups = visible,
                        favoriteIds = favorites,
                        loading = loading,
                        refreshing = refreshing,
                        vpnMessage = error,
                        onRefresh = { viewModel.refresh(force = true) },
                        onPick = { group -> openPlayer(viewModel.pick(group), allowFailover = true) },
                        onPickVariant = { channel -> openPlayer(channel, allowFailover = false) },
                        onToggleFavorite = viewModel::toggleFavorite,
                    )
                }
                // Placed after the if/else in the same Box, so it is drawn above whichever screen
                // is showing.
                UpdatePrompt(app.updateStore, this@PhoneActivity)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so returning from the VPN app re-checks. A false result hides
        // the list again.
        lifecycleScope.launch { vpnOk = app.vpnGate.ensureDe() }
    }

    private fun checkUpdateNow() {
        lifecycleScope.launch {
            // Forced check. Only CURRENT and UNAVAILABLE give feedback here; any other result
            // shows nothing.
            when (app.updateStore.checkIfNeeded(force = true)) {
                UpdateCheckResult.CURRENT -> Toast.makeText(this@PhoneActivity, "Déjà à jour", Toast.LENGTH_SHORT).show()
                UpdateCheckResult.UNAVAILABLE -> Toast.makeText(this@PhoneActivity, "Mise à jour indisponible", Toast.LENGTH_SHORT).show()
                else -> {}
            }
        }
    }

    /**
     * Only the channel id and the failover flag are sent, under the keys "channel_id" and
     * "allow_failover", which the player must read back.
     */
    private fun openPlayer(channel: Channel, allowFailover: Boolean) {
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra("channel_id", channel.id)
                .putExtra("allow_failover", allowFailover)
        )
    }
}
