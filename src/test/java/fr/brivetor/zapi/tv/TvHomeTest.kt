/*
 * Runs TvActivity on a tall television configuration against the stub servers and reads the screen
 * as an ordered list of texts. It checks three things: the rows appear in IptvOrgStore.BUCKETS
 * order, and a long press puts a Favoris row in front; opening a favourite launches PlayerActivity
 * with the remembered variant and failover on; and search narrows the rows. The DataStore is
 * cleared first so favourites from earlier tests add no row.
 */
package fr.brivetor.zapi.tv

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fr.brivetor.zapi.screenTexts
import fr.brivetor.zapi.ZapiApp
import fr.brivetor.zapi.data.IptvOrgStore
import fr.brivetor.zapi.data.zapiStore
import fr.brivetor.zapi.player.PlayerActivity
import fr.brivetor.zapi.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class TvHomeTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun texts() = rule.screenTexts()

    /** A TV screen tall enough for every row to be laid out (the rows are a LazyColumn). */
    @Test @Config(qualifiers = "w960dp-h3000dp-television")
    fun rowsFavouritesSearchAndOpen() {
        val app = ApplicationProvider.getApplicationContext<ZapiApp>()
        StubServer().start().use { stub ->
            stub.pointAppAtMe()
            // Seeds 142 as Arte's last variant, which the favourite's launch intent must then
            // carry.
            runBlocking { app.zapiStore.edit { it.clear() }; app.favorites.setLastVariant("arte", "142") }
            ActivityScenario.launch<TvActivity>(Intent(app, TvActivity::class.java)).use {
                val titles = listOf("Favoris") + IptvOrgStore.BUCKETS
                // Keeps only row titles, in screen order, so the comparisons below also check
                // their order.
                fun rows() = texts().filter { it in titles }
                // With no favourite yet there is no Favoris row, only the buckets; the first load
                // gets a long timeout.
                rule.waitUntil(60_000) { rows() == IptvOrgStore.BUCKETS }
                // The header comes before the rows: app name, version, then search.
                assertEquals(listOf("Zapi", "1.0.0", "Rechercher"), texts().take(3))
                rule.onNodeWithText("Arte").performTouchInput { longClick() }
                // The Favoris row now leads the bucket rows.
                rule.waitUntil(10_000) { rows() == titles }
                // Arte is now starred twice: once in Favoris and once in the row it already sat
                // in.
                assertEquals(2, texts().count { it == "\u2605 Arte" })
                rule.onAllNodesWithText("\u2605 Arte")[0].performClick()
                val started = shadowOf(app).nextStartedActivity
                assertEquals(PlayerActivity::class.java.name, started.component?.className)
                // The seeded id 142, not a fixed one, is what the player is asked to start.
                assertEquals("142", started.getStringExtra("channel_id"))
                assertTrue(started.getBooleanExtra("allow_failover", false))
                rule.onNode(hasSetTextAction()).performTextInput("gul")
                // Searching gul leaves only the Kids row, which holds Gulli.
                rule.waitUntil(10_000) { rows() == listOf("Kids") }
                assertTrue("Gulli" in texts())
            }
        }
    }
}
