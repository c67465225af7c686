package sh.doka.hub.droid

import kotlinx.serialization.Serializable

/** Camera list envelope: `{ addressLabel?, items: [...] }`. */
@Serializable
data class CamerasResponse(
    val addressLabel: String? = null,
    val items: List<CameraDto> = emptyList(),
)
