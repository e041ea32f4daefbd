/*
 * Builds each shared store and client lazily, on first access, and then reuses it for the rest of
 * the process. The network ones all share SharedOkHttp.baseClient.
 */
package fr.brivetor.zapi

import android.app.Application
import fr.brivetor.zapi.data.CatalogRepository
import fr.brivetor.zapi.data.FavoritesStore
import fr.brivetor.zapi.data.IptvOrgStore
import fr.brivetor.zapi.data.VavooApi
import fr.brivetor.zapi.data.VpnGate
import fr.brivetor.zapi.player.SharedOkHttp
import fr.brivetor.zapi.update.UpdateStore

/** L'application : crée une seule fois les magasins et clients partagés par les écrans. */
class ZapiApp : Application() {
    val favorites by lazy { FavoritesStore(this) }
    /**
     * Reading api also builds favorites, which it needs for the device id. Reading catalog builds
     * api, and through it favorites.
     */
    val api by lazy { VavooApi(SharedOkHttp.baseClient, favorites) }
    val catalog by lazy { CatalogRepository(this, api) }
    val iptvOrg by lazy { IptvOrgStore(this, SharedOkHttp.baseClient) }
    val updateStore by lazy { UpdateStore(this, SharedOkHttp.baseClient) }
    val vpnGate by lazy { VpnGate(SharedOkHttp.baseClient) }
}
