/*
 * Serializable wrapper holding a list of DomofonObjectDto items.
 */
package sh.doka.hub.droid

import kotlinx.serialization.Serializable

/**
 * An absent items field decodes to an empty list.
 */
@Serializable
data class DomofonObjectsResponse(
    val items: List<DomofonObjectDto> = emptyList()
)
