package fr.brivetor.zapi.data

import kotlinx.serialization.Serializable

/** Contenu de `index.json` : version du format, date de sauvegarde et entrées de l'index. */
@Serializable
internal data class CachedOrgIndex(
    val version: Int,
    val savedAt: Long,
    val entries: Map<String, List<OrgRecord>>,
)
