/*
 * Serializable channel entry whose absent optional fields default to empty lists, null or false.
 */
package fr.brivetor.zapi.data

import kotlinx.serialization.Serializable

/**
 * Property names serve as the serialized keys, hence the snake_case.
 */
@Serializable
internal data class OrgChannelDto(
    val id: String,
    val name: String,
    val alt_names: List<String> = emptyList(),
    val country: String? = null,
    val categories: List<String> = emptyList(),
    val is_nsfw: Boolean = false,
    val closed: String? = null,
)
