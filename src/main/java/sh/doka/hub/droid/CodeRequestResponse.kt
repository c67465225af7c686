/*
 * Serializable reply to a code request; retryAfterSeconds defaults to null when the field is
 * absent.
 */
package sh.doka.hub.droid

import kotlinx.serialization.Serializable

@Serializable
data class CodeRequestResponse(val retryAfterSeconds: Int? = null)
