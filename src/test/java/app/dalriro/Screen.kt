package app.dalriro

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule

/** A [Host] whose MainActivity Android has started, driven through what it shows. */
abstract class Screen : Host() {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    fun shows(text: String, present: Boolean = true, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() == present
    }

    /** Taps [text] once it shows, scrolled into view first where it stands in a scrolling column. */
    fun click(text: String) {
        shows(text)
        compose.onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()
    }

    /** Taps [text] in the dialog that shows. */
    fun clickInDialog(text: String) = compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()

    fun menu(text: String) {
        click("Menu")
        click(text)
    }

    /** Hands [intent] to the running MainActivity, as Android does to a singleTask activity. */
    fun deliver(intent: Intent) = compose.runOnUiThread {
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
            .apply { isAccessible = true }.invoke(compose.activity, intent)
    }

    fun drive() {
        signIn()
        shows("readme.md")
    }
}
