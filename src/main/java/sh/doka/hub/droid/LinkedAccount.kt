package sh.doka.hub.droid

import kotlinx.serialization.Serializable

/** LinkedAccount — связанный аккаунт. */
@Serializable
data class LinkedAccount(
    val userId: String,
    val fio: String,
    val fioFull: String,
    val phone: String,
    val pg19Number: Boolean = false,
    val self: Boolean = false
)
