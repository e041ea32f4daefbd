/*
 * Tests ChannelLists on ten fixed channels that form two groups: "equipe" with eight name variants
 * and "gulli" with two. The checks cover group ids and display names, logo choice, variant order
 * and labels, picking a variant by id with a fallback, failover that skips tried ids,
 * accent-insensitive search, and ordering with favourites first.
 */
package fr.brivetor.zapi.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChannelListsTest {
    /**
     * Each channel's url is "u" plus its id and its group is France. The logo is empty unless
     * given.
     */
    private fun ch(id: String, name: String, logo: String = "") = Channel(id, "u$id", name, logo, "France")

    private val groups = ChannelLists.group(
        listOf(
            ch("a1", "EQUIPE SD .s"),
            ch("a2", "Équipe HD .c"),
            ch("a3", "Equipe 4k   ultra .b", "b.png"),
            ch("a4", "Equipe (backup) HD"),
            ch("a5", "Equipe HD [BACKUP]"),
            ch("a6", "Equipe FHD .s"),
            ch("a7", "Equipe FHD .b"),
            ch("a8", "Équipe SD .c", "c.png"),
            ch("g1", "Gulli"),
            ch("g2", "Gulli .s", "s.png"),
        ),
    )
    /**
     * Equipe is groups[0] because the first assertion shows the groups come out as equipe, then
     * gulli.
     */
    private val equipe = groups[0]

    @Test fun groupParsesNamesOrdersVariantsAndPicksNameAndLogo() {
        assertEquals(listOf("equipe", "gulli"), groups.map { it.id })
        assertEquals(listOf("Équipe", "Gulli"), groups.map { it.name })
        // A ".c" logo wins over an earlier one; without it, any variant's logo.
        assertEquals(listOf("c.png", "s.png"), groups.map { it.logoUrl })
        // Non-backups first, ".c" with a logo, ".c", quality, then source letter; shared labels numbered.
        assertEquals(
            listOf(
                "a8" to "SD .c", "a2" to "HD .c", "a3" to "4K ULTRA .b", "a6" to "FHD .s",
                "a7" to "FHD .b", "a1" to "SD .s", "a4" to "HD BACKUP #1", "a5" to "HD BACKUP #2",
            ),
            equipe.variants.map { it.channel.id to it.label },
        )
        // A variant named only after the group gets the label "Flux".
        assertEquals(listOf(".s", "Flux"), groups[1].variants.map { it.label })
    }

    @Test fun pickFailoverAndSearch() {
        assertEquals("a7", ChannelLists.pick(equipe, "a7").id)
        // An unknown id falls back to the first variant, a8.
        assertEquals("a8", ChannelLists.pick(equipe, "gone").id)
        // The tried ids a8 and a3 are skipped, so the first untried variant in order, a2, comes
        // back. With every id tried, the result is null.
        assertEquals("a2", ChannelLists.nextFailover(equipe, setOf("a8", "a3"))?.id)
        assertNull(ChannelLists.nextFailover(equipe, equipe.variantIds().toSet()))

        assertTrue(ChannelLists.matches(equipe, "ÉQUI"))
        // Matches via a4 and a5's raw names, although the group name lacks "backup".
        assertTrue(ChannelLists.matches(equipe, "backup")) // only in raw stream names
        assertFalse(ChannelLists.matches(groups[1], "backup"))
        assertTrue(ChannelLists.matches("Télé Grenoble", "tele g"))
    }

    /**
     * The third argument is left empty here.
     */
    @Test fun orderedPutsFavouritesFirstThenAToZIgnoringAccents() {
        val zebre = ChannelLists.group(listOf(ch("z", "Zèbre")))
        // Gulli is a favourite through one of its stream ids; "Équipe" sorts under E.
        assertEquals(
            listOf("Gulli", "Équipe", "Zèbre"),
            ChannelLists.ordered(zebre + groups, setOf("g2"), "").map { it.name },
        )
    }
}
