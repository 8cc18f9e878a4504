package app.dalriro

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : Host() {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun shows(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun signInWithTokenLandsOnTheRoot() {
        shows("Connect to Dalriro")
        compose.onNodeWithText("Server address").performTextInput(server.address)
        compose.onNodeWithText("Token").performTextInput(server.token)
        compose.onNodeWithText("Sign in with the token").performClick()
        shows("readme.md")
        compose.onNodeWithText("docs").performClick()
        shows("notes.txt")
        compose.onNodeWithText("Home").performClick()
        shows("readme.md")
    }
}
