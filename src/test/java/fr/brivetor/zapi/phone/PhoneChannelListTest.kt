/*
 * Runs the phone activity under Robolectric against the local stub server. The first test empties
 * the preferences store, then expands TF1's streams and checks that German channels are absent. It
 * goes on to filter by the Sport category, search, and star a channel, which must then sort first
 * and be saved as a favourite. The second test points the API at a closed port so the first load
 * fails. It then points the API back at the stub and expects Réessayer to bring up the list.
 */
package fr.brivetor.zapi.phone

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fr.brivetor.zapi.ZapiApp
import fr.brivetor.zapi.data.zapiStore
import fr.brivetor.zapi.stubs.StubServer
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import fr.brivetor.zapi.pollUntil
import fr.brivetor.zapi.shows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The phone list against the stub; the tall screen composes every row. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class PhoneChannelListTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<ZapiApp>()

    /**
     * Top edge in root coordinates, used to compare the order of two rows.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top


    @Test fun groupedEnrichedRowsFilterSearchAndFavouriteFirst() {
        // Starts from an empty preferences store so that no saved favourite changes the order
        // checked below.
        runBlocking { app.zapiStore.edit { it.clear() } }
        StubServer().start().use { stub ->
            stub.pointAppAtMe()
            ActivityScenario.launch(PhoneActivity::class.java).use {
                // Polls because loading runs on real HTTP threads; the Sport label and Pink TV
                // appearing means the list has loaded.
                rule.pollUntil("enriched list") { rule.shows("TF1") && rule.shows("Sport") && rule.shows("Pink TV") }
                // TF1's four streams are one row; German channels are not listed.
                rule.onNode(hasText("[4 ▾]") and hasParent(hasText("TF1"))).performClick()
                rule.pollUntil("TF1 streams") { rule.shows("[4 ▴]") }
                listOf("TF1 HD .c", "TF1 FHD .s", "TF1 .b", "TF1 (BACKUP)").forEach { check(rule.shows(it)) { it } }
                check(!rule.shows("Das Erste") && !rule.shows("ZDF"))

                rule.onNodeWithText("Sport").performClick()
                // Sport has taken effect once TF1 disappears, and then only sport rows remain.
                rule.pollUntil("Sport rows") { !rule.shows("TF1") }
                check(rule.shows("RMC Sport 1") && rule.shows("L'Équipe") && !rule.shows("Arte"))
                rule.onNodeWithText("Rechercher une chaîne").performTextInput("equipe")
                rule.pollUntil("search") { !rule.shows("RMC Sport 1") }
                check(rule.shows("L'Équipe"))

                // The star is the node with the Button role under the L'Équipe row.
                val star = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
                rule.onNode(star and hasParent(hasText("L'Équipe"))).performClick()
                rule.onNodeWithText("Rechercher une chaîne").performTextClearance()
                rule.onNodeWithText("Tous").performClick()
                // After the search is cleared and Tous is selected, L'Équipe must sit above Arte
                // even though A sorts before L.
                rule.pollUntil("favourite first") { rule.shows("Arte") && top("L'Équipe") < top("Arte") }
                // The stored favourite is the group id "l'equipe", not one of its stream ids.
                assertEquals(setOf("l'equipe"), runBlocking { app.favorites.ids.first() })
            }
        }
    }

    @Test fun failureWithNothingCachedOffersRetry() {
        StubServer().start().use { stub ->
            stub.pointAppAtMe()
            // Binding port 0 and closing the socket yields a port nothing listens on, so API calls
            // fail to connect.
            val closedPort = ServerSocket(0).use { it.localPort }
            // Set after pointAppAtMe, so the failing address wins for the API base.
            System.setProperty("zapi.api.base", "http://127.0.0.1:$closedPort/api")
            ActivityScenario.launch(PhoneActivity::class.java).use {
                rule.pollUntil("error") { rule.shows("Réessayer") }
                check(!rule.shows("Arte"))
                // Repoints the app at the stub so that the retry can succeed.
                stub.pointAppAtMe()
                rule.onNodeWithText("Réessayer").performClick()
                // The list and the retry button must not show together.
                rule.pollUntil("list after retry") { rule.shows("Arte") && !rule.shows("Réessayer") }
            }
        }
    }
}
