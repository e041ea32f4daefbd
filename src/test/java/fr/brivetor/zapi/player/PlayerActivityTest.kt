/*
 * Plays channels in PlayerActivity against the stub catalogue. It checks which streams the player
 * fetched, read from StubServer.streamHits, and which variant it remembered per channel in
 * favorites.lastVariants. play sets up a fresh stub, an empty DataStore and a launched activity,
 * and stores both in the lateinit fields the helpers read, so the helpers work only inside its
 * body. Playback runs under a paused clock, so every wait goes through await, which advances that
 * clock in small steps while the stub's real threads answer.
 */
package fr.brivetor.zapi.player

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fr.brivetor.zapi.screenTexts
import fr.brivetor.zapi.ZapiApp
import fr.brivetor.zapi.data.zapiStore
import fr.brivetor.zapi.stubs.StubServer
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<ZapiApp>()
    private lateinit var stub: StubServer
    private lateinit var scenario: ActivityScenario<PlayerActivity>

    private fun texts() = rule.screenTexts()

    /**
     * Maps a channel key such as tf1 to the stream id last played for it.
     */
    private fun last() = runBlocking { app.favorites.lastVariants.first() }

    /**
     * Reads playGeneration on the main thread through onActivity; the no-failover test uses it to
     * count restarts.
     */
    private fun generation(): Int { var g = 0; scenario.onActivity { g = it.playGeneration }; return g }

    /** Moves the fake clock 25 ms at a time (ExoPlayer's looper follows it) until [cond]. */
    private fun await(cond: () -> Boolean) {
        // The deadline is wall-clock time, because the fake clock only moves when this loop moves
        // it.
        val end = System.currentTimeMillis() + 60_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timeout: ${texts()} ${stub.streamHits}" }
            // Advances the paused main looper 25 ms, running the tasks and timers that fall due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            // The real sleep lets the stub server's threads and the app's background work progress
            // between steps.
            Thread.sleep(15)
        }
    }

    private fun play(id: String, failover: Boolean, body: () -> Unit) {
        StubServer().start().use { s ->
            stub = s
            s.pointAppAtMe()
            // Clears what earlier tests left in the DataStore, then remembers variant 212 for M6
            // Music so the panel test can show that choosing that channel plays its remembered
            // stream.
            runBlocking { app.zapiStore.edit { it.clear() }; app.favorites.setLastVariant("m6 music", "212") }
            val intent = Intent(app, PlayerActivity::class.java)
                .putExtra("channel_id", id).putExtra("allow_failover", failover)
            // The scenario closes before the stub, so the player stops while its server is still
            // up.
            ActivityScenario.launch<PlayerActivity>(intent).use { scenario = it; body() }
        }
    }

    @Test fun playsRemembersAndSwitchesFromPanel() = play("102", true) {
        await { "Essai 1 / 4" in texts() }
        // An empty screen means the overlay is gone and playback runs; tf1 now maps to 102, the id
        // the activity was launched with.
        await { texts().isEmpty() && last()["tf1"] == "102" }
        // Tapping the video opens the channel panel.
        rule.onRoot().performClick()
        await { "Rechercher" in texts() && "TF1" in texts() }
        // Expanding Arte, far above the playing TF1, keeps Arte in view.
        rule.onNodeWithText("TF1").onParent().performScrollToIndex(0)
        rule.onAllNodesWithText("[2 \u25BE]")[0].performClick()
        rule.onNodeWithText("[2 \u25B4]").assertIsDisplayed()
        // The panel's only text field is the search box; filtering on music hides TF1.
        rule.onNode(hasSetTextAction()).performTextInput("music")
        await { "TF1" !in texts() && "M6 Music" in texts() }
        rule.onNodeWithText("M6 Music").performClick()
        // M6 Music plays 212, the variant seeded in play.
        await { texts().isEmpty() && last()["m6 music"] == "212" }
        // Exactly two ids were ever fetched, so the switch neither refetched 102 nor tried another
        // M6 Music stream.
        assertEquals(setOf("102", "212"), stub.streamHits.keys)
    }

    /**
     * Stream 111 fails, so with failover the player goes on to attempt 2 of 3 and settles on 112,
     * which is remembered for France 2.
     */
    @Test fun deadFirstStreamFailsOverToNext() = play("111", true) {
        await { "Essai 1 / 3" in texts() }
        await { "Essai 2 / 3" in texts() }
        await { texts().isEmpty() && last()["france 2"] == "112" }
        assertEquals(setOf("111", "112"), stub.streamHits.keys)
    }

    @Test fun withoutFailoverRetriesSameStream() = play("111", false) {
        await { "Demarrage..." in texts() }
        // Waits until playback has been restarted up to the third generation on the same channel.
        await { generation() >= 3 }
        val h = stub.streamHits.getValue("111")
        // Takes the hit count now and waits for either a new request for 111 or any request for
        // another id; the second way out lets the next assertion fail clearly instead of the wait
        // timing out.
        await { stub.streamHits.size > 1 || stub.streamHits.getValue("111") > h }
        // Only 111 was ever fetched: without failover the player keeps retrying the same stream.
        assertEquals(setOf("111"), stub.streamHits.keys)
    }
}
