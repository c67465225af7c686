package sh.doka.hub.droid

import kotlinx.serialization.Serializable

/** Список городских камер. */
@Serializable
data class CityCamerasResponse(val items: List<CameraDto> = emptyList())
