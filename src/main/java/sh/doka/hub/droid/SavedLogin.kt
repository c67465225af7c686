package sh.doka.hub.droid

import kotlinx.serialization.Serializable

/** Логин, который человек раньше вводил с этого устройства. Хранится в SharedPreferences вместе с сессией. */
@Serializable
data class SavedLogin(
    val phone: String,
    val name: String? = null, // ФИО, если известно
    val lastLoginAt: Long,
)
