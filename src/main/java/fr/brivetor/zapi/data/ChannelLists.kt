package fr.brivetor.zapi.data

import java.text.Normalizer
import java.util.Locale

/**
 * Pure (JVM, testable) channel-list logic for the "one channel, many streams"
 * model, working on [Channel]s.
 *
 * Contract:
 *  - [group] deduplicates raw names into one [ChannelGroup] per channel with
 *    its available streams, ordered by preference;
 *  - [nextFailover] returns the first stream of a channel that was not tried yet.
 */
object ChannelLists {

    // Trailing source letter ("FOOTBALL FRANCE .c"). Requires a leading space
    // and a short extension so ".Canal" is left alone.
    private val sourceSuffix = Regex("""\s+\.([A-Za-z0-9]{1,4})$""")

    // "(backup)" / "[BACKUP]" markers at the end of the name.
    private val backupToken = Regex("""\s*[\(\[]\s*BACKUP\s*[\)\]]\s*$""", RegexOption.IGNORE_CASE)

    // Quality tags; tried on the suffix *after* the source letter was removed.
    // "HD" never matches inside "FHD" (the \s+ separator).
    private val qualityToken =
        Regex("""\s+(UHD|FHD|HD|SD|HEVC|4K(?:\s+ULTRA)?)\s*$""", RegexOption.IGNORE_CASE)

    /** Split a raw channel name into its grouping parts. */
    private fun parse(name: String): NameParts {
        var work = name.trim()
        var source: String? = null

        // The source letter is stripped before the quality/backup loop, because qualityToken is
        // anchored at the end and cannot see "HD" while ".c" still follows it.
        sourceSuffix.find(work)?.let { m ->
            source = m.groupValues[1].lowercase(Locale.FRENCH)
            work = work.substring(0, m.range.first).trim()
        }

        var backup = false
        var quality: String? = null
        // Alternate quality/backup tokens until none matches — handles both
        // "X HD BACKUP" and "X BACKUP HD" orders, and any number of tokens.
        while (true) {
            // Backup is checked before quality on every pass; each match shortens the name, so the
            // loop ends once neither token matches at the end.
            val backupMatch = backupToken.find(work)
            if (backupMatch != null) {
                work = work.substring(0, backupMatch.range.first).trim()
                backup = true
                continue
            }
            val qualityMatch = qualityToken.find(work)
            if (qualityMatch != null) {
                // Inner whitespace is collapsed so "4K   ULTRA" becomes "4K ULTRA"; when several
                // quality tokens are stacked, the last one stripped (the leftmost) wins.
                quality = qualityMatch.groupValues[1]
                    .uppercase(Locale.ROOT)
                    .replace(Regex("""\s+"""), " ")
                work = work.substring(0, qualityMatch.range.first).trim()
                continue
            }
            break
        }

        // When the name is only tokens (e.g. "HD .b"), stripping leaves a blank base; the trimmed
        // raw name is used instead so such channels never share one empty bucket.
        val base = work.ifBlank { name.trim() } // never group on an empty name
        return NameParts(base = base, quality = quality, source = source, backup = backup)
    }

    /** Human label of one stream ("HD .b", "SD", ".s"); "Flux" when unknown. */
    private fun variantLabel(parts: NameParts): String {
        val tokens = buildList {
            parts.quality?.let { add(it) }
            if (parts.backup) add("BACKUP")
            parts.source?.let { add(".$it") }
        }
        return tokens.joinToString(" ").ifBlank { "Flux" }
    }

    /**
     * Quality rank used to order streams: UHD/4K > FHD > HD/HEVC > (untagged) >
     * SD.
     */
    internal fun qualityRank(quality: String?): Int {
        // A null quality returns 2, the same rank as an unknown tag, which places untagged streams
        // between HD and SD.
        val q = quality?.uppercase(Locale.ROOT)?.replace(Regex("""\s+"""), " ") ?: return 2
        return when {
            // Any tag starting with "4K" ranks with UHD, which covers both "4K" and "4K ULTRA".
            q.startsWith("4K") || q == "UHD" -> 5
            q == "FHD" -> 4
            q == "HD" || q == "HEVC" -> 3
            q == "SD" -> 1
            else -> 2
        }
    }

    /**
     * Returns a rank used in descending order, so "c" > "s" > "b" > anything else.
     */
    internal fun sourceRank(source: String?): Int = when (source) {
        "b" -> 1
        "s" -> 2
        "c" -> 3
        else -> 0 // no or unknown letter ranks last
    }

    /**
     * Variant ordering for one channel: non-backups first, then ".c" variants
     * (those with a logo ahead), then best quality, then source letter.
     */
    private fun variantComparator(): Comparator<ChannelVariant> =
        compareBy<ChannelVariant> { it.backup }
            .thenByDescending { it.source == "c" && it.channel.logoUrl.isNotBlank() }
            .thenByDescending { it.source == "c" }
            .thenByDescending { qualityRank(it.quality) }
            .thenByDescending { sourceRank(it.source) }
            .thenBy { it.channel.id } // deterministic last resort

