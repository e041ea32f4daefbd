// Stand-in (test stub) for the app's IPTV catalogue service, written for this project: ping and
// signatures, the paged catalogue, link resolution, and the streams and logos behind the links.
package fr.brivetor.zapi.stubs

import com.sun.net.httpserver.HttpExchange
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** One entry of stubs/catalog.json; [id] stays a number or a string, as the file writes it. */
@Serializable
internal class StubChannel(
    val id: JsonPrimitive,
    val name: String,
    val group: String = "",
    val logo: String? = null,
    val dead: Boolean = false,
) {
    val key: String get() = id.content
}

internal class CatalogStub(private val server: StubServer, private val hits: ConcurrentHashMap<String, Int>) {
    private val channels: List<StubChannel> =
        StubJson.decodeFromString(ListSerializer(StubChannel.serializer()), resourceText("catalog.json"))
    private val byKey: Map<String, StubChannel> = channels.associateBy { it.key }
    private val signatures: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val wavCache = ConcurrentHashMap<String, ByteArray>()

    /** Logo names the data uses: the catalogue's, and those in iptv-org's logo list. */
    private val logoNames: Set<String> = channels.mapNotNull { it.logo }.toSet() +
        Regex("""/logos/([^/"]+)\.png""").findAll(resourceText("iptv-logos.json")).map { it.groupValues[1] }

    private val base: String get() = server.baseUrl

    fun api(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path == "/api/ping") return if (ex.requestMethod == "POST") ping(ex) else ex.sendText(405, "POST only\n")
        val signature = ex.requestHeaders.getFirst("X-Signature")
        if (signature == null || signature !in signatures) return ex.sendJson(403, error("signature"))
        when {
            ex.requestMethod != "POST" -> ex.sendText(405, "POST only\n")
            path == "/api/catalog" -> catalog(ex)
            path == "/api/resolve" -> resolve(ex)
            else -> ex.sendText(404, "not found\n")
        }
    }

    private fun ping(ex: HttpExchange) {
        val uniqueId = ex.readJsonObject().obj("device").str("uniqueId")
        if (uniqueId.isNullOrBlank()) return ex.sendJson(400, error("device.uniqueId"))
        val signature = UUID.randomUUID().toString()
        signatures += signature
        ex.sendJson(200, buildJsonObject { put("signature", signature) })
    }

    private fun catalog(ex: HttpExchange) {
        val body = ex.readJsonObject() ?: return ex.sendJson(400, error("body"))
        val group = body.obj("filter").str("group")
        val search = body.str("search")
        val cursor = body["cursor"]
        val offset = if (cursor == null || cursor is JsonNull) 0 else {
            (cursor as? JsonPrimitive)?.contentOrNull?.toIntOrNull()?.takeIf { it >= 0 }
                ?: return ex.sendJson(400, error("cursor"))
        }
        val matching = channels
            .filter { group.isNullOrBlank() || it.group.equals(group, ignoreCase = true) }
            .filter { search.isNullOrBlank() || it.name.contains(search, ignoreCase = true) }
        val next: Int? = (offset + PAGE_SIZE).takeIf { it < matching.size }
        ex.sendJson(200, buildJsonObject {
            put("items", JsonArray(matching.drop(offset).take(PAGE_SIZE).map { item(it) }))
            put("nextCursor", next)
        })
    }

    private fun item(channel: StubChannel): JsonObject = buildJsonObject {
        put("type", "iptv")
        put("ids", buildJsonObject { put("id", channel.id) })
        put("url", "$base/api/play/${channel.key}")
        put("name", channel.name)
        put("group", channel.group)
        channel.logo?.let { put("logo", "$base/logos/$it.png") }
    }

    private fun resolve(ex: HttpExchange) {
        val url = ex.readJsonObject().str("url").orEmpty()
        val prefix = "$base/api/play/"
        val channel = if (url.startsWith(prefix)) byKey[url.removePrefix(prefix)] else null
        if (channel == null) return ex.sendJson(404, error("url"))
        ex.sendJson(200, buildJsonObject { put("url", "$base/stream/${channel.key}.wav") })
    }

    /** GET /stream/<id>.wav: counts the hit, then 503 for a dead stream, else a tone. */
    fun stream(ex: HttpExchange) {
        val key = Regex("""/stream/([^/]+)\.wav""").matchEntire(ex.requestURI.path)?.groupValues?.get(1)
        val channel = key?.let { byKey[it] } ?: return ex.sendText(404, "not found\n")
        if (ex.requestMethod == "GET") hits.merge(channel.key, 1, Int::plus)
        if (channel.dead) return ex.send(503, ByteArray(0), "text/plain")
        val wav = wavCache.computeIfAbsent(channel.key) { Media.wav(220 + Math.floorMod(it.hashCode(), 440)) }
        ex.send(200, wav, "audio/wav")
    }

    /** GET /logos/<name>.png: a solid square, for names the data uses. */
    fun logo(ex: HttpExchange) {
        val name = Regex("""/logos/([^/]+)\.png""").matchEntire(ex.requestURI.path)?.groupValues?.get(1)
        if (name == null || name !in logoNames) return ex.sendText(404, "not found\n")
        ex.send(200, Media.png(name), "image/png")
    }

    private fun error(what: String): JsonObject = buildJsonObject { put("error", what) }

    private companion object {
        const val PAGE_SIZE = 6
    }
}
