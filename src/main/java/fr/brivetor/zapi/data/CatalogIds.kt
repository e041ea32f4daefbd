/*
 * Keeps the catalog identifier as raw JSON, accepting any JSON value.
 */
package fr.brivetor.zapi.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A missing id key decodes as null.
 */
@Serializable
data class CatalogIds(
    val id: JsonElement? = null
)
