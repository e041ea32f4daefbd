/*
 * Persists favorite ids, the last chosen variant per group and a device id in one Preferences
 * DataStore named "zapi". Favorites are stored as a string set, and last variants as a
 * JSON-encoded string-to-string map under a single string key. Reads are exposed as Flows that
 * re-emit whenever the store changes. Each write runs inside store.edit, so its read-modify-write
 * is applied as one update.
 */
package fr.brivetor.zapi.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.util.UUID

val Context.zapiStore: DataStore<Preferences> by preferencesDataStore("zapi")

class FavoritesStore(context: Context) {
    private val store = context.applicationContext.zapiStore
    private val json = Json { ignoreUnknownKeys = true }
    private val mapSerializer = MapSerializer(String.serializer(), String.serializer())

    // A missing key yields an empty set, so collectors never see null.
    val ids: Flow<Set<String>> = store.data.map { it[FAVORITE_IDS].orEmpty() }

    val lastVariants: Flow<Map<String, String>> = store.data.map { prefs ->
        decodeLastVariants(prefs[LAST_VARIANTS])
    }

    suspend fun toggleGroup(groupId: String, variantIds: Collection<String>) {
        store.edit { prefs ->
            val current = prefs[FAVORITE_IDS].orEmpty().toMutableSet()
            // The group counts as selected if either the group id or any of its variant ids is stored.
            val alreadySelected = current.contains(groupId) || variantIds.any(current::contains)

            // Variant ids are always cleared, so only the group id can remain; e.g. stored {v1},
            // toggling g with [v1, v2] finds v1, sets alreadySelected, and leaves {}.
            current.removeAll(variantIds.toSet())
            if (alreadySelected) {
                current.remove(groupId)
            } else {
                current.add(groupId)
            }
            prefs[FAVORITE_IDS] = current
        }
    }

    suspend fun setLastVariant(groupId: String, variantId: String) {
        store.edit { prefs ->
            val current = decodeLastVariants(prefs[LAST_VARIANTS]).toMutableMap()
            current[groupId] = variantId
            // The whole map is re-encoded and replaces the stored string, keeping other groups'
            // entries.
            prefs[LAST_VARIANTS] = json.encodeToString(mapSerializer, current)
        }
    }

    suspend fun deviceId(): String {
        val existing = store.data.first()[DEVICE_ID]
        // A missing or blank stored id triggers generation of a random UUID, which is saved and
        // returned.
        if (!existing.isNullOrBlank()) return existing

        val generated = UUID.randomUUID().toString()
        store.edit { it[DEVICE_ID] = generated }
        return generated
    }

    private fun decodeLastVariants(raw: String?): Map<String, String> {
        if (raw.isNullOrBlank()) return emptyMap()
        // Malformed JSON decodes to an empty map instead of throwing, so the next setLastVariant
        // stores only its own entry.
        return runCatching { json.decodeFromString(mapSerializer, raw) }.getOrDefault(emptyMap())
    }

    companion object {
        private val FAVORITE_IDS = stringSetPreferencesKey("favorite_ids")
        private val LAST_VARIANTS = stringPreferencesKey("last_variants")
        private val DEVICE_ID = stringPreferencesKey("device_id")
    }
}
