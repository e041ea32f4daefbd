package fr.brivetor.zapi.data

/** Catégorie associée à une URL de logo. */
internal data class OrgMatch(
    val category: String,
    val logoUrl: String,
)
