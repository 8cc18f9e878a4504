package app.dalriro

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.dalriro.data.Api
import app.dalriro.data.ApiException
import app.dalriro.data.Pkce
import app.dalriro.data.RootInfo
import app.dalriro.data.Session
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import kotlin.math.max

/**
 * Application-wide state. Compose reads the fields below as it reads local state.
 */
class DalriroApp : Application(), SingletonImageLoader.Factory {

    lateinit var session: Session
        private set
    lateinit var uploader: Uploader
        private set
    lateinit var downloader: Downloader
        private set

    /** The colour-scheme choice. */
    var lookId by mutableStateOf("system")
        private set

    /** The single action a launcher shortcut asked for on this open. */
    var launchAction: String? by mutableStateOf(null)

    /** Files another app on this device sent to Dalriro. */
    var incoming: List<Uri> by mutableStateOf(emptyList())

    var previewConnect by mutableStateOf(false)

    /** The app's preferences. */
    val prefs: SharedPreferences by lazy {
        getSharedPreferences("dalriro", MODE_PRIVATE)
    }

    /**
     * The SupervisorJob keeps the scope usable after one launched job fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    var signedIn by mutableStateOf(false)
        internal set

    /** True from the moment the browser opens for a sign-in until it returns. */
    var waitingForBrowser by mutableStateOf(false)
        internal set

    var error by mutableStateOf<String?>(null)
    var root by mutableStateOf<RootInfo?>(null)
        internal set

    /** Whether any screen is showing. */
    val inForeground: Boolean get() = visible > 0

    private var visible = 0

    fun screenStarted() { visible++ }
    /**
     * An unmatched stop can never push the count below zero.
     */
    fun screenStopped() { visible = max(visible - 1, 0) }

    /** Whether anything is still moving towards or off this phone. */
    val busy: Boolean get() = uploader.isRunning || downloader.active

    /**
     * What every screen wants to know about what is in flight.
     */
    fun transferSummary(): UploadSummary {
        val up = uploader.summary(
            if (uploader.isSending) "↑ ${TransferSpeed.format(TransferSpeed.rate(TransferSpeed.Direction.Up) ?: 0.0)}"
            else null,
        )
        val down = downloader.transfer ?: return up
        val rate = "↓ ${TransferSpeed.format(TransferSpeed.rate(TransferSpeed.Direction.Down) ?: 0.0)}"
        // The percentage is capped at 99 so a download never shows as done while it is still
        // running. For example, 150 of 200 gives 75, and an unknown total of 0 gives 0.
        val percent = if (down.total > 0) {
            (down.done * 100 / down.total).toInt().coerceIn(0, 99)
        } else 0
        // While uploads are active, their text and percentage lead and the download rate is
        // appended.
        if (!up.active) {
            return UploadSummary("${down.label} · $rate", percent, true)
        }
        return UploadSummary("${up.text} · $rate", up.percent, true)
    }

    /** The folders the customer reached by name, most recent first. */
    fun rememberFolder(path: String) {
        // Entries are stored one per line with a "p:" prefix, and lines without it are ignored.
        val known = prefs.getString("recent_folders", "").orEmpty().lines()
            .filter { it.startsWith("p:") }.map { it.removePrefix("p:") }
        // The list is most recent first, with no duplicates and at most four entries. Known a, b,
        // c, d plus c gives c, a, b, d.
        val folders = (listOf(path) + known.filter { it != path }).take(4)
        prefs.edit().putString("recent_folders", folders.joinToString("\n") { "p:$it" }).apply()
        Shortcuts.publish(this, folders, rootName)
    }

    fun setLook(id: String) {
        lookId = id
        prefs.edit().putString("theme", id).apply()
    }

    /** The drive's name as the customer knows it, which is never the word "Whole drive". */
    val rootName: String
        get() = root?.name?.takeIf { it.isNotEmpty() && it != "Whole drive" } ?: "Drive"

    /** An API client bound to the current session, or null without an address. */
    fun api(): Api? = session.address?.let { Api(it, session.token) }

    override fun onCreate() {
        super.onCreate()
        session = Session(this)
        uploader = Uploader(this)
        downloader = Downloader(this)
        lookId = prefs.getString("theme", "system") ?: "system"

        signedIn = session.signedIn
        // The pending sign-in is kept in the session, so after a restart the app still shows it is
        // waiting for the browser.
        waitingForBrowser = session.pending != null
    }

