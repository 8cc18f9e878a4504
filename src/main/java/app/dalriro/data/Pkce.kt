/*
 * Builds a PKCE verifier and state from secure random bytes, deriving the challenge as the
 * unpadded base64url SHA-256 of the verifier.
 */
package app.dalriro.data

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

class Pkce(val verifier: String = random(48), val state: String = random(16)) {
    val challenge: String = base64Url(
        MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())
    )

    companion object {
        // The default 48 bytes encode to 64 characters and 16 bytes to 22.
        private fun random(bytes: Int) = ByteArray(bytes).also { SecureRandom().nextBytes(it) }.let(::base64Url)
        private fun base64Url(data: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(data)
    }
}
