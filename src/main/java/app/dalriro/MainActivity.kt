package app.dalriro

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.IntentCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import app.dalriro.ui.DalriroTheme
import app.dalriro.ui.Looks
import app.dalriro.ui.Root

class MainActivity : ComponentActivity() {

    /**
     * Fails with a ClassCastException if the manifest names another Application class.
     */
    private val app get() = application as DalriroApp

    override fun onCreate(savedInstanceState: Bundle?) {
        // Installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()

        // The window sits behind Compose's first frame; paint it the surface
        // colour of the current look.
        Looks.byId(app.lookId).palette?.let { palette ->
            window.setBackgroundDrawable(ColorDrawable(palette.surface.toArgb()))
        }

        // The launch intent is handled once; later ones arrive through onNewIntent.
        if (savedInstanceState == null) {
            handle(intent)
        }

        setContent {
            DalriroTheme(Looks.byId(app.lookId)) {
                Root(app)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with screenStopped in onStop, which runs before super so the two calls mirror
        // each other.
        app.screenStarted()
    }

    override fun onStop() {
        app.screenStopped()
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent) {
        // Debuggable builds only: a launch may ask to open on the Connect screen.
        if (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            // Every intent overwrites the flag, so one without the extra turns the preview off
            // again.
            app.previewConnect = intent.getBooleanExtra("show_connect", false)
        }
        when (intent.action) {
            Intent.ACTION_SEND -> {
                IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                    ?.let { shared(intent, listOf(it)) }
            }
            Intent.ACTION_SEND_MULTIPLE ->
                IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                    ?.let { shared(intent, it) }
            Actions.OPEN_FOLDER -> {
                // A missing path extra still yields "folder:" with an empty path.
                app.launchAction = "${Actions.FOLDER_PREFIX}${intent.getStringExtra(Actions.EXTRA_PATH).orEmpty()}"
            }
            Actions.SEARCH -> app.launchAction = "search"
            Actions.UPLOAD -> app.launchAction = "upload"
            Actions.STORAGE -> app.launchAction = "storage"
            else -> {
                // A custom-scheme return from browser sign-in.
                val data = intent.data ?: return
                if (data.scheme == "dalriro" && data.host == "auth") app.finishBrowserSignIn(data)
            }
        }
    }

    private fun shared(intent: Intent, uris: List<Uri>) {
        // A share aimed at a folder shortcut carries the folder in the
        // shortcut id extra.
        val folder = intent.getStringExtra(Intent.EXTRA_SHORTCUT_ID)
            ?.takeIf { it.startsWith(Actions.FOLDER_PREFIX) }
            ?.removePrefix(Actions.FOLDER_PREFIX)
        // A bare "folder:" id gives an empty folder, not null, so it still uploads, and to the
        // root.
        if (folder == null || !app.signedIn) {
            // No destination chosen, or no session to upload with yet: hand
            // the uris to the app instead.
            app.incoming = uris
            return
        }
        // Only reached with both a folder and a session; otherwise the uris went to app.incoming.
        app.uploader.add(uris, folder)
        // Confirm the queued upload.
        val name = folder.substringAfterLast('/').ifEmpty { app.rootName }
        Toast.makeText(this, "Uploading to $name", Toast.LENGTH_SHORT).show()
    }
}
