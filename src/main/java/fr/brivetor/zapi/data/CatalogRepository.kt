/*
 * Returns the France channel list from a memory copy, a JSON file in app storage, or the network,
 * in that order. The memory copy counts as fresh for five minutes after the last successful fetch.
 * A successful fetch refreshes memory, its timestamp and the file. A failed fetch returns any
 * cached list before reporting the error.
 */
package fr.brivetor.zapi.data

import android.content.Context
import android.os.SystemClock
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Cache mémoire et disque du catalogue France. */
class CatalogRepository(
    context: Context,
    private val api: VavooApi,
) {
    private val file = File(context.applicationContext.filesDir, "catalog-france.json")
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Serializes file reads and writes within this instance.
     */
    private val lock = Any()

    @Volatile private var memory: List<Channel>? = null
    /**
     * Set only after a network success, so 0 means there is no fetch time yet.
     */
    @Volatile private var memoryAt: Long = 0L

    suspend fun getChannels(force: Boolean = false): Result<List<Channel>> {
        // 1) mémoire si encore fraîche et pas force
        memory?.let {
            // For a fetch at 1,000,000 ms, a call at 1,200,000 returns memory but one at 1,300,000
            // does not.
            if (!force && memoryAt != 0L && SystemClock.elapsedRealtime() - memoryAt < FIVE_MIN) {
                return Result.success(it)
            }
        }

        // 2) cache disque si la mémoire est vide
        if (memory == null) memory = readDisk()
        memory?.let {
            // A list just read from disk has no fetch time, so the network is still tried, with
            // that list kept as fallback.
            if (!force && memoryAt != 0L && SystemClock.elapsedRealtime() - memoryAt < FIVE_MIN) {
                return Result.success(it)
            }
        }

        // 3) réseau, avec repli sur le cache en cas d'échec
        return try {
            // The timeout throws, which the catch handles like any other failure.
            val fresh = withTimeout(60_000) { api.loadFranceCatalog() }
            memory = fresh
            memoryAt = SystemClock.elapsedRealtime()
            writeDisk(fresh)
            Result.success(fresh)
        } catch (e: Exception) {
            // The fallback leaves memoryAt unchanged, so the next call tries the network again.
            val fallback = memory ?: readDisk()
            if (fallback != null) {
                memory = fallback
                Result.success(fallback)
            } else {
                Result.failure(e)
            }
        }
    }

    private suspend fun readDisk(): List<Channel>? = withContext(Dispatchers.IO) {
        synchronized(lock) {
            if (!file.exists()) return@synchronized null
            // A missing or unparsable file yields null instead of throwing.
            runCatching { json.decodeFromString(ListSerializer(Channel.serializer()), file.readText()) }.getOrNull()
        }
    }

    private suspend fun writeDisk(list: List<Channel>) = withContext(Dispatchers.IO) {
        synchronized(lock) { file.writeText(json.encodeToString(ListSerializer(Channel.serializer()), list)) }
    }

    companion object {
        private const val FIVE_MIN = 5 * 60 * 1000L
    }
}
