package sh.doka.hub.droid

import kotlinx.serialization.Serializable

/** Событие лога домофона. Без [type] событие считается "opened". */
@Serializable
data class DomofonEventDto(
    val id: String,
    val objectId: String? = null,
    val type: String = "opened",
    val title: String,
    val subtitle: String? = null,
    val status: String? = null,
    val at: String,
    val durationSeconds: Int? = null,
    val initiator: String? = null,
    val frameUrl: String? = null,
)
