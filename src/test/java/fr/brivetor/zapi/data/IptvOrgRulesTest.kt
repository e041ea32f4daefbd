/*
 * Tests the pure rules of IptvOrgStore and IptvOrgIndex.enrich on fixed inputs. One set covers how
 * channel names become match keys. Another covers how category lists map to French buckets and how
 * a brand prefix yields a bucket. The last covers how index records lend a group a category and a
 * logo, or leave the group's own logo.
 */
package fr.brivetor.zapi.data

import fr.brivetor.zapi.data.IptvOrgStore.Companion.bucket
import fr.brivetor.zapi.data.IptvOrgStore.Companion.normalizeMatchKey
import fr.brivetor.zapi.data.IptvOrgStore.Companion.prefixBucket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class IptvOrgRulesTest {
    @Test fun matchKeysBucketsAndBrandPrefixes() {
        // Country tags, quality words, brackets and punctuation fall away and accents fold, as the
        // four expected keys show.
        assertEquals("tf1", normalizeMatchKey("FR: TF1 HD"))
        assertEquals("canal+ sport", normalizeMatchKey("|FR| Canal + Sport [+24]"))
        assertEquals("l equipe", normalizeMatchKey("L’Équipe (Match Time)"))
        assertEquals("m6 music", normalizeMatchKey("M6-Music  4K"))

        // News together with Sports gives Sport, while news alone gives Info.
        assertEquals("Sport", bucket(listOf("News", "Sports")))
        assertEquals("Info", bucket(listOf("news")))
        assertEquals("Ciné", bucket(listOf("series")))
        assertEquals("Kids", bucket(listOf("animation")))
        assertEquals("Musique", bucket(listOf("music")))
        // general with culture gives Découverte; general alone gives Généralistes.
        assertEquals("Découverte", bucket(listOf("general", "culture")))
        assertEquals("Généralistes", bucket(listOf("general")))
        // A category with no mapping falls to Autres.
        assertEquals("Autres", bucket(listOf("religious")))

        // The longest brand wins; the compact form matches unspaced names.
        assertEquals("Sport", prefixBucket("canal+ premiere league"))
        assertEquals("Ciné", prefixBucket("canal+ premiere"))
        assertEquals("Sport", prefixBucket("beinsports 2"))
        assertEquals("Ciné", prefixBucket("cine"))
        // A name with no known brand prefix gives null.
        assertNull(prefixBucket("france 2"))
    }

    @Test fun enrichPrefersFranceAndOnlyAgreedCategoriesAndLogos() {
        fun rec(id: String, country: String, category: String, logo: String) = OrgRecord(id, country, category, logo)
        val index = IptvOrgIndex(
            mapOf(
                "lcp" to listOf(rec("LCP.be", "BE", "Musique", "be.png"), rec("LCP.fr", "FR", "Info", "fr.png")),
                "canal alpha" to listOf(rec("A1", "FR", "Info", "a1.png"), rec("A2", "FR", "Sport", "a1.png")),
                "rmc story" to listOf(rec("R1", "FR", "Généralistes", "r1.png"), rec("R2", "FR", "Généralistes", "r2.png")),
                "tf1" to listOf(rec("TF1.fr", "FR", "Généralistes", "tf1.png")),
                "eurosport 2" to listOf(rec("E2", "FR", "Autres", "e2.png")),
            ),
        )
        fun enrich(name: String) = index.enrich(ChannelGroup(name, name, "own.png", emptyList())).let { it.category to it.logoUrl }
        // LCP has a Belgian record and a French one; the French record supplies both the category
        // and the logo.
        assertEquals("Info" to "fr.png", enrich("LCP"))
        // Canal Alpha's two records disagree on category, giving Autres, and the group keeps its
        // own logo even though both records share a1.png.
        assertEquals("Autres" to "own.png", enrich("Canal Alpha"))
        // RMC Story's records agree on the category but differ in logo, so the category is taken
        // and the logo is not.
        assertEquals("Généralistes" to "own.png", enrich("RMC Story"))
        // "T F 1" reaches the tf1 entry through its spaceless form.
        assertEquals("Généralistes" to "tf1.png", enrich("T F 1")) // compact key
        // No category from the exact hit: the brand prefix gives it, the hit's logo stays.
        assertEquals("Sport" to "e2.png", enrich("Eurosport 2"))
    }
}
