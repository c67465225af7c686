package sh.doka.hub.droid

const val API_BASE = "https://api.doka.sh"
const val PWA_BASE = "https://pwa.doka.sh"

// Относительные пути API превращаем в абсолютные. Уже абсолютные — возвращаем как есть.
fun resolveApiUrl(url: String?): String? =
    when {
        url == null -> null
        // Only a leading slash counts as relative; API_BASE lacks a trailing slash, avoiding "//".
        url.startsWith("/") -> "$API_BASE$url"
        else -> url
    }

// Через сколько access-токен считается устаревшим (25 мин)
private const val ACCESS_STALE_MS = 25 * 60 * 1000L
