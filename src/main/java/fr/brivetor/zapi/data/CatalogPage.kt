/*
 * Declares one page of catalog items plus an optional next-page cursor.
 */
package fr.brivetor.zapi.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class CatalogPage(
    val items: List<CatalogItem> = emptyList(),
    val nextCursor: JsonElement? = null,
)
