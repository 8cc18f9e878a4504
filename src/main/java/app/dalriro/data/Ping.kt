/*
 * Serializable message holding an app string and an optional connect flag, null by default.
 */
package app.dalriro.data

import kotlinx.serialization.Serializable

@Serializable
internal data class Ping(val app: String, val connect: Boolean? = null)
