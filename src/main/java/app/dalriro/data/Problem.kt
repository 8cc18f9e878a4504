/*
 * Serializable record of optional error, sha256 and message strings, where any absent key
 * deserializes as null.
 */
package app.dalriro.data

import kotlinx.serialization.Serializable

@Serializable
internal data class Problem(val error: String? = null, val sha256: String? = null, val message: String? = null)
