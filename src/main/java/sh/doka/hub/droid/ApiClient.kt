package sh.doka.hub.droid

import android.os.Build
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP-клиент окружения.
 *
 * - rawCall                жёсткий POST/GET/DELETE (JSON).
 * - ensureFreshAccess      якорь ленивого рефреша access-токена.
 * - refresh                мьютекс + перечитывание FRESH refresh из SessionStore.
 * - call                   обёртка с повтором запроса после 401 (один раз
 *                          на базе нового access).
 */
class ApiClient(private val session: SessionStore) {

    /**
     * Unknown server fields are ignored, and missing nullable fields decode as null instead of
     * failing.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val jsonMedia = "application/json".toMediaType()

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Один рефреш за раз; параллельные запросы ждут тот же результат. */
    private val refreshMutex = Mutex()

    // ── Auth по коду из SMS ────────────────────────────────────────────

    suspend fun requestCode(
        phone: String,
        pushToken: String? = null,
        channel: String = "sms",
    ): CodeRequestResponse {
        // Hand-built JSON: pushToken is appended before the closing brace, giving
        // {"phone":"…","channel":"sms","pushToken":"…"}.
        val body = """{"phone":${jsonStr(phone)},"channel":${jsonStr(channel)}"""
            .let { b ->
                if (pushToken != null) b + ""","pushToken":${jsonStr(pushToken)}"""
                else b
            } + "}"
        val raw = call("POST", "/auth/code/request", body, auth = false)
        return json.decodeFromString(CodeRequestResponse.serializer(), raw)
    }

    /** Логин/пароль. */
    suspend fun loginWithPassword(login: String, password: String): AuthSession {
        val body = """{"login":${jsonStr(login)},"password":${jsonStr(password)}}"""
        val raw = call("POST", "/auth/login", body, auth = false)
        val respond = json.decodeFromString(AuthSession.serializer(), raw)
        session.save(respond)
        return respond
    }

    /** Публичный запрос без авторизации. */
    suspend fun splash(): SplashContent {
        val raw = call("GET", "/splash", auth = false)
        return json.decodeFromString(SplashContent.serializer(), raw)
    }

    suspend fun verifyCode(phone: String, code: String): AuthSession {
        val body = """{"phone":${jsonStr(phone)},"code":${jsonStr(code)}}"""
        val raw = call("POST", "/auth/code/verify", body, auth = false)
        val respond = json.decodeFromString(AuthSession.serializer(), raw)
        session.save(respond)
        return respond
    }

    /** Logout best-effort: сервер/сеть не должны блокировать выход. */
    suspend fun logout(pushToken: String? = null) {
        if (pushToken != null) {
            // Unregistering runs first because it is an authorized call and needs tokens that
            // session.clear() below removes.
            try { unregisterPush(pushToken) } catch (_: Exception) { /* best-effort */ }
        }
        try {
            call("POST", "/auth/logout", "")
        } catch (_: Exception) {
            // best-effort: локальный clear выполняется в любом случае
        }
        // Reached even when both server calls fail, so the local sign-out always happens.
        session.clear()
    }

