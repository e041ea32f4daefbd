/*
 * Bundles device, OS, app and version details into one record that kotlinx.serialization can
 * encode.
 */
package fr.brivetor.zapi.data

import kotlinx.serialization.Serializable

@Serializable
internal data class PingMetadata(
    val device: PingDevice,
    val os: PingOs,
    val app: PingApp,
    val version: PingVersion
)
