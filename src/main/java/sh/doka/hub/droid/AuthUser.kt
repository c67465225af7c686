package sh.doka.hub.droid

import kotlinx.serialization.Serializable

/**
 * The signed-in person as the auth endpoints return it; every field may be missing.
 */
@Serializable
data class AuthUser(
    val firstName: String? = null,
    val lastName: String? = null,
    val phone: String? = null,
)
