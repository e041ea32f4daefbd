package fr.brivetor.zapi.data

import kotlinx.serialization.Serializable

/** Enregistrement sérialisable : identifiant, pays, catégorie et URL du logo. */
@Serializable
data class OrgRecord(
    val id: String,
    val country: String,
    val category: String,
    val logoUrl: String,
)
