/*
 * Holds a name split into a base, optional quality, optional source and a backup flag.
 */
package fr.brivetor.zapi.data

internal data class NameParts(
    val base: String,
    val quality: String?,
    val source: String?,
    val backup: Boolean,
)
