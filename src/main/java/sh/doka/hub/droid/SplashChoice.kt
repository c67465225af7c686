/*
 * Serializable value with two text fields and an optional glyph URL.
 */
package sh.doka.hub.droid

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any field is absent from input.
 */
@Serializable
data class SplashChoice(
    val title: String = "",
    val sub: String = "",
    val glyphUrl: String? = null,
)
