/*
 * Serializable token pair for a session, with an optional user defaulting to null.
 */
package sh.doka.hub.droid

import kotlinx.serialization.Serializable

@Serializable
data class AuthSession(
    val accessToken: String,
    val refreshToken: String,
    val user: AuthUser? = null,
)
