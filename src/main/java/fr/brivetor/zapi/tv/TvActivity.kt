/*
 * Shows a blocking screen until the VPN check passes, then a TV channel home screen fed by
 * ChannelListViewModel's state flows. The check runs on every resume and writes vpnOk, a Compose
 * state, so the content recomposes between the two screens. An update check starts once at
 * creation, and the update prompt sits in the same Box as either screen. Opening a group asks the
 * view model to pick a channel and starts PlayerActivity with that channel's id and failover
 * allowed.
 */
package fr.brivetor.zapi.tv

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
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
import fr.brivetor.zapi.data.VpnGate
import fr.brivetor.zapi.phone.VpnBlockingScreen
import fr.brivetor.zapi.player.PlayerActivity
import fr.brivetor.zapi.ui.ChannelListViewModel
import fr.brivetor.zapi.update.UpdateCheckResult
import fr.brivetor.zapi.update.UpdatePrompt
import fr.brivetor.zapi.update.installedVersionName
import kotlinx.coroutines.launch

class TvActivity : ComponentActivity() {

    private val app by lazy { application as ZapiApp }
    private val viewModel: ChannelListViewModel by viewModels { ChannelListViewModel.Factory(app) }
    /**
     * Starts false, so the blocking screen shows until the first onResume check finishes; because
     * it is Compose state, assigning it swaps the screens.
     */
    private var vpnOk by mutableStateOf(false)
    private val versionName by lazy { installedVersionName(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This call passes no force flag, so updateStore decides whether a check is actually due.
        lifecycleScope.launch { app.updateStore.checkIfNeeded() }
        setContent {
            Box(contentAlignment = Alignment.TopStart) {
                if (!vpnOk) {
                    VpnBlockingScreen { VpnGate.openVyprVpn(this@TvActivity) }
                } else {
                    TvHomeScreen(
                        versionName = versionName,
                        onCheckUpdate = { checkUpdateNow() },
                        query = viewModel.query.collectAsState().value,
                        onQueryChange = viewModel::onQuery,
                        rows = viewModel.tvRows.collectAsState().value,
                        favoriteIds = viewModel.favoriteIds.collectAsState().value,
                        loading = viewModel.loading.collectAsState().value,
                        error = viewModel.error.collectAsState().value,
                        onRetry = { viewModel.refresh(force = true) },
                        onOpen = { group ->
                            val ch = viewModel.pick(group)
                            startActivity(
                                Intent(this@TvActivity, PlayerActivity::class.java)
                                    .putExtra("channel_id", ch.id)
                                    .putExtra("allow_failover", true)
                            )
                        },
                        onToggleFavorite = viewModel::toggleFavorite,
                    )
                }
                // Composed after both branches, so it is drawn above whichever screen is showing.
                UpdatePrompt(app.updateStore, this@TvActivity)
            }
        }
    }

    private fun checkUpdateNow() {
        lifecycleScope.launch {
            // force = true is passed here, unlike the check in onCreate; only CURRENT and
            // UNAVAILABLE produce a toast, and other results show nothing from here.
            when (app.updateStore.checkIfNeeded(force = true)) {
                UpdateCheckResult.CURRENT -> Toast.makeText(this@TvActivity, "Déjà à jour", Toast.LENGTH_SHORT).show()
                UpdateCheckResult.UNAVAILABLE -> Toast.makeText(this@TvActivity, "Mise à jour indisponible", Toast.LENGTH_SHORT).show()
                else -> Unit
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so the gate is checked again after the user leaves and comes
        // back, for example after using the blocking screen's action.
        lifecycleScope.launch { vpnOk = app.vpnGate.ensureDe() }
    }
}
