/*
 * Serializable error payload whose code and message both default to null when absent.
 */
package sh.doka.hub.droid

import kotlinx.serialization.Serializable

@Serializable
internal data class ApiErrorBody(val code: String? = null, val message: String? = null)
