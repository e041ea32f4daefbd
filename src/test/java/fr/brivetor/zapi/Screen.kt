package fr.brivetor.zapi

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText

/** Texts on screen in layout order, in every window (dialogs too); typed text as "[text]". */
fun ComposeTestRule.screenTexts(): List<String> {
    val out = ArrayList<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) out += "[${it.text}]" }
        node.children.forEach(::walk)
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    return out
}

/** Whether some node shows exactly [text]. */
fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/** Polls [ok] while the app works on real threads (HTTP), for a minute at most. */
fun ComposeTestRule.pollUntil(what: String = "the screen", ok: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (true) {
        waitForIdle()
        if (ok()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(100)
    }
}
