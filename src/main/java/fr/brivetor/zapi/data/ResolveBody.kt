/*
 * Serializable payload pairing a required url with defaulted language, region and client version.
 */
package fr.brivetor.zapi.data

import kotlinx.serialization.Serializable

@Serializable
internal data class ResolveBody(
    val language: String = "fr",
    val region: String = "FR",
    val url: String,
    val clientVersion: String = "3.0.2",
)
