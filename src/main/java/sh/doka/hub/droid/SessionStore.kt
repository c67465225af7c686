/*
 * Persists the login session (the token pair, their issue time, the user's name and phone) and a
 * short list of recent logins in one private SharedPreferences file. Every token write stamps the
 * current time under "accessAt". The login list is one JSON string under "logins" that survives
 * clear() and is rewritten whole on each remembered login.
 */
package sh.doka.hub.droid

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private const val MAX_SAVED_LOGINS = 10

/** Хранит сессию и недавние логины в SharedPreferences. */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    val accessToken: String? get() = prefs.getString("access", null)
    val refreshToken: String? get() = prefs.getString("refresh", null)
    fun getAccessIssuedAt(): Long = prefs.getLong("accessAt", 0L) // epoch ms
    fun getFioFull(): String? = prefs.getString("fio", null) // имя и фамилия через пробел
    fun getPhone(): String? = prefs.getString("phone", null) // телефон вошедшего пользователя
    /**
     * Counts as logged in only when both tokens are stored.
     */
    val isLoggedIn: Boolean get() = accessToken != null && refreshToken != null

    fun save(session: AuthSession) {
        prefs.edit(commit = false) {
            putString("access", session.accessToken)
            putString("refresh", session.refreshToken)
            putLong("accessAt", System.currentTimeMillis())
            // With no user, the previously stored name and phone stay as they were.
            session.user?.let { u ->
                putString("fio", listOfNotNull(u.firstName, u.lastName).joinToString(" ").ifBlank { null })
                putString("phone", u.phone)
            }
        }
    }

    /** Обновить пару токенов. */
    fun updateTokens(access: String, refresh: String) {
        prefs.edit(commit = false) {
            putString("access", access)
            putString("refresh", refresh)
            putLong("accessAt", System.currentTimeMillis())
        }
    }

    /** Выход: стирает сессию, сохраняя список недавних логинов. */
    fun clear() {
        prefs.edit(commit = false) {
            // The list is read first and put back after clear(), because clear() wipes every key
            // in the file.
            val keptLogins = prefs.getString("logins", null)
            clear()
            keptLogins?.let { putString("logins", it) }
        }
    }

    fun listSavedLogins(): List<SavedLogin> = try {
        // Corrupt or unreadable JSON yields an empty list instead of an exception.
        prefs.getString("logins", null)?.let { json.decodeFromString<List<SavedLogin>>(it) }.orEmpty()
    } catch (_: Exception) { emptyList() }

    /** Запомнить номер (и ФИО, если известно): самый свежий первым, без дублей, не больше MAX_SAVED_LOGINS. */
    fun rememberLogin(phone: String, name: String?) {
        if (phone.isBlank()) return
        val entry = SavedLogin(phone = phone, name = name?.trim()?.takeIf { it.isNotBlank() }, lastLoginAt = System.currentTimeMillis())
        // With [B, A] stored, remembering A gives [A (new time), B].
        val updated = (listOf(entry) + listSavedLogins().filterNot { it.phone == phone }).take(MAX_SAVED_LOGINS)
        prefs.edit(commit = false) { putString("logins", json.encodeToString(updated)) }
    }
}
