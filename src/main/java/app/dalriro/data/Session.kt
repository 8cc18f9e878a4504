package app.dalriro.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Signed-in state and the pending sign-in flow, persisted with `EncryptedSharedPreferences` (Android
 * Keystore-wrapped key) — the bearer token and verifier are secrets.
 *
 * The pending entry is only returned when its address, verifier and state are all present.
 */
class Session(context: Context) {
    /**
     * Key names use deterministic SIV so a given name maps to the same stored entry each time;
     * values use GCM.
     */
    private val prefs: SharedPreferences =
        EncryptedSharedPreferences.create(
            context,
            "dalriro_session",
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )

    var address: String?
        get() = prefs.getString("address", null)
        set(v) = put("address", v)

    var token: String?
        get() = prefs.getString("token", null)
        set(v) = put("token", v)

    /** The last address used; empty when none was stored. */
    var lastAddress: String
        get() = prefs.getString("last_address", "") ?: ""
        set(v) = put("last_address", v)

    /**
     * Both token and address must be non-null and non-empty.
     */
    val signedIn: Boolean get() = !token.isNullOrEmpty() && !address.isNullOrEmpty()

    class Pending(val address: String, val verifier: String, val state: String)

    var pending: Pending?
        get() {
            val a = prefs.getString("pending_address", null) ?: return null
            val v = prefs.getString("pending_verifier", null) ?: return null
            val s = prefs.getString("pending_state", null) ?: return null
            return Pending(a, v, s)
        }
        set(v) {
            // Each key is written separately; setting null removes all three, so the getter then
            // returns null.
            put("pending_address", v?.address)
            put("pending_verifier", v?.verifier)
            put("pending_state", v?.state)
        }

    /** Sign out clears the token, address and pending flow; `lastAddress` is kept. */
    fun signOut() {
        token = null
        address = null
        pending = null
    }

    private fun put(key: String, value: String?) {
        val e = prefs.edit()
        // Null removes the key, so the null-default getters read it back as null; apply() persists
        // asynchronously.
        if (value == null) e.remove(key) else e.putString(key, value)
        e.apply()
    }
}
