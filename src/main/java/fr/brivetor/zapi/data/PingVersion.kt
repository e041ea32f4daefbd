package fr.brivetor.zapi.data

import kotlinx.serialization.Serializable

/**
 * Version of the client sent with a ping; the name follows CatalogBody's clientVersion.
 */
@Serializable
internal data class PingVersion(
    val name: String = "3.0.2",
)