    /** Group raw channels by base name into [ChannelGroup]s (deterministic). */
    fun group(channels: List<Channel>): List<ChannelGroup> {
        val buckets = LinkedHashMap<String, MutableList<Pair<NameParts, Channel>>>()
        for (channel in channels) {
            val parts = parse(channel.name)
            // Buckets are keyed on the folded base, so "Équipe" and "EQUIPE" land together;
            // LinkedHashMap keeps first-seen order, which makes the output order follow the input.
            buckets.getOrPut(fold(parts.base)) { mutableListOf() }.add(parts to channel)
        }
        // A group always has at least one member, because a bucket is only created when a channel
        // is added to it, so first() cannot throw.
        return buckets.map { (key, members) ->
            // The group keeps a clean display name: prefer the ".c" variant's.
            val displayName = members.firstOrNull { it.first.source == "c" }?.first?.base
                ?: members.first().first.base
            // The group's face is a ".c" variant's logo; only fall back to another
            // variant's logo when no ".c" variant has one.
            val logo = members.firstOrNull { it.first.source == "c" && it.second.logoUrl.isNotBlank() }?.second?.logoUrl
                ?: members.firstOrNull { it.second.logoUrl.isNotBlank() }?.second?.logoUrl
                ?: ""
            // The variants are sorted before uniqueLabels, so the "#n" suffixes follow the
            // preference order.
            ChannelGroup(
                id = key,
                name = displayName,
                logoUrl = logo,
                variants = members.map { (parts, channel) ->
                    ChannelVariant(
                        channel = channel,
                        label = variantLabel(parts),
                        source = parts.source,
                        quality = parts.quality,
                        backup = parts.backup,
                    )
                }.sortedWith(variantComparator()).uniqueLabels(),
            )
        }
    }

    /**
     * Give every variant a **distinct** label. Run on the final, already-ordered
     * variants: when a label is shared, suffix `#1`, `#2`, … in that same order.
     */
    private fun List<ChannelVariant>.uniqueLabels(): List<ChannelVariant> {
        // Counting first lets a label that occurs once keep its plain text; only labels shared by
        // two or more variants get "#n", so "HD", "HD" becomes "HD #1", "HD #2" while a lone "SD"
        // stays "SD".
        val occurrences = groupingBy { it.label }.eachCount()
        val ordinal = HashMap<String, Int>()
        return map { variant ->
            if ((occurrences[variant.label] ?: 1) <= 1) {
                variant
            } else {
                val n = (ordinal[variant.label] ?: 0) + 1
                ordinal[variant.label] = n
                variant.copy(label = "${variant.label} #$n")
            }
        }
    }

    /**
     * Order groups for display: filtered by [query] against the group name and
     * every variant (case/accent-insensitive, see [matches]), favorites first
     * then A→Z.
     */
    fun ordered(
        groups: List<ChannelGroup>,
        favoriteIds: Set<String>,
        query: String,
    ): List<ChannelGroup> {
        // Favorites and others are sorted by name separately, then joined, so a favorite always
        // comes before a non-favorite whatever its name.
        val filtered = groups.filter { matches(it, query) }
        val favorites = filtered
            .filter { it.isFavorite(favoriteIds) }
            .sortedBy { fold(it.name) }
        val others = filtered
            .filterNot { it.isFavorite(favoriteIds) }
            .sortedBy { fold(it.name) }
        return favorites + others
    }

    /**
     * The stream to play for a group: the last played variant when it is still
     * part of the group, otherwise the group's first (preferred) variant.
     */
    fun pick(group: ChannelGroup, lastVariantId: String?): Channel =
        lastVariantId?.let { id -> group.variants.firstOrNull { it.channel.id == id }?.channel }
            ?: group.variants.first().channel

    /**
     * Failover chain: the first not-yet-tried variant (already sorted by
     * preference), or null when nothing is left to try.
     */
    fun nextFailover(group: ChannelGroup, triedIds: Set<String>): Channel? =
        group.variants.firstOrNull { it.channel.id !in triedIds }?.channel

    /**
     * Zap-banner text for a stream: the group name plus the variant label, or
     * the bare group name when the stream has no label.
     */
    fun banner(group: ChannelGroup, streamId: String): String {
        // A null or blank label, such as when the stream id is not found, leaves only the group
        // name.
        val label = group.labelFor(streamId)
        return if (label.isNullOrBlank()) group.name else "${group.name} — $label"
    }

    /**
     * Search predicate for groups. A group matches when [query] (case- and
     * accent-insensitive) occurs in its displayed name *or* in the name of any
     * of its underlying streams. A blank query matches everything.
     */
    fun matches(group: ChannelGroup, query: String): Boolean {
        if (query.isBlank()) return true
        // The query is folded the same way as the names, so "equipe" finds "Équipe".
        val needle = fold(query)
        if (fold(group.name).contains(needle)) return true
        // Raw stream names are searched as well, so a query for a tag like "backup" can match even
        // though the display name has it stripped.
        return group.variants.any { fold(it.channel.name).contains(needle) }
    }

    /**
     * Case- and accent-insensitive "contains" for a single raw name, see [fold].
     * A blank query matches everything.
     */
    fun matches(name: String, query: String): Boolean {
        if (query.isBlank()) return true
        return fold(name).contains(fold(query))
    }

    /** Case- and accent-insensitive search canonicalization ("é"→"e", "HD."→"hd."). */
    fun fold(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("""\p{M}+"""), "")
            .lowercase(Locale.FRENCH)
}
