package sh.doka.hub.droid.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import sh.doka.hub.droid.fcmToken
import sh.doka.hub.droid.hubApp

internal suspend fun requestLoginCode(
    context: Context, phone: String, channel: String,
    error: MutableState<String?>, seconds: MutableIntState,
) {
    // A failure shows its message as the error; seconds keep their previous value.
    runCatching {
        val s = context.hubApp.api.requestCode(phone, fcmToken(), channel)
        error.value = null
        // Кулдаун до повторной отправки; без значения — 0.
        seconds.intValue = s.retryAfterSeconds ?: 0
    }.onFailure { error.value = it.message ?: "не удалось отправить код" }
}
