/*
 * One stream's id, URL, name, logo and group, serializable through kotlinx.serialization.
 */
package fr.brivetor.zapi.data

import kotlinx.serialization.Serializable

@Serializable
data class Channel(
    val id: String,
    val url: String,
    val name: String,
    val logoUrl: String,
    val group: String
)
