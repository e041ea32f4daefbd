package fr.brivetor.zapi.data

import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Persistance disque de la vue organisée iptv-org.
 *
 *  - `channels.json` / `logos.json` : les deux catalogues iptv-org tels que
 *    téléchargés.
 *  - `index.json` : l'index compact (logos + catégories) assemblé à partir d'eux.
 *
 * Validité par TTL : au-delà de [TTL_MS], l'index est reconstruit depuis le réseau.
 *
 * Dégradation : un fichier d'une version antérieure ou corrompu est ignoré,
 * jamais fatal.
 */
class IptvOrgStore(context: Context, private val client: OkHttpClient) {

    private val dir = File(context.applicationContext.filesDir, "iptv-org")
    private val channelsFile = File(dir, "channels.json")
    private val logosFile = File(dir, "logos.json")
    private val indexFile = File(dir, "index.json")
    private val json = Json { ignoreUnknownKeys = true }
    private val lock = Any()

    /** Cache MÉMOIRE de l'index (null avant premier chargement). */
    @Volatile private var memory: IptvOrgIndex? = null

    /** Date de sauvegarde de [memory] (0 = inconnue). */
    @Volatile private var memorySavedAt: Long = 0L

    /** Index persisté (sans rafraîchir), ou null. */
    suspend fun readIndex(): IptvOrgIndex? = withContext(Dispatchers.IO) {
        memory?.let { return@withContext it }
        readCompact()?.let { (index, at) ->
            memory = index
            memorySavedAt = at
            return@withContext index
        }
        null
    }

    /**
     * Renvoie un index utilisable : [stale] s'il est encore frais, sinon celui
     * reconstruit depuis les catalogues bruts sur disque ou depuis le réseau.
     * En cas d'échec réseau, on garde ce qu'on a (ou [IptvOrgIndex.EMPTY]).
     */
    suspend fun ensureIndex(stale: IptvOrgIndex?): IptvOrgIndex = withContext(Dispatchers.IO) {
        // A caller-supplied index is reused only while the in-memory timestamp is under the TTL;
        // with no timestamp yet, it falls through to a rebuild.
        if (stale != null && indexFresh()) return@withContext stale
        if (stale == null) {
            val raw = parseRaw()
            if (raw != null) {
                // Raw catalogues were rebuilt offline, so the index is stamped with the file date,
                // not now; otherwise old files would look fresh for a full TTL.
                persist(raw, rawSavedAt())
                // Fresh means the raw files are under TTL_MS old, so no network is needed.
                if (indexFresh()) return@withContext raw
                return@withContext try {
                    rebuild()
                } catch (e: Exception) {
                    // Network failed: an index built from old raw files still beats EMPTY.
                    raw
                }
            }
        }
        try {
            rebuild()
        } catch (e: Exception) {
            // Keeps the caller's index on network failure; EMPTY is never persisted, so the next
            // call retries.
            stale ?: IptvOrgIndex.EMPTY
        }
    }

    private fun indexFresh(): Boolean {
        // Reads the volatile once so the zero check and the age use the same value.
        val savedAt = memorySavedAt
        if (savedAt == 0L) return false
        // A savedAt in the future (clock moved back) gives a negative age and counts as stale; an
        // age of exactly TTL_MS is stale too.
        return System.currentTimeMillis() - savedAt in 0L until TTL_MS
    }

    /**
     * Reconstruit (téléchargement PARALLÈLE des deux catalogues) et persiste.
     * Lève une exception si le réseau tombe.
     */
    private suspend fun rebuild(): IptvOrgIndex {
        // Both downloads run concurrently; if either fails, coroutineScope cancels the other and
        // rethrows, so nothing is written.
        val (channelsBody, logosBody) = coroutineScope {
            val channels = async { httpGet(CHANNELS_URL) }
            val logos = async { httpGet(LOGOS_URL) }
            channels.await() to logos.await()
        }
        // Raw catalogues are saved before parsing, so a later parseRaw can retry offline even if
        // buildIndex throws here.
        writeRaw(channelsBody, logosBody)
        val index = buildIndex(channelsBody, logosBody)
        persist(index)
        return index
    }

    private fun readCompact(): Pair<IptvOrgIndex, Long>? = synchronized(lock) {
        if (!indexFile.exists()) return@synchronized null
        // A corrupt or unreadable file yields null instead of an exception.
        runCatching {
            val cached = json.decodeFromString<CachedOrgIndex>(indexFile.readText())
            // An index in another format is treated as absent, and the caller rebuilds it.
            if (cached.version != INDEX_VERSION) return@runCatching null
            IptvOrgIndex(cached.entries) to cached.savedAt
        }.getOrNull()
    }

