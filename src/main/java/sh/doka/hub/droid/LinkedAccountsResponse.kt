package sh.doka.hub.droid

import kotlinx.serialization.Serializable

/** Связанные аккаунты: `{ items: [...] }`; без ключа — пустой список. */
@Serializable
data class LinkedAccountsResponse(val items: List<LinkedAccount> = emptyList())
