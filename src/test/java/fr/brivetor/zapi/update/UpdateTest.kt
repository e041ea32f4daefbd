/*
 * Exercises update checks from the phone screen and from UpdateStore directly, with the stub's
 * latest.json chosen per test through updateFile. JUnit makes a new instance, and so a newly
 * started stub, for each test, and every test closes it through use. The DataStore is cleared
 * before each test so that a stored last-check time cannot make a check not due. A forced check is
 * triggered by long-pressing the version text.
 */
package fr.brivetor.zapi.update

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fr.brivetor.zapi.ZapiApp
import fr.brivetor.zapi.data.zapiStore
import fr.brivetor.zapi.phone.PhoneActivity
import fr.brivetor.zapi.stubs.StubServer
import fr.brivetor.zapi.update.UpdateCheckResult.*
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import fr.brivetor.zapi.pollUntil
import fr.brivetor.zapi.shows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<ZapiApp>()
    private val stub = StubServer().start().apply { pointAppAtMe() }

    /** The last-check time survives earlier tests in the shared DataStore. */
    @Before fun clear() { runBlocking { app.zapiStore.edit { it.clear() } } }



    private fun longPressVersion() = rule.onNodeWithText("1.0.0").performTouchInput { longClick() }

    @Test fun newerVersionPromptsThenInstalls() = stub.use {
        // This file names a newer version, so the check at launch opens the update dialog.
        stub.updateFile = "update-newer.json"
        ActivityScenario.launch(PhoneActivity::class.java).use {
            rule.pollUntil { rule.shows("Mise à jour disponible") }
            rule.onNodeWithText("Plus tard").performClick()
            rule.pollUntil { !rule.shows("Mise à jour disponible") && rule.shows("1.0.0") }
            // After Plus tard, a forced check reopens the dialog rather than showing a toast.
            longPressVersion()
            rule.pollUntil { rule.shows("Mise à jour disponible") }
            assertNull(ShadowToast.getTextOfLatestToast())

            rule.onNodeWithText("Installer").performClick()
            var started: Intent? = null
            // Pops started intents until one carries a MIME type, skipping any started before the
            // installer one.
            rule.pollUntil { started = shadowOf(app).nextStartedActivity; started?.type != null }
            assertEquals(UpdateStore.APK_TYPE, started!!.type)
            assertEquals(Intent.ACTION_VIEW, started!!.action)
            // The content URI reads back the body the stub serves for zapi-1.1.0, and the same
            // bytes sit in the cache under updates/.
            assertEquals("stub package zapi-1.1.0", app.contentResolver.openInputStream(started!!.data!!)!!.reader().readText())
            assertEquals("stub package zapi-1.1.0", File(app.cacheDir, "updates/zapi-1.1.0.apk").readText())
            rule.pollUntil { !rule.shows("Mise à jour disponible") }
        }
    }

    @Test fun sameVersionToastsUpToDate_downToastsUnavailable() = stub.use {
        ActivityScenario.launch(PhoneActivity::class.java).use {
            rule.pollUntil { rule.shows("1.0.0") }
            longPressVersion()
            // The default update.json gives the running version, so the forced check toasts that
            // the app is current.
            rule.pollUntil { ShadowToast.getTextOfLatestToast() == "Déjà à jour" }
            // Closing the stub makes the next forced check fail; close only acts once, so the
            // later close from use does nothing.
            stub.close()
            longPressVersion()
            rule.pollUntil { ShadowToast.getTextOfLatestToast() == "Mise à jour indisponible" }
        }
    }

    @Test fun unforcedCheckRunsOncePerInterval_versionsCompareByNumber() = stub.use {
        // Versions compare part by part as numbers: 1.10.0 is newer than 1.9.2, which text order
        // would reverse, and 1.0 is not newer than 1.0.0.
        assertTrue(UpdateStore.isNewer("1.10.0", "1.9.2") && !UpdateStore.isNewer("1.0", "1.0.0"))
        val store = app.updateStore
        runBlocking {
            assertEquals(CURRENT, store.checkIfNeeded())
            // Right after a check that ran, an unforced check is skipped as not due.
            assertEquals(NOT_DUE, store.checkIfNeeded())
            stub.updateFile = "update-newer.json"
            // force ignores the interval, so the newly selected file is read at once.
            assertEquals(AVAILABLE, store.checkIfNeeded(force = true))
            assertEquals("1.1.0", store.available.value?.versionName)
        }
    }
}