    suspend fun registerPush(token: String) {
        val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}"
        call(
            "POST", "/push/subscriptions",
            body = """{"token":${jsonStr(token)},"platform":"android","deviceName":${jsonStr(deviceName)}}""",
        )
    }

    suspend fun unregisterPush(token: String) {
        call("DELETE", "/push/subscriptions", body = """{"token":${jsonStr(token)}}""")
    }

    /** Возвращает действующий access-токен, при необходимости обновляя его. */
    suspend fun ensureFreshAccess(): String {
        val access = session.accessToken ?: throw AuthExpiredException()
        // Access counts as fresh for 25 minutes after issue (ACCESS_STALE_MS); anything older goes
        // through refresh().
        return if (System.currentTimeMillis() - session.getAccessIssuedAt() < ACCESS_STALE_MS) {
            access
        } else {
            refresh()
        }
    }

    // ── Дашборд ─────────────────────────────────────────────────────────

    suspend fun dashboard(): Dashboard = json.decodeFromString(
        Dashboard.serializer(),
        call("GET", "/dashboard"),
    )

    suspend fun linkedAccounts(): LinkedAccountsResponse = json.decodeFromString(
        LinkedAccountsResponse.serializer(),
        call("GET", "/accounts"),
    )

    /** Переключение: токены принадлежат ДРУГОМУ аккаунту — сохраняем заново. */
    suspend fun switchAccount(userId: String): AuthSession {
        val raw = call("POST", "/accounts/$userId/switch", "")
        val respond = json.decodeFromString(AuthSession.serializer(), raw)
        session.save(respond)
        return respond
    }

    suspend fun domofonObjects(): DomofonObjectsResponse = json.decodeFromString(
        DomofonObjectsResponse.serializer(),
        call("GET", "/domofon/objects"),
    )

    suspend fun domofonOpen(objectId: String): DomofonObjectDto = json.decodeFromString(
        DomofonObjectDto.serializer(),
        call("POST", "/domofon/objects/$objectId/open", ""),
    )

    suspend fun domofonEvents(): DomofonEventsResponse = json.decodeFromString(
        DomofonEventsResponse.serializer(),
        call("GET", "/domofon/events"),
    )

    suspend fun cameras(): CamerasResponse = json.decodeFromString(
        CamerasResponse.serializer(),
        call("GET", "/cctv/cameras"),
    )

    suspend fun cityCameras(): CityCamerasResponse = json.decodeFromString(
        CityCamerasResponse.serializer(),
        call("GET", "/cctv/city"),
    )

    // ── Рефреш: мьютекс + перечитывание fresh refresh ──────────────────

    private suspend fun refresh(rejected: String? = null): String = refreshMutex.withLock {
        // Кто-то уже обновил, пока мы ждали мьютекс — берём результат.
        if (System.currentTimeMillis() - session.getAccessIssuedAt() < ACCESS_STALE_MS) {
            // The check is repeated under the lock, so callers queued behind a finished refresh
            // reuse its token instead of refreshing again, unless it is the one the server just refused.
            session.accessToken?.takeIf { it != rejected }?.let { return it }
        }
        // The refresh token is read only after taking the lock, so a token replaced by the
        // previous refresh is never sent.
        val fresh = session.refreshToken ?: throw AuthExpiredException()
        val raw = try {
            rawCall(
                method = "POST",
                path = "/auth/refresh",
                body = """{"refreshToken":${jsonStr(fresh)}}""",
                bearer = null,
            )
        } catch (e: ApiException) {
            // Only a 401 clears the session; network or other server errors are rethrown and keep
            // the stored tokens for a later attempt.
            if (e.status == 401) {
                // Отклонённый refresh означает отозванную сессию.
                Log.w("HubAuth", "refresh отклонён (401) — сессия отозвана, чистим")
                session.clear()
                throw AuthExpiredException()
            }
            throw e
        }
        val pair = json.decodeFromString(AuthSession.serializer(), raw)
        session.updateTokens(pair.accessToken, pair.refreshToken)
        return pair.accessToken
    }

    // ── call: Bearer + повтор после 401 (не более одного) ───────────────

    private suspend fun call(
        method: String,
        path: String,
        body: String? = null,
        auth: Boolean = true,
    ): String {
        // Public requests carry no bearer and never trigger refresh or clear the session.
        if (!auth) return rawCall(method, path, body, bearer = null) // public — не оборачиваем
        // Without a stored access token the call fails before any network request.
        val access = session.accessToken ?: throw AuthExpiredException()
        try {
            return rawCall(method, path, body, bearer = access)
        } catch (e: ApiException) {
            // Any status other than 401 goes straight to the caller without a refresh.
            if (e.status != 401) throw e
            // 401 — пробуем обновить токен и повторить запрос.
        }
        // Refresh happens at most once per call; a second 401 ends the session below instead of
        // looping.
        val newAccess = refresh(rejected = access)
        return try {
            rawCall(method, path, body, bearer = newAccess)
        } catch (e: ApiException) {
            if (e.status == 401) {
                // Отказ и после успешного refresh — сессия отозвана.
                Log.w("HubAuth", "401 и после refresh на $path — чистим сессию")
                session.clear()
                throw AuthExpiredException()
            }
            throw e
        }
    }

    /** Жёсткий вызов без рефреш-обёртки (для /auth/refresh и публичных запросов). */
    private suspend fun rawCall(
        method: String,
        path: String,
        body: String?,
        bearer: String?,
    ): String = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$apiBase$path")
            .method(method, body?.toRequestBody(jsonMedia))
            .apply { if (bearer != null) header("Authorization", "Bearer $bearer") }
            .build()
        http.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val err = try {
                    json.decodeFromString(ApiErrorBody.serializer(), raw)
                } catch (_: Exception) {
                    // If the error body is not valid JSON, the defaults apply and the code becomes
                    // e.g. "http_503".
                    ApiErrorBody()
                }
                throw ApiException(
                    err.code ?: "http_${response.code}",
                    err.message ?: "Ошибка сервера (${response.code})",
                    response.code,
                )
            }
            raw
        }
    }

    // Строка как JSON-литерал: кавычки и экранирование.
    private fun jsonStr(value: String): String =
        Json.encodeToString(String.serializer(), value)
}

const val API_BASE = "https://api.doka.sh"
const val PWA_BASE = "https://pwa.doka.sh"

/** База API для всех запросов и resolveApiUrl; запуск или тест направляет её на свою машину. */
var apiBase: String = API_BASE

// Относительные пути API превращаем в абсолютные. Уже абсолютные — возвращаем как есть.
fun resolveApiUrl(url: String?): String? =
    when {
        url == null -> null
        // Only a leading slash counts as relative; apiBase lacks a trailing slash, avoiding "//".
        url.startsWith("/") -> "$apiBase$url"
        else -> url
    }

// Через сколько access-токен считается устаревшим (25 мин)
private const val ACCESS_STALE_MS = 25 * 60 * 1000L
