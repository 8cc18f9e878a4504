/*
 * Covers the Connect screen from a cold start: sign-in with a token and through the browser, the
 * message shown for each failure, sign-out clearing its state, and the debug-only way back to
 * Connect. The browser round trip is played out by hand. The test reads the page the app opened,
 * fetches it once without following the redirect, and delivers the Location link, which carries
 * the code and state, to the running activity. finishBrowserSignIn is also called directly with
 * made-up callback queries to check each error message.
 */
package app.dalriro

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import app.dalriro.data.Pkce
import app.dalriro.data.Session
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Start, sign-in, sign-out and the Connect preview: the app as Android starts it from the manifest. */
@RunWith(RobolectricTestRunner::class)
class StartTest : Screen() {

    private fun type(address: String, token: String = "") {
        shows("Connect to Dalriro")
        compose.onNodeWithText("Server address").performTextInput(address)
        // With no token the field is left empty, as in the browser flow, which needs only the
        // address.
        if (token.isNotEmpty()) compose.onNodeWithText("Token").performTextInput(token)
    }

    @Test fun signInWithTokenBrowseAndSignOut() {
        type(server.address, server.token)
        click("Sign in with the token")
        shows("readme.md")
        click("docs")
        shows("notes.txt")
        click("Home")
        shows("readme.md")
        // A folder is remembered just before sign-out, so the later check that recent_folders is
        // gone shows sign-out clears it.
        app.rememberFolder("docs")
        menu("Sign out")
        shows("Connect to Dalriro")
        assertFalse(app.session.signedIn)
        assertNull(app.prefs.getString("recent_folders", null))
    }

    @Test fun aRefusedTokenAndABadAddressShowTheirMessages() {
        type(server.address, "wrong")
        click("Sign in with the token")
        shows("The server did not accept the token.")
        compose.onNodeWithText("Server address").performTextReplacement("ftp://nowhere")
        click("Sign in with the browser")
        shows("That is not an address.")
        assertFalse(app.signedIn)
    }

    @Test fun browserSignInComesBackThroughTheAuthLink() {
        type(server.address)
        click("Sign in with the browser")
        shows("Waiting for the browser…")
        val page = shadowOf(compose.activity).nextStartedActivity.data.toString()
        // Redirects are turned off so the Location header, the app link with its code and state,
        // can be read instead of followed.
        val back = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(page).build()).execute().use { it.header("Location")!! }
        deliver(Intent(Intent.ACTION_VIEW, Uri.parse(back)))
        shows("readme.md")
        assertEquals(server.token, app.session.token)
    }

    @Test fun browserSignInEndsWithTheCallbacksMessage() {
        fun finish(query: String): String? {
            val pkce = Pkce()
            // Each call sets up a fresh pending sign-in with its own verifier and state, and STATE
            // in the query is replaced by that state, so only the first case has a mismatched
            // state.
            app.session.pending = Session.Pending(server.address + "/api/v1", pkce.verifier, pkce.state)
            app.finishBrowserSignIn(Uri.parse("dalriro://auth?" + query.replace("STATE", pkce.state)))
            // Reads app.error only after the pending sign-in has been cleared, which happens once
            // the callback has been handled.
            pump { app.session.pending == null }
            return app.error
        }
        assertEquals("The sign-in did not match the one that was started. Try again.", finish("code=a&state=other"))
        assertEquals("The sign-in was cancelled.", finish("error=access_denied&state=STATE"))
        assertEquals("The browser did not send a sign-in code. Try again.", finish("state=STATE"))
        // The server never issued the code "old", so it refuses the exchange with invalid_grant.
        assertEquals("The sign-in link had expired or was already used. Try again.", finish("code=old&state=STATE"))
        assertFalse(app.signedIn)
    }

    @Test fun aDebuggableBuildOpensOnConnectWhenAsked() {
        signIn()
        // Marks the app as debuggable at run time, so the show_connect extra is honoured even
        // though the user is already signed in.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("show_connect", true)).use {
            pump { app.previewConnect }
        }
        shows("Connect to Dalriro")
    }
}