    /**
     * Take a token that was typed rather than earned in a browser.
     */
    suspend fun connect(address: String, token: String) {
        val clean = Api.normalize(address) ?: throw ApiException("That is not an address.")
        // The root is fetched before anything is stored, so a rejected token throws and leaves the
        // session as it was.
        val info = Api(clean, token.trim()).root()
        session.address = clean
        session.token = token.trim()
        session.lastAddress = address.trim()
        root = info
        signedIn = true
    }

    /**
     * Begin a sign-in: check that the server answers, then open the browser.
     */
    suspend fun startBrowserSignIn(context: Context, address: String) {
        val clean = Api.normalize(address) ?: throw ApiException("That is not an address.")
        // The server is checked before a pending sign-in is recorded, so an unreachable address
        // leaves nothing pending.
        Api.ping(clean)

        val pkce = Pkce()
        session.pending = Session.Pending(clean, pkce.verifier, pkce.state)
        session.lastAddress = address.trim()

        val url = Uri.parse("${Api.site(clean)}/connect").buildUpon()
            .appendQueryParameter("client", "Dalriro for Android")
            .appendQueryParameter("device", Build.MODEL.take(40))
            .appendQueryParameter("redirect", "dalriro://auth")
            .appendQueryParameter("challenge", pkce.challenge)
            .appendQueryParameter("state", pkce.state)
            .build()

        waitingForBrowser = true
        CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(context, url)
    }

    fun cancelBrowserSignIn() {
        session.pending = null
        waitingForBrowser = false
    }

    /**
     * The browser has come back with a code. Exchange it.
     */
    fun finishBrowserSignIn(callback: Uri) {
        // With no sign-in pending, the callback is ignored.
        val pending = session.pending ?: return
        // The state is checked before the error or code, so a callback from a different sign-in
        // fails and clears the pending one.
        if (callback.getQueryParameter("state") != pending.state) {
            fail("The sign-in did not match the one that was started. Try again.")
            return
        }
        if (callback.getQueryParameter("error") != null) {
            fail("The sign-in was cancelled.")
            return
        }
        val code = callback.getQueryParameter("code")
        if (code == null) {
            fail("The browser did not send a sign-in code. Try again.")
            return
        }

        scope.launch {
            try {
                // Nothing is written to the session until both the exchange and the root fetch
                // succeed, so a failure leaves the earlier session intact.
                val token = Api.exchange(pending.address, code, pending.verifier)
                val root = Api(pending.address, token).root()
                session.address = pending.address
                session.token = token
                this@DalriroApp.root = root
                signedIn = true
                session.pending = null
                waitingForBrowser = false
            } catch (e: ApiException) {
                fail(e.message ?: "Sign-in failed.")
            }
        }
    }

    suspend fun loadRoot() {
        val client = api() ?: return
        try {
            root = client.root()
        } catch (e: ApiException) {
            // A 401 ends the session; any other failure is shown as an error.
            if (e.status == 401) signOut() else error = e.message
        }
    }

    fun signOut() {
        Shortcuts.remove(this)
        prefs.edit().remove("recent_folders").apply()
        session.signOut()
        root = null
        signedIn = false
        waitingForBrowser = false
    }

    /** A sign-in that ends in anything but success. */
    internal fun fail(message: String) {
        session.pending = null
        waitingForBrowser = false
        error = message
    }

    /** Coil loads thumbnails through the drive. */
    override fun newImageLoader(context: Context): ImageLoader {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request()
                val address = session.address
                val token = session.token
                // Only requests whose URL begins with the session address get the bearer token;
                // every other request goes out unchanged. The session is read on each request, so
                // signing in or out takes effect without rebuilding the loader.
                if (address != null && token != null && request.url.toString().startsWith(address)) {
                    chain.proceed(request.newBuilder().header("Authorization", "Bearer $token").build())
                } else {
                    chain.proceed(request)
                }
            }
            .build()
        return ImageLoader.Builder(context)
            .components { add(OkHttpNetworkFetcherFactory(callFactory = { client })) }
            .build()
    }
}
