/*
 * Holds the channel-list screen state. The catalog loaded through CatalogRepository, the favorite
 * ids and an iptv-org index are combined into flows that group the channels, enrich each group and
 * order them. `visible` passes the search query to ChannelLists.ordered, `tvRows` is built from
 * `visible`, and `allOrdered` passes an empty query instead. Construction starts a catalog load
 * and, in parallel on the IO dispatcher, publishes a cached index and then a fresh one. Factory
 * builds the model from the app's shared stores.
 */
package fr.brivetor.zapi.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import fr.brivetor.zapi.ZapiApp
import fr.brivetor.zapi.data.CatalogRepository
import fr.brivetor.zapi.data.CategoryRow
import fr.brivetor.zapi.data.Channel
import fr.brivetor.zapi.data.ChannelGroup
import fr.brivetor.zapi.data.ChannelLists
import fr.brivetor.zapi.data.FavoritesStore
import fr.brivetor.zapi.data.IptvOrgIndex
import fr.brivetor.zapi.data.IptvOrgStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ChannelListViewModel(
    private val catalog: CatalogRepository,
    private val favorites: FavoritesStore,
    private val iptvOrg: IptvOrgStore,
) : ViewModel() {

    /**
     * Written only by onQuery; feeds `visible` and, through it, `tvRows`.
     */
    val query = MutableStateFlow("")
    /**
     * Only the initial load sets `loading` and later calls set `refreshing`; both are cleared when
     * a refresh finishes, whatever its result.
     */
    val loading = MutableStateFlow(false)
    val refreshing = MutableStateFlow(false)
    /**
     * Reset to null at the start of each refresh and set only when the fetch fails.
     */
    val error = MutableStateFlow<String?>(null)

    /**
     * Stays empty until the first successful fetch; a failed fetch keeps the previous list.
     */
    private val channels = MutableStateFlow<List<Channel>>(emptyList())
    // Enrichissement iptv-org : index en cache instantané + index frais
    // (téléchargé en arrière-plan au démarrage). Déclaré avant `visible`.
    private val orgIndex = MutableStateFlow(IptvOrgIndex.EMPTY)

    /**
     * WhileSubscribed(5_000) keeps the upstream alive for 5 seconds after the last collector
     * leaves, so a short gap does not restart it.
     */
    val favoriteIds: StateFlow<Set<String>> = favorites.ids
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())
    // Eagerly: pick() reads .value and no screen collects this flow.
    val lastVariants: StateFlow<Map<String, String>> = favorites.lastVariants
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /**
     * Any change in any of the four inputs groups the channels again and enriches each group with
     * the current index, which is EMPTY until one loads.
     */
    val visible: StateFlow<List<ChannelGroup>> =
        combine(channels, favoriteIds, query, orgIndex) { chans, favs, q, org ->
            ChannelLists.ordered(
                ChannelLists.group(chans).map { org.enrich(it) }, favs, q,
            )
        }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Vue « Toutes » (catalogue complet, sans filtre de recherche), enrichie.
    val allOrdered: StateFlow<List<ChannelGroup>> =
        combine(channels, favoriteIds, orgIndex) { chans, favs, org ->
            ChannelLists.ordered(
                ChannelLists.group(chans).map { org.enrich(it) }, favs, "",
            )
        }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Rangées pour l'interface TV, construites à partir de `visible` (donc préfiltrées par recherche).
    val tvRows: StateFlow<List<CategoryRow>> =
        combine(visible, favoriteIds) { groups, favs -> IptvOrgStore.tvRows(groups, favs) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    init {
        // initial = true makes this call raise `loading` rather than `refreshing`.
        refresh(force = false, initial = true)
        // Cache d'abord, index frais ensuite.
        viewModelScope.launch(Dispatchers.IO) {
            val cached = iptvOrg.readIndex()
            // A fresh result replaces a cached index only if it is a different object and not
            // EMPTY, so the flow does not emit the same index twice. With no cache, any fresh
            // result is published.
            if (cached != null) orgIndex.value = cached
            val fresh = iptvOrg.ensureIndex(cached)
            if (cached == null) orgIndex.value = fresh
            else if (fresh !== cached && fresh !== IptvOrgIndex.EMPTY) orgIndex.value = fresh
        }
    }

    fun onQuery(value: String) {
        query.value = value
    }

    /**
     * Uses the variant last stored for this group id, or null when none is stored.
     */
    fun pick(group: ChannelGroup): Channel =
        ChannelLists.pick(group, lastVariants.value[group.id])

    fun refresh(force: Boolean, initial: Boolean = false) {
        viewModelScope.launch {
            if (initial) loading.value = true else refreshing.value = true
            error.value = null
            catalog.getChannels(force)
                .onSuccess { channels.value = it }
                .onFailure { error.value = it.message ?: "Catalogue indisponible" }
            loading.value = false
            refreshing.value = false
        }
    }

    fun toggleFavorite(group: ChannelGroup) {
        // Passes every variant id of the group, not only the group id.
        viewModelScope.launch { favorites.toggleGroup(group.id, group.variantIds()) }
    }

    class Factory(private val app: ZapiApp) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because create returns a ChannelListViewModel whatever modelClass
         * is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ChannelListViewModel(app.catalog, app.favorites, app.iptvOrg) as T
    }
}
