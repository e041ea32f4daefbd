package fr.brivetor.zapi.data

import kotlinx.serialization.Serializable

/**
 * Entrée de logo désérialisée, rattachée à une chaîne par [channel].
 */
@Serializable
internal data class OrgLogoDto(
    val channel: String,
    val in_use: Boolean = false,
    val format: String? = null,
    val url: String = "",
)
