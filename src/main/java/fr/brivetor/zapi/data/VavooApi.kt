/*
 * Talks to a catalogue service by POSTing JSON. A ping obtains a signature, which is kept in
 * memory and sent as X-Signature on every catalog and resolve request. loadFranceCatalog follows
 * the server's cursor page by page and turns each item into a Channel, skipping incomplete ones.
 * resolve exchanges a channel link for a playable URL. A 403 clears the cached signature so that
 * the next request pings again, but the refused request is not retried.
 */
package fr.brivetor.zapi.data

import android.os.Build
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client de l'API catalogue. Un ping ([PingMetadata]) délivre la signature que portent ensuite
 * toutes les autres requêtes (en-tête `X-Signature`). Adresse de base : propriété système
 * `zapi.api.base`.
 */
class VavooApi(
    private val client: OkHttpClient,
    private val favorites: FavoritesStore,
) {
    /**
     * ignoreUnknownKeys tolerates extra fields in replies. encodeDefaults makes default values,
     * such as PingVersion's name, appear in request bodies.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Serialises signature fetching so that concurrent first requests share one ping instead of
     * each pinging.
     */
    private val signatureLock = Mutex()
    /**
     * Volatile because post clears it outside the lock.
     */
    @Volatile private var signature: String? = null

    /** Toutes les pages du groupe France, dans l'ordre du serveur. */
    suspend fun loadFranceCatalog(): List<Channel> {
        val channels = ArrayList<Channel>()
        var cursor: JsonElement? = null
        do {
            val body = CatalogBody(filter = mapOf("group" to "France"), cursor = cursor)
            val page = json.decodeFromString(CatalogPage.serializer(), post("catalog", json.encodeToString(CatalogBody.serializer(), body)))
            page.items.mapNotNullTo(channels) { it.toChannel() }
            // A missing or JSON null nextCursor ends paging. Any other element, of whatever JSON
            // type, is sent back unchanged as the next page's cursor.
            cursor = page.nextCursor?.takeUnless { it is JsonNull }
        } while (cursor != null)
        return channels
    }

    /** URL de lecture du flux derrière le lien [url] d'une chaîne. */
    suspend fun resolve(url: String): String {
        val answer = post("resolve", json.encodeToString(ResolveBody.serializer(), ResolveBody(url = url)))
        // A reply without url, or with url null, becomes an IOException.
        return json.parseToJsonElement(answer).jsonObject["url"]?.jsonPrimitive?.contentOrNull
            ?: throw IOException("Flux introuvable")
    }

    private suspend fun post(path: String, body: String): String {
        // The signature is obtained before the call, so the first request of the process costs a
        // ping plus the request itself.
        val sig = signature()
        return try {
            call(path, body, sig)
        } catch (e: SignatureRefused) {
            // A refused signature is dropped, so the next call pings again.
            signature = null
            throw e
        }
    }

    /**
     * Checked again under the lock: a caller that waited finds the signature stored by the caller
     * that pinged and skips its own ping.
     */
    private suspend fun signature(): String = signatureLock.withLock {
        signature ?: run {
            val metadata = PingMetadata(
                device = PingDevice(type = "Handset", uniqueId = favorites.deviceId()),
                os = PingOs(
                    name = "android",
                    version = Build.VERSION.RELEASE ?: "",
                    abis = Build.SUPPORTED_ABIS.toList(),
                    host = Build.HOST ?: "",
                ),
                app = PingApp(platform = "android"),
                version = PingVersion(),
            )
            // The ping itself carries no signature; null makes call skip the header.
            val answer = call("ping", json.encodeToString(PingMetadata.serializer(), metadata), null)
            val issued = json.parseToJsonElement(answer).jsonObject["signature"]?.jsonPrimitive?.contentOrNull
                ?: throw IOException("Signature absente")
            issued.also { signature = it }
        }
    }

    private suspend fun call(path: String, body: String, sig: String?): String = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("${System.getProperty("zapi.api.base", DEFAULT_BASE)}/$path")
            .post(body.toRequestBody(JSON_TYPE))
            .apply { if (sig != null) header("X-Signature", sig) }
            .build()
        // A 403 becomes SignatureRefused, distinct from other HTTP errors, so that post knows to
        // reset the signature.
        client.newCall(request).execute().use { response ->
            if (response.code == 403) throw SignatureRefused()
            if (!response.isSuccessful) throw IOException("API HTTP ${response.code}")
            response.body?.string() ?: throw IOException("API corps vide")
        }
    }

    private class SignatureRefused : IOException("Signature refusée")

    companion object {
        private const val DEFAULT_BASE = "https://vavoo.to/api"
        private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

        /** Entrée de catalogue -> [Channel] ; null s'il manque l'identifiant, le lien ou le nom. */
        internal fun CatalogItem.toChannel(): Channel? {
            // ids.id must be a JSON primitive; an object or array there drops the item, as a
            // missing id does. A missing logo or group becomes an empty string.
            val id = (ids?.id as? JsonPrimitive)?.contentOrNull ?: return null
            return Channel(
                id = id,
                url = url ?: return null,
                name = name ?: return null,
                logoUrl = logo ?: "",
                group = group ?: "",
            )
        }
    }
}
