/*
 * Drives the phone screen's VPN gate under Robolectric. The app is pointed at a local StubServer,
 * and the stub's geo table decides the caller's country. Each UI test launches PhoneActivity
 * itself, because the empty compose rule only finds the content that activity shows. The gate
 * answers on a real thread, so checks poll or sample over time instead of asserting once. The
 * blocked test walks the open button through store page, web page and installed app, then resumes
 * the activity under two geo tables. The last test calls ensureDe directly against an HTTPS server
 * whose certificate nothing trusts.
 */
package fr.brivetor.zapi.phone

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import fr.brivetor.zapi.ZapiApp
import fr.brivetor.zapi.data.VpnGate.Companion.VYPRVPN_PACKAGE
import fr.brivetor.zapi.stubs.StubServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import fr.brivetor.zapi.pollUntil
import fr.brivetor.zapi.shows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VpnGateTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<ZapiApp>()
    /**
     * Text shown while the gate is closed; its presence without [list], or the reverse, is how
     * each test tells the two screens apart.
     */
    private val block = "Connecte VyprVPN sur l'Allemagne"
    private val list = "Rechercher une chaîne"



    /** The gate answers on a real thread: the screen must stay blocked while it does. */
    private fun staysBlocked() = repeat(20) { Thread.sleep(100); rule.waitForIdle(); check(rule.shows(block) && !rule.shows(list)) }

    /**
     * Empties Robolectric's queue of started activities first, so the intent returned is the one
     * this click launched and not one left from an earlier press; it is null if the click started
     * nothing.
     */
    private fun pressOpen(): Intent {
        while (shadowOf(app).nextStartedActivity != null) Unit
        rule.onNodeWithText("Ouvrir VyprVPN").performClick()
        return shadowOf(app).nextStartedActivity
    }

    @Test fun germanyShowsTheList() = StubServer().start().use { stub ->
        stub.pointAppAtMe()
        ActivityScenario.launch(PhoneActivity::class.java).use {
            // Arte comes from the stub catalogue, so seeing it means the gate opened and the list
            // loaded; the default geo table places the local caller in Germany.
            rule.pollUntil { rule.shows("Arte") }
            check(rule.shows(list) && !rule.shows(block))
        }
    }

    @Test fun blockedUntilResumedInGermany_buttonOpensStoreThenApp() {
        // Starts a stub only to get a free port, points the app at it and closes it at once, so
        // every geo lookup fails to connect and the gate has no country answer at all.
        StubServer().start().apply { pointAppAtMe() }.close()
        ActivityScenario.launch(PhoneActivity::class.java).use { scenario ->
            staysBlocked()
            val store = pressOpen()
            assertEquals(Intent.ACTION_VIEW, store.action)
            assertEquals("market://details?id=$VYPRVPN_PACKAGE", store.dataString)

            // No store app: the web page instead.
            val web = "https://play.google.com/store/apps/details?id=$VYPRVPN_PACKAGE"
            // Makes Robolectric refuse intents that no activity resolves, so the market link now
            // fails and the app must fall back to the web link registered just below.
            shadowOf(app).checkActivities(true)
            shadowOf(app.packageManager).addResolveInfoForIntent(
                Intent(Intent.ACTION_VIEW, Uri.parse(web)),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "web"; name = "Web" } },
            )
            assertEquals(web, pressOpen().dataString)

            // Adding a launcher activity for the VPN package makes the button open that app
            // directly, even though the web link still resolves.
            val vpn = ComponentName(VYPRVPN_PACKAGE, "$VYPRVPN_PACKAGE.Main")
            shadowOf(app.packageManager).apply {
                addActivityIfNotPresent(vpn)
                addIntentFilterForActivity(vpn, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            }
            assertEquals(vpn, pressOpen().component)

            // Back from the VPN app: outside Germany still blocked, in Germany the list.
            StubServer(geoTable = "geo-elsewhere.txt").start().use { stub ->
                stub.pointAppAtMe()
                // Going back to STARTED and then to RESUMED pauses and resumes the activity, which
                // starts a new country check; this stub's table places the caller outside Germany.
                scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
                staysBlocked()
            }
            StubServer().start().use { stub ->
                stub.pointAppAtMe()
                // A fresh stub with the default table answers Germany, so this resume opens the
                // list.
                scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
                rule.pollUntil { rule.shows(list) }
            }
        }
    }

    /** A "DE" from a server whose certificate the system does not trust keeps the gate closed. */
    @Test fun untrustedCertificateKeepsTheGateClosed() {
        // A self-signed certificate for localhost that only this server holds; nothing adds it to
        // a trust store, so the app's HTTPS client has no reason to accept it.
        val tls = HandshakeCertificates.Builder()
            .heldCertificate(HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()).build()
        val geo = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls.sslContext())
            // Answers the two-byte body DE on /country, the path the app appends to zapi.geo.base
            // (StubServer serves the same path under /geo).
            createContext("/country") { it.sendResponseHeaders(200, 2); it.responseBody.use { b -> b.write("DE".toByteArray()) } }
            start()
        }
        try {
            // The property stays set after this test; the other tests set it again through
            // pointAppAtMe.
            System.setProperty("zapi.geo.base", "https://localhost:${geo.address.port}")
            // The answer would be DE, so false here can only come from the rejected certificate.
            assertFalse(runBlocking { app.vpnGate.ensureDe() })
        } finally {
            // Stops the server even when the assertion fails, freeing its port and threads.
            geo.stop(0)
        }
    }
}