    /** Reconstruit depuis les catalogues bruts déjà sur disque, sans réseau.
     *  Null si absents ou illisibles. */
    private fun parseRaw(): IptvOrgIndex? = synchronized(lock) {
        if (!channelsFile.exists() || !logosFile.exists()) return@synchronized null
        runCatching {
            buildIndex(channelsFile.readText(), logosFile.readText())
        }.getOrNull()
    }

    private fun writeRaw(channelsBody: String, logosBody: String) = synchronized(lock) {
        dir.mkdirs()
        channelsFile.writeText(channelsBody)
        logosFile.writeText(logosBody)
    }

    private fun persist(index: IptvOrgIndex, savedAt: Long = System.currentTimeMillis()) {
        // Identity check: only the shared EMPTY instance is skipped, so an index that merely has
        // no entries is still written.
        if (index === IptvOrgIndex.EMPTY) return // jamais de cache "vide"
        synchronized(lock) {
            dir.mkdirs()
            indexFile.writeText(json.encodeToString(CachedOrgIndex(INDEX_VERSION, savedAt, index.snapshot())))
        }
        // La mémoire suit le disque.
        memory = index
        memorySavedAt = savedAt
    }

    /** Date des catalogues bruts sur disque (le plus ancien des deux), ou maintenant si inconnue. */
    private fun rawSavedAt(): Long {
        // A missing file reports 0, which makes the minimum 0 and falls back to now.
        val oldest = minOf(channelsFile.lastModified(), logosFile.lastModified())
        return if (oldest <= 0L) System.currentTimeMillis() else oldest
    }

