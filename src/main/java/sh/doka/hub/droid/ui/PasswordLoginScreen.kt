/*
 * Signs the user in with a login and a password in one request. On success it may store the
 * account for the saved-logins list, using ruPhone to recognise a login typed as a phone number,
 * and then passes the first name on. On failure it shows the server's message.
 */
package sh.doka.hub.droid.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.launch
import sh.doka.hub.droid.hubApp

/** Вход по логину и паролю; «по номеру» возвращает к форме телефона. */
@Composable
fun PasswordLoginScreen(
    onBack: () -> Unit,
    onWhyCode: () -> Unit,
    onSwitchToPhone: () -> Unit,
    onLoggedIn: (firstName: String?) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    LoginScaffold(accentText("вход по паролю", "паролю"), "логин или телефон и пароль", onBack, onWhyCode) {
        LoginField(login, { login = it }, "логин", KeyboardType.Text, !loading)
        LoginField(password, { password = it }, "пароль", KeyboardType.Password, !loading)
        error?.let { LoginError(it) }
        Spacer(Modifier.weight(1f))
        // The login must not be blank, while the password only has to be non-empty, so a password
        // made of spaces is accepted and sent as typed.
        DsBlockButton("войти", enabled = login.isNotBlank() && password.isNotEmpty(), loading = loading, onClick = {
            loading = true
            error = null
            scope.launch {
                try {
                    // Only the login is trimmed. If the response has no phone and the login does
                    // not normalise to a number, nothing is remembered. The stored name joins the
                    // non-null first and last names with a space, and is empty when both are null.
                    val user = context.hubApp.api.loginWithPassword(login.trim(), password).user
                    // Запоминаем телефон пользователя, иначе логин, если это номер.
                    (user?.phone ?: ruPhone(login))?.let { phone ->
                        context.hubApp.session.rememberLogin(phone, listOfNotNull(user?.firstName, user?.lastName).joinToString(" "))
                    }
                    onLoggedIn(user?.firstName)
                } catch (e: Exception) {
                    error = e.message ?: "не удалось войти"
                }
                // Reached after both success and failure, so the button always leaves its loading
                // state.
                loading = false
            }
        })
        LoginLink("войти по номеру", onSwitchToPhone)
    }
}
