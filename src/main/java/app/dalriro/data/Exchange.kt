/*
 * Serializable carrier for a single token string.
 */
package app.dalriro.data

import kotlinx.serialization.Serializable

/**
 * The plugin maps the property to the JSON key "token".
 */
@Serializable
internal data class Exchange(val token: String)
