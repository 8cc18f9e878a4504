// Stand-in (test host only): registers the Android Keystore stand-in before the app starts; see README.
package app.dalriro.stubs

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric calls this at the start of every test's application setup, before it creates the
 * manifest's Application, so Application.onCreate can already use the "AndroidKeyStore" provider.
 * Registered in src/test/resources/META-INF/services.
 */
class KeystorePlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = FakeAndroidKeyStore.install()
}
