package fr.brivetor.zapi.start

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fr.brivetor.zapi.screenTexts
import fr.brivetor.zapi.phone.PhoneActivity
import fr.brivetor.zapi.player.PlayerActivity
import fr.brivetor.zapi.stubs.StubServer
import fr.brivetor.zapi.tv.TvActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Start programs (see README): each starts the stub server of stubs/ on a free local port, points
 * the app's settings at it, launches one activity in Robolectric as Android does, lets loading
 * finish, prints the texts on screen and writes a PNG of the screen under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(ExperimentalTestApi::class)
class Start {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun phone() = show("phone", Intent(context(), PhoneActivity::class.java))

    /** A TV screen tall enough to lay out every row. */
    @Test @Config(qualifiers = "w960dp-h2000dp-television")
    fun tv() = show("tv", Intent(context(), TvActivity::class.java))

    /** Plays a channel, then taps the video to open the channel switcher. */
    @Test fun player() = show(
        "player",
        Intent(context(), PlayerActivity::class.java)
            .putExtra("channel_id", System.getProperty("channel", "102"))
            .putExtra("allow_failover", System.getProperty("allow_failover", "true").toBoolean()),
    ) { rule.onRoot().performClick() }

    private fun context() = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun show(name: String, intent: Intent, then: (() -> Unit)? = null) {
        StubServer().start().use { stub ->
            stub.pointAppAtMe()
            ActivityScenario.launch<android.app.Activity>(intent).use { scenario ->
                println("== $name screen texts")
                waitForTexts().forEach { println(it) }
                if (then != null) {
                    then()
                    println("== $name screen texts after the tap")
                    waitForTexts().forEach { println(it) }
                }
                val png = File("target/$name.png")
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("== streams the app fetched from the stub (id=requests): ${stub.streamHits}")
                println("== screenshot: ${png.absolutePath}")
            }
        }
    }

    /** Texts on screen once they stay the same for three seconds (a minute at most). */
    private fun waitForTexts(): List<String> {
        var last = emptyList<String>()
        var stableSince = System.currentTimeMillis()
        val until = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < until && System.currentTimeMillis() - stableSince < 3_000) {
            rule.waitForIdle()
            Thread.sleep(200)
            val now = texts()
            if (now != last) { last = now; stableSince = System.currentTimeMillis() }
        }
        return last
    }

    private fun texts() = rule.screenTexts()
}
