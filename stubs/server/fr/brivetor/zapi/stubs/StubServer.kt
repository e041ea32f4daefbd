// Stand-in (test stub) for the app's remote servers, written for this project: one local HTTP
// server that hosts the catalogue API, iptv-org's public API, the geo lookup and the update server.
// This file holds the server itself, the iptv-org and update stand-ins, and shared helpers.
package fr.brivetor.zapi.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class StubServer(
    val geoTable: String = System.getProperty("stub.geo.table", "geo.txt"),
    @Volatile var updateFile: String = System.getProperty("stub.update", "update.json"),
) : AutoCloseable {
    private lateinit var server: HttpServer
    private lateinit var executor: ExecutorService
    private val closed = AtomicBoolean(false)
    private val hits = ConcurrentHashMap<String, Int>()

    /** Number of GET /stream/<id> requests per channel id (a live, thread-safe view). */
    val streamHits: Map<String, Int> get() = hits
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://localhost:$port"

    fun start(): StubServer {
        check(!::server.isInitialized) { "StubServer already started" }
        val catalog = CatalogStub(this, hits)
        val geo = GeoStub(geoTable)
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        route("/api/", catalog::api)
        route("/stream/", catalog::stream)
        route("/logos/", catalog::logo)
        route("/iptv-org/", ::iptvOrg)
        route("/geo/", geo::handle)
        route("/update/", ::update)
        executor = Executors.newFixedThreadPool(4) { task -> Thread(task, "stub-server").apply { isDaemon = true } }
        server.executor = executor
        server.start()
        return this
    }

    /** Points every remote-service setting of the app at this server. */
    fun pointAppAtMe() {
        System.setProperty("zapi.api.base", "$baseUrl/api")
        System.setProperty("zapi.iptvorg.base", "$baseUrl/iptv-org")
        System.setProperty("zapi.geo.base", "$baseUrl/geo")
        System.setProperty("zapi.update.base", "$baseUrl/update")
    }

    override fun close() {
        if (!::server.isInitialized || !closed.compareAndSet(false, true)) return
        server.stop(0)
        executor.shutdownNow()
    }

    /** Registers [handler] under [path]; an exception becomes a 500, and the exchange is always closed. */
    private fun route(path: String, handler: (HttpExchange) -> Unit) {
        server.createContext(path) { ex ->
            try {
                handler(ex)
            } catch (e: Exception) {
                runCatching { ex.sendText(500, "stub error: $e\n") }
            } finally {
                ex.close()
            }
        }
    }

    /** iptv-org stand-in: the two public lists, served from the data files. */
    private fun iptvOrg(ex: HttpExchange) {
        val file = when (ex.requestURI.path) {
            "/iptv-org/channels.json" -> "iptv-channels.json"
            "/iptv-org/logos.json" -> "iptv-logos.json"
            else -> return ex.sendText(404, "not found\n")
        }
        ex.sendText(200, withBase(resourceText(file)), JSON_TYPE)
    }

    /** Update server stand-in: the latest-version file, and the packages that update files name. */
    private fun update(ex: HttpExchange) {
        val path = ex.requestURI.path
        val apk = Regex("""/update/([^/]+)\.apk""").matchEntire(path)?.groupValues?.get(1)
        when {
            path == "/update/latest.json" -> {
                val text = resourceOrNull(updateFile) ?: return ex.sendText(404, "no update file $updateFile\n")
                ex.sendText(200, withBase(text), JSON_TYPE)
            }
            apk != null && apk in namedPackages() ->
                ex.send(200, "stub package $apk".toByteArray(Charsets.UTF_8), "application/vnd.android.package-archive")
            else -> ex.sendText(404, "not found\n")
        }
    }

    /** Package names ("zapi-1.1.0") that the known update files point at. */
    private fun namedPackages(): Set<String> =
        listOf("update.json", "update-newer.json", updateFile).distinct().mapNotNull { file ->
            val json = resourceOrNull(file)?.let { StubJson.parseToJsonElement(it) as? JsonObject }
            json.str("apk")?.substringAfterLast("/update/")?.removeSuffix(".apk")
        }.toSet()

    private fun withBase(text: String): String = text.replace("{base}", baseUrl)
}

internal const val JSON_TYPE = "application/json; charset=utf-8"
internal const val MAX_BODY = 1 shl 20

internal val StubJson = Json { ignoreUnknownKeys = true; isLenient = true }

internal fun resourceOrNull(name: String): String? =
    StubServer::class.java.getResource("/stubs/$name")?.readText(Charsets.UTF_8)

internal fun resourceText(name: String): String =
    resourceOrNull(name) ?: throw IllegalStateException("missing stub resource stubs/$name")

internal fun HttpExchange.send(status: Int, body: ByteArray, type: String) {
    responseHeaders.set("Content-Type", type)
    if (body.isEmpty()) {
        sendResponseHeaders(status, -1)
    } else {
        sendResponseHeaders(status, body.size.toLong())
        responseBody.write(body)
    }
}

internal fun HttpExchange.sendText(status: Int, text: String, type: String = "text/plain; charset=utf-8") =
    send(status, text.toByteArray(Charsets.UTF_8), type)

internal fun HttpExchange.sendJson(status: Int, json: JsonElement) = sendText(status, json.toString(), JSON_TYPE)

/** The request body as a JSON object, or null when it is not one. */
internal fun HttpExchange.readJsonObject(): JsonObject? = runCatching {
    StubJson.parseToJsonElement(requestBody.readNBytes(MAX_BODY).toString(Charsets.UTF_8)) as? JsonObject
}.getOrNull()

internal fun JsonObject?.obj(key: String): JsonObject? = this?.get(key) as? JsonObject

internal fun JsonObject?.str(key: String): String? = (this?.get(key) as? JsonPrimitive)?.contentOrNull
