package fr.brivetor.zapi.data

import kotlinx.serialization.Serializable

/**
 * Modèle minimal d'une entrée de catalogue.
 */
@Serializable
data class CatalogItem(
    val type: String? = null,
    val ids: CatalogIds? = null,
    val url: String? = null,
    val name: String? = null,
    val group: String? = null,
    val logo: String? = null
)
