/*
 * Serializable pair of type and uniqueId strings, both required and non-null when decoded.
 */
package fr.brivetor.zapi.data

import kotlinx.serialization.Serializable

@Serializable
internal data class PingDevice(
    val type: String,
    val uniqueId: String,
)
