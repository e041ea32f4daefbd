/*
 * Serializable holder for a single platform string; decoding fails when the platform field is
 * absent, since it has no default.
 */
package fr.brivetor.zapi.data

import kotlinx.serialization.Serializable

@Serializable
internal data class PingApp(
    val platform: String,
)
