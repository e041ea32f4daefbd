package fr.brivetor.zapi.start

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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

    @Test @Config(qualifiers = "w960dp-h540dp-land-television")
    fun tv() = show("tv", Intent(context(), TvActivity::class.java))

    @Test fun player() = show(
        "player",
        Intent(context(), PlayerActivity::class.java)
            .putExtra("channel_id", System.getProperty("channel", "102"))
            .putExtra("allow_failover", System.getProperty("allow_failover", "true").toBoolean()),
    )

    private fun context() = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun show(name: String, intent: Intent) {
        StubServer().start().use { stub ->
            stub.pointAppAtMe()
            ActivityScenario.launch<android.app.Activity>(intent).use {
                // Loading is over once the screen's texts stay the same for three seconds.
                var last = emptyList<String>()
                var stableSince = System.currentTimeMillis()
                val until = System.currentTimeMillis() + 60_000
                while (System.currentTimeMillis() < until && System.currentTimeMillis() - stableSince < 3_000) {
                    rule.waitForIdle()
                    Thread.sleep(200)
                    val now = texts()
                    if (now != last) { last = now; stableSince = System.currentTimeMillis() }
                }
                println("== $name screen texts")
                last.forEach { println(it) }
                val png = File("target/$name.png")
                png.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("== screenshot: ${png.absolutePath}")
            }
        }
    }

    private fun texts(): List<String> {
        val out = ArrayList<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) out += "[${it.text}]" }
            node.children.forEach(::walk)
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out
    }
}
