/*
 * Asks an update endpoint for the latest release, at most once per interval, which is tracked by a
 * timestamp in the shared preferences store. A newer version is published through the available
 * StateFlow that UpdatePrompt watches. install downloads the package into the cache, hands it to
 * the system installer through a FileProvider URI, then clears the offer. dismiss clears the offer
 * without installing.
 */
package fr.brivetor.zapi.update

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import fr.brivetor.zapi.data.zapiStore
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/** Dernière version publiée et l'adresse de son paquet. */
@Serializable
data class UpdateInfo(val versionName: String, val apk: String)

/**
 * Vérifie les mises à jour auprès du serveur (propriété système `zapi.update.base`), au plus une
 * fois par [INTERVAL_MS] sauf demande forcée, et retient une version plus récente pour
 * [UpdatePrompt].
 */
class UpdateStore(context: Context, private val client: OkHttpClient) {
    private val appContext = context.applicationContext
    private val json = Json { ignoreUnknownKeys = true }
    private val _available = MutableStateFlow<UpdateInfo?>(null)

    /** Mise à jour trouvée et pas encore écartée. */
    val available: StateFlow<UpdateInfo?> = _available

    suspend fun checkIfNeeded(force: Boolean = false): UpdateCheckResult {
        val now = System.currentTimeMillis()
        if (!force) {
            val last = appContext.zapiStore.data.first()[LAST_CHECK] ?: 0L
            // The range excludes negative differences, so a stored time in the future counts as
            // due. Example: a check 2 hours ago gives 7,200,000 ms, which is under 21,600,000, so
            // the result is NOT_DUE.
            if (now - last in 0L until INTERVAL_MS) return UpdateCheckResult.NOT_DUE
        }
        // Stamped before fetching, so a failed fetch also waits out the interval unless forced.
        appContext.zapiStore.edit { it[LAST_CHECK] = now }
        // Any failure in fetchLatest, whether HTTP or JSON decoding, becomes UNAVAILABLE.
        val latest = runCatching { fetchLatest() }.getOrNull() ?: return UpdateCheckResult.UNAVAILABLE
        // An equal or older version returns CURRENT and leaves any earlier offer in available as
        // it is.
        if (!isNewer(latest.versionName, installedVersionName(appContext))) return UpdateCheckResult.CURRENT
        _available.value = latest
        return UpdateCheckResult.AVAILABLE
    }

    fun dismiss() {
        _available.value = null
    }

    /** Télécharge le paquet de [info] puis lance l'installateur du système dessus. */
    suspend fun install(context: Context, info: UpdateInfo) {
        val file = withContext(Dispatchers.IO) {
            val dir = File(appContext.cacheDir, "updates").apply { mkdirs() }
            // The name contains the version, so downloading the same version again overwrites the
            // same file.
            val target = File(dir, "zapi-${info.versionName}.apk")
            client.newCall(Request.Builder().url(info.apk).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Mise à jour HTTP ${response.code}")
                val body = response.body ?: throw IOException("Mise à jour vide")
                target.outputStream().use { body.byteStream().copyTo(it) }
            }
            target
        }
        // The authority is the package name plus ".updates" and must match a FileProvider declared
        // in the manifest that covers this cache folder.
        val uri = FileProvider.getUriForFile(appContext, "${appContext.packageName}.updates", file)
        // The read grant lets the installer open a file kept in this app's private cache.
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, APK_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
        // Reached only after the installer is started; a download exception skips it, so the offer
        // stays shown.
        dismiss()
    }

    private suspend fun fetchLatest(): UpdateInfo = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("${System.getProperty("zapi.update.base", "")}/latest.json")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Mise à jour HTTP ${response.code}")
            json.decodeFromString(UpdateInfo.serializer(), response.body?.string() ?: throw IOException("Réponse vide"))
        }
    }

    companion object {
        private val LAST_CHECK = longPreferencesKey("update_last_check")
        /**
         * Six hours: 21,600,000 ms.
         */
        private const val INTERVAL_MS = 6L * 60L * 60L * 1000L
        const val APK_TYPE = "application/vnd.android.package-archive"

        /** Compare les nombres des deux versions un à un (« 1.10.0 » > « 1.9.2 »). */
        internal fun isNewer(latest: String, installed: String): Boolean {
            // Splits on dots and hyphens and counts any non-number as 0: "1.10.0" gives [1, 10, 0]
            // and "2.0-beta" gives [2, 0, 0].
            val a = latest.split('.', '-').map { it.toIntOrNull() ?: 0 }
            val b = installed.split('.', '-').map { it.toIntOrNull() ?: 0 }
            // The shorter list is padded with 0, so "1.2" and "1.2.0" compare equal. For "1.10.0"
            // against "1.9.2", index 1 differs and 10 > 9, so the result is true.
            for (i in 0 until maxOf(a.size, b.size)) {
                val x = a.getOrElse(i) { 0 }
                val y = b.getOrElse(i) { 0 }
                if (x != y) return x > y
            }
            // Equal versions are not newer.
            return false
        }
    }
}

/** versionName du paquet installé ("" s'il est inconnu). */
fun installedVersionName(context: Context): String =
    context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
