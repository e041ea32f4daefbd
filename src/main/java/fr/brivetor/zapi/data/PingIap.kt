/*
 * Serializable flag holder whose supported value falls back to false when absent from decoded
 * input.
 */
package fr.brivetor.zapi.data

import kotlinx.serialization.Serializable

@Serializable
internal data class PingIap(
    val supported: Boolean = false,
)
