package sh.doka.hub.droid

import kotlinx.serialization.Serializable

/**
 * An intercom object. Only [id] and [name] are required; every other field
 * falls back to its default when missing.
 */
@Serializable
data class DomofonObjectDto(
    val id: String,
    val name: String,
    val type: String = "door",
    val online: Boolean = false,
    val canOpen: Boolean = false,
    val streamUrl: String? = null,
    val previewUrl: String? = null,
    val frameUrl: String? = null,
    val lastOpenAt: String? = null,
    val hasCamera: Boolean = false,
)
