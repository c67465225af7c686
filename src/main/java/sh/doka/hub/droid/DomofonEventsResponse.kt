package sh.doka.hub.droid

import kotlinx.serialization.Serializable

/** Лог событий домофона: `{ items: [...] }`; без ключа — пустой список. */
@Serializable
data class DomofonEventsResponse(val items: List<DomofonEventDto> = emptyList())
