package sh.doka.hub.droid

import kotlinx.serialization.Serializable

/**
 * One camera entry with its online state, optional preview/frame/stream URLs
 * and optional retention period in days.
 */
@Serializable
data class CameraDto(
    val id: String,
    val name: String,
    val online: Boolean = false,
    val previewUrl: String? = null,
    val frameUrl: String? = null,
    val streamUrl: String? = null,
    val retentionDays: Int? = null,
)
