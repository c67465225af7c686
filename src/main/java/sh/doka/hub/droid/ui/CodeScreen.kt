/*
 * Runs the code step through three effects that share state. One writes pushed codes into the code
 * state. One counts down the resend delay. One verifies the code whenever it changes, whether it
 * was typed, pushed or cleared after an error.
 */
package sh.doka.hub.droid.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import sh.doka.hub.droid.PushEvents
import sh.doka.hub.droid.hubApp

/**
 * Ввод кода: четыре цифры проверяются сразу — набранные или пришедшие пушем. Успех сохраняет
 * сессию и запоминает логин; неверный код показывает сообщение сервера и очищает поле.
 */
@Composable
fun CodeScreen(
    phone: String,
    retryAfter: Int,
    channel: String,
    onBack: () -> Unit,
    onLoggedIn: (firstName: String?) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val seconds = remember { mutableIntStateOf(retryAfter) }
    var loading by remember { mutableStateOf(false) }

    // Код из пуша заполняет поле.
    LaunchedEffect(Unit) { PushEvents.loginCode.collect(LoginCodeCollector(code)) }
    // Обратный отсчёт до повторной отправки, по секунде.
    LaunchedEffect(seconds.intValue) {
        // The effect is keyed on the counter, so each decrement restarts it. A retryAfter of 30
        // gives thirty one-second steps ending at 0. A new value written by the resend request
        // starts the countdown again, and a negative start value is never changed.
        if (seconds.intValue > 0) {
            delay(1000)
            seconds.intValue -= 1
        }
    }
    LaunchedEffect(code.value) {
        // Any other length, including the empty string written after a failure, makes no request.
        if (code.value.length != 4) return@LaunchedEffect
        loading = true
        error.value = null
        try {
            val user = context.hubApp.api.verifyCode(phone, code.value).user
            context.hubApp.session.rememberLogin(phone, listOfNotNull(user?.firstName, user?.lastName).joinToString(" "))
            onLoggedIn(user?.firstName)
        } catch (e: Exception) {
            error.value = e.message ?: "не удалось проверить код"
            // Clearing the field restarts this effect with an empty code, which returns at once,
            // and lets the user type again.
            code.value = ""
        }
        loading = false
    }

    LoginScaffold(accentText("введите код", "код"), "отправили на ${formatRuPhone(phone)}", onBack, null) {
        // Typed non-digits are dropped and the input is cut to four characters, so typing alone
        // cannot push the code past four digits.
        LoginField(code.value, { v -> code.value = v.filter(Char::isDigit).take(4) }, "0000", KeyboardType.Number, !loading)
        error.value?.let { LoginError(it) }
        Spacer(Modifier.weight(1f))
        val wait = seconds.intValue
        // The link is enabled only when the counter is exactly 0; while waiting, its label shows
        // the remaining seconds.
        LoginLink(
            if (wait > 0) "отправить ещё раз через $wait с" else "отправить ещё раз",
            { scope.launch { requestLoginCode(context, phone, channel, error, seconds) } },
            enabled = wait == 0,
        )
    }
}
