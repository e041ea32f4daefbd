/*
 * Describes catalog query parameters as kotlinx.serialization data; every field has a default, so
 * callers set only the ones they need.
 */
package fr.brivetor.zapi.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Unless the Json instance enables encodeDefaults, fields left at their defaults are omitted when
 * encoding; cursor takes any JSON value unchanged.
 */
@Serializable
data class CatalogBody(
    val language: String = "fr",
    val region: String = "FR",
    val catalogId: String = "iptv",
    val id: String = "iptv",
    val adult: Boolean = false,
    val search: String = "",
    val sort: String = "",
    val filter: Map<String, String> = emptyMap(),
    val cursor: JsonElement? = null,
    val clientVersion: String = "3.0.2",
)
