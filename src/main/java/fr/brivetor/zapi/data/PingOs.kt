/*
 * Holds an operating system's name, version, host and list of ABI strings as serializable data.
 */
package fr.brivetor.zapi.data

import kotlinx.serialization.Serializable

@Serializable
internal data class PingOs(
    val name: String,
    val version: String,
    val abis: List<String>,
    val host: String
)