    private fun httpGet(url: String): String {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "Zapi/1.0")
            .header("Accept", "application/json")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("iptv-org HTTP ${response.code}")
            // Returning from inside use still closes the response.
            return response.body?.string() ?: throw IOException("iptv-org corps vide")
        }
    }

    /** Assemble l'index depuis les deux JSON bruts. */
    private fun buildIndex(channelsBody: String, logosBody: String): IptvOrgIndex {
        val channels = json.decodeFromString<List<OrgChannelDto>>(channelsBody)
        val logos = json.decodeFromString<List<OrgLogoDto>>(logosBody)

        // channel_id -> logos candidats (choix dans pickLogo).
        val logosById = HashMap<String, MutableList<OrgLogoDto>>()
        for (logo in logos) {
            if (logo.channel.isBlank() || logo.url.isBlank()) continue
            logosById.getOrPut(logo.channel) { mutableListOf() }.add(logo)
        }

        // nom normalisé -> id -> entrée (dédoublonnage des variantes sur leur id).
        val byFold = HashMap<String, HashMap<String, OrgRecord>>()
        for (channel in channels) {
            if (channel.is_nsfw) continue
            // Any non-blank closed value excludes the channel, whatever its content.
            if (!channel.closed.isNullOrBlank()) continue // chaîne fermée
            val record = OrgRecord(
                channel.id,
                channel.country ?: "",
                bucket(channel.categories),
                pickLogo(logosById[channel.id].orEmpty()),
            )
            // The name and every alternate name point to the same record, so any of them can
            // match.
            indexKey(byFold, normalizeMatchKey(channel.name), record)
            for (alt in channel.alt_names) indexKey(byFold, normalizeMatchKey(alt), record)
        }
        val aliases = HashMap<String, List<OrgRecord>>(byFold.size)
        for ((fold, set) in byFold) aliases[fold] = set.values.toList()
        return IptvOrgIndex(aliases)
    }

    private fun indexKey(byFold: HashMap<String, HashMap<String, OrgRecord>>, key: String, record: OrgRecord) {
        if (key.isBlank() || record.id.isBlank()) return
        // Keyed by id inside each name, so a channel listed twice under one name appears once, and
        // the last record wins.
        byFold.getOrPut(key) { HashMap() }[record.id] = record
        // Forme compactée aussi, en plus de la forme avec espaces.
        val compact = compactKey(key)
        // For example "tf1 series" is also stored under "tf1series", so spacing differences in
        // playlist names still match.
        if (compact != key && compact.isNotBlank()) byFold.getOrPut(compact) { HashMap() }[record.id] = record
    }

    companion object {
        const val GENERALISTES = "Généralistes"
        const val SPORT = "Sport"
        const val INFO = "Info"
        const val CINE = "Ciné"
        const val KIDS = "Kids"
        const val MUSIQUE = "Musique"
        const val DECOUVERTE = "Découverte"
        const val AUTRES = "Autres"

        /** Adresse de base de l'API iptv-org : propriété système `zapi.iptvorg.base`. */
        private val BASE_URL get() = System.getProperty("zapi.iptvorg.base", "https://iptv-org.github.io/api")
        private val CHANNELS_URL get() = "$BASE_URL/channels.json"
        private val LOGOS_URL get() = "$BASE_URL/logos.json"

        /** TTL de validité de l'index : au-delà, la prochaine demande le reconstruit. */
        private const val TTL_MS = 24L * 60L * 60L * 1000L

        /** Version du format de `index.json` ; toute autre version est ignorée. */
        private const val INDEX_VERSION = 1

        /** Bacs fixes de la grille, dans l'ordre d'affichage. */
        val BUCKETS: List<String> = listOf(GENERALISTES, SPORT, INFO, CINE, KIDS, MUSIQUE, DECOUVERTE, AUTRES)

        private val RASTER = setOf("PNG", "JPEG", "JPG", "WEBP")

        /** Texte entre crochets (`[+24]`, `[HD]`…). */
        private val BRACKETS = Regex("""\[.*?\]""")

        /** Délimiteur pays `|CC|`. */
        private val PIPE_CC = Regex("""\|[A-Za-z]{2}\|""")

        /** Marqueur `(match time)` collé au nom. */
        private val MATCH_TIME = Regex("""\(\s*match time\s*\)""", RegexOption.IGNORE_CASE)

        /** Préfixe pays `FR: ` (code DEUX lettres suivi de ':' en tête). */
        private val LEADING_CC = Regex("""^\s*[A-Za-z]{2}:\s*""")

        /** Apostrophes remplacées par des espaces : `bob l eponge`. */
        private val APOSTROPHE = Regex("""['‘’]""")
        private val HYPHEN = Regex("""[-–—]""")

        private val PLUS = Regex("""\s*\+\s*""")

        /** Marqueurs de qualité en fin de nom (`HD`, `FHD`, `UHD`, `4K`…). */
        private val TRAILING_QUALITY = Regex("""\s+(uhd|fhd|hd|sd|hevc|4k(?: ultra)?)\s*$""")

        private val SPACES = Regex("""\s+""")

        /**
         * Dérivation de catégorie par préfixe de marque. Triée du plus long au plus
         * court pour qu'un préfixe spécifique l'emporte sur un plus générique.
         * Valeurs = les noms de bac [BUCKETS].
         */
        private val PREFIXES: List<Pair<String, String>> = listOf(
            "canal+ premiere league" to SPORT,
            "canal+ premier league" to SPORT,
            "national geographic" to DECOUVERTE,
            "canal+ grand ecran" to CINE,
            "canal+ box office" to CINE,
            "canal+ premiere" to CINE,
            "canal+ top 14" to SPORT,
            "canal+ cinema" to CINE,
            "canal+ action" to CINE,
            "canal+ docs" to DECOUVERTE,
            "canal+ ligue" to SPORT,
            "canal+ sport" to SPORT,
            "canal+ live" to SPORT,
            "canal+ foot" to SPORT,
            "canal+ moto" to SPORT,
            "bob l eponge" to KIDS,
            "bob leponge" to KIDS,
            "piwi" to KIDS,
            "bein sport" to SPORT,
            "rmc sport" to SPORT,
            "box office" to CINE,
            "eurosport" to SPORT,
            "ushuaia" to DECOUVERTE,
            "planete" to DECOUVERTE,
            "histoire" to DECOUVERTE,
            "decouvert" to DECOUVERTE,
            "l equipe" to SPORT,
            "boxoffice" to CINE,
            "ligue 1" to SPORT,
            "nat geo" to DECOUVERTE,
            "c news" to INFO,
            "tf1 series" to CINE,
            "cherie 25" to GENERALISTES,
            "cheri 25" to GENERALISTES,
            "nrj 12" to GENERALISTES,
            "13 eme" to CINE,
            "13eme" to CINE,
            "6 ter" to GENERALISTES,
            "6ter" to GENERALISTES,
            "arte" to GENERALISTES,
            "tfx" to GENERALISTES,
            "tmc" to GENERALISTES,
            "tf1" to GENERALISTES,
            "t18" to GENERALISTES,
            "w9" to GENERALISTES,
            "m6" to GENERALISTES,
            "c8" to GENERALISTES,
            "eleven" to SPORT,
            "ligue1" to SPORT,
            "dazn" to SPORT,
            "cine+" to CINE,
            "cine " to CINE,
        ).sortedByDescending { it.first.length } // spécifique avant générique ; ordre préservé au sein d'une longueur

        /** Déduit le bac d'une chaîne depuis ses catégories iptv-org. */
        fun bucket(categories: List<String>): String {
            // Matching ignores case; the when order sets priority, so a channel tagged both sports
            // and news lands in SPORT.
            val cats = categories.map { it.lowercase() }.toHashSet()
            return when {
                "sports" in cats -> SPORT
                "news" in cats -> INFO
                "movies" in cats || "series" in cats -> CINE
                "kids" in cats || "animation" in cats -> KIDS
                "music" in cats -> MUSIQUE
                "documentary" in cats || "science" in cats || "education" in cats || "culture" in cats -> DECOUVERTE
                "general" in cats -> GENERALISTES
                else -> AUTRES
            }
        }

        /** Forme compactée de la clé (sans AUCUN espace). */
        fun compactKey(key: String): String = key.replace(" ", "")

        /** Nom IPTV brut → clé de correspondance normalisée. */
        fun normalizeMatchKey(name: String): String {
            // Order matters: brackets and the |CC| marker go before LEADING_CC so its ^ anchor can
            // meet the real start, and folding comes before TRAILING_QUALITY, whose pattern is
            // lower case only.
            var s = name.replace(BRACKETS, " ")
            s = s.replace(PIPE_CC, " ")
            s = s.replace(MATCH_TIME, " ")
            s = s.replace(LEADING_CC, "")
            s = s.replace(APOSTROPHE, " ")
            s = s.replace(HYPHEN, " ")
            // Normalises "canal + sport" and "canal+sport" to "canal+ sport", the spelling used in
            // PREFIXES.
            s = s.replace(PLUS, "+ ")
            s = s.replace(SPACES, " ")
            s = ChannelLists.fold(s)
            // Strips a final marker, for example "tf1 hd" becomes "tf1"; only the last one goes,
            // so "tf1 hd 4k" keeps "hd".
            s = s.replace(TRAILING_QUALITY, "")
            s = s.replace(SPACES, " ")
            return s.trim()
        }

        /** Bac dérivé par préfixe de marque, ou null si aucune marque ne correspond.
         *  Compare aussi la forme compactée de la clé à celle de la marque. */
        fun prefixBucket(key: String, compact: String = compactKey(key)): String? {
            // A bare "cine" is matched exactly, because the "cine " prefix needs a trailing space
            // that trim has removed.
            if (key == "cine" || compact == "cine") return CINE
            for ((brand, bucket) in PREFIXES) {
                // PREFIXES is sorted by length, so "canal+ sport" is checked before "tf1", and
                // longer brands win.
                if (key.startsWith(brand)) return bucket
                // The compact form of "cine " is "cine", so "cinema..." keys fall into CINE here
                // unless a longer brand matched first.
                val compactBrand = compactKey(brand)
                if (compactBrand.isNotEmpty() && compact.startsWith(compactBrand)) return bucket
            }
            return null
        }

        /** Rangées de la grille TV : « Favoris » en tête puis une rangée par bac non vide. */
        fun tvRows(groups: List<ChannelGroup>, favoriteIds: Set<String>): List<CategoryRow> {
            val rows = ArrayList<CategoryRow>(BUCKETS.size + 1)
            // Favourites also stay in their category row, so a group can appear twice.
            groups.filter { it.isFavorite(favoriteIds) }.takeIf { it.isNotEmpty() }
                ?.let { rows.add(CategoryRow("Favoris", it)) }
            for (bucket in BUCKETS) {
                groups.filter { it.category == bucket }.takeIf { it.isNotEmpty() }
                    ?.let { rows.add(CategoryRow(bucket, it)) }
            }
            return rows
        }

        /** Pastilles de filtrage : « Tous » + les bacs réellement peuplés, dans l'ordre de [BUCKETS]. */
        fun chips(groups: List<ChannelGroup>): List<String> {
            val present = groups.map { it.category }.toHashSet()
            return listOf("Tous") + BUCKETS.filter { it in present }
        }

        /** Choisit un logo : parmi ceux en usage (sinon tous), d'abord un format raster, puis un SVG. */
        private fun pickLogo(entries: List<OrgLogoDto>): String {
            // An empty string means no logo, the same as when nothing raster or SVG is found.
            if (entries.isEmpty()) return ""
            val used = entries.filter { it.in_use }
            // If no logo is marked in use, all of them are considered rather than none.
            val pool = used.ifEmpty { entries }
            // Within each format class, the first in catalogue order wins; raster beats SVG even
            // when the SVG comes first.
            return pool.firstOrNull { formatOf(it) in RASTER }?.url
                ?: pool.firstOrNull { formatOf(it) == "SVG" }?.url
                ?: ""
        }

        /**
         * A missing format becomes "" and never matches, so such logos are never picked.
         */
        private fun formatOf(logo: OrgLogoDto): String = (logo.format ?: "").uppercase()
    }
}
