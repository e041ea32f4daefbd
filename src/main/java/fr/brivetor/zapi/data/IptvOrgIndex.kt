package fr.brivetor.zapi.data

class IptvOrgIndex(private val byFold: Map<String, List<OrgRecord>>) {

    /** Enrichit le groupe avec la catégorie et le logo correspondant à son nom (nom exact sinon
     * préfixe). Sans logo trouvé, le logo du groupe est conservé. */
    fun enrich(group: ChannelGroup): ChannelGroup {
        val (cat, logo) = match(group.name)
        // A blank logo keeps the group's own logo, but the category is always overwritten.
        return group.copy(category = cat, logoUrl = logo.ifBlank { group.logoUrl })
    }

    /** Meilleure correspondance pour [name] : clé exacte, sinon compactée, puis préfixe si la
     * catégorie reste « Autres ». */
    private fun match(name: String): OrgMatch {
        val key = IptvOrgStore.normalizeMatchKey(name)
        val compactKey = IptvOrgStore.compactKey(key)
        // The compact key is tried only when the exact key has no entries and differs from it, so
        // an exact hit always wins over a compacted one.
        val hits = lookup(key).ifEmpty { if (compactKey != key) lookup(compactKey) else emptyList() }
        val exact = resolveOrg(hits)
        // Any category other than "Autres" counts as a match; the prefix fallback only replaces
        // the category and keeps the exact lookup's logo.
        if (exact.category != "Autres") return exact
        val prefix = IptvOrgStore.prefixBucket(key, compactKey) ?: return exact
        return OrgMatch(prefix, exact.logoUrl)
    }

    /** Entrées d'une clé, en ne gardant que celles du pays FR s'il y en a. */
    private fun lookup(key: String): List<OrgRecord> {
        val hits = byFold[key].orEmpty()
        // When several countries share a key, FR entries win; for example, two FR hits and one
        // other leave just the two FR hits to arbitrate.
        val fr = hits.filter { it.country == "FR" }
        return fr.ifEmpty { hits }
    }

    /** Arbitrage d'un lookup : la catégorie n'est retenue que si toutes les entrées la partagent,
     * et le logo seulement s'il est lui aussi unique ; sinon catégorie « Autres ». */
    private fun resolveOrg(hits: List<OrgRecord>): OrgMatch {
        if (hits.isEmpty()) return OrgMatch("Autres", "")
        if (hits.size == 1) return OrgMatch(hits[0].category, hits[0].logoUrl)
        val cats = hits.map { it.category }.distinct()
        val logos = hits.map { it.logoUrl }.distinct()
        return when {
            cats.size == 1 && logos.size == 1 -> OrgMatch(cats[0], logos[0])
            // The categories agree but the logos differ, so the logo is left blank and enrich()
            // keeps the group's own logo.
            cats.size == 1 -> OrgMatch(cats[0], "")
            else -> OrgMatch("Autres", "")
        }
    }

    internal fun snapshot(): Map<String, List<OrgRecord>> = byFold

    companion object {
        val EMPTY = IptvOrgIndex(emptyMap())
    }
}
