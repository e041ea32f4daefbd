package fr.brivetor.zapi.data

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Porte VPN : l'application ne s'ouvre que depuis l'Allemagne. Le pays de l'adresse publique vient
 * d'un service de géolocalisation (propriété système `zapi.geo.base`).
 */
class VpnGate(private val client: OkHttpClient) {

    /** Vrai seulement quand le service situe l'appareil en Allemagne ; faux sur toute erreur. */
    suspend fun ensureDe(): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url("${System.getProperty("zapi.geo.base", DEFAULT_GEO_BASE)}/country")
                .build()
            client.newCall(request).execute().use { response ->
                response.isSuccessful && response.body?.string()?.trim().equals("DE", ignoreCase = true)
            }
        }.getOrDefault(false)
    }

    companion object {
        const val VYPRVPN_PACKAGE = "com.goldenfrog.vyprvpn.app"
        private const val DEFAULT_GEO_BASE = "https://ipinfo.io"

        /** Ouvre VyprVPN s'il est installé, sinon sa page dans le store (web à défaut de store). */
        fun openVyprVpn(context: Context) {
            val launch = context.packageManager.getLaunchIntentForPackage(VYPRVPN_PACKAGE)
            if (launch != null) {
                context.startActivity(launch)
                return
            }
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$VYPRVPN_PACKAGE")))
            } catch (e: ActivityNotFoundException) {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$VYPRVPN_PACKAGE")),
                )
            }
        }
    }
}
