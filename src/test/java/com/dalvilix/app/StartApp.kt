package com.dalvilix.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command, not a test: starts the API stand-in, launches MainActivity under
 * Robolectric (the app's host here) and prints the texts that its first screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = appComposeRule()

    @Test fun start() {
        prepare()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            val texts = mutableListOf<String>()
            fun collect(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.children.forEach(::collect)
            }
            compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::collect)
            println("First screen of LiveQR Medical:\n" + texts.joinToString("\n") { "  $it" })
        }
    }
}
