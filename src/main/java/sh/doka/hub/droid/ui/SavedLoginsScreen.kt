/*
 * Lists stored logins and, on a tap, requests a code for that number through sendLoginCode, so
 * success reaches the same onCodeSent callback the phone screen uses. While one request runs,
 * every row is disabled. A failure is shown below the list, and the bottom button leads to
 * entering another number.
 */
package sh.doka.hub.droid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import sh.doka.hub.droid.hubApp

/** Выбор запомненного логина (свежие сверху): нажатие запрашивает код на этот номер. */
@Composable
fun SavedLoginsScreen(
    onBack: () -> Unit,
    onWhyCode: () -> Unit,
    onAddAccount: () -> Unit,
    onCodeSent: (phone: String, retryAfterSeconds: Int, channel: String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once when the screen enters composition and kept for its lifetime, so logins saved in
    // the meantime appear only on a fresh visit.
    val logins = remember { context.hubApp.session.listSavedLogins() }
    // Номер, на который сейчас запрашивается код; остальные нажатия ждут.
    var sending by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    LoginScaffold(AnnotatedString("кто входит?"), "выберите аккаунт — пришлём код", onBack, onWhyCode, help = "зачем код?") {
        // The list takes the remaining height and scrolls, which keeps the bottom button on screen
        // however many logins there are.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            logins.forEach { login ->
                val shape = RoundedCornerShape(18.dp)
                Column(
                    Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(shape).background(ds.surface)
                        .border(1.dp, ds.hairline, shape)
                        .clickable(enabled = sending == null) {
                            sending = login.phone
                            error = null
                            scope.launch {
                                // A null result means the code was requested, so the error is
                                // cleared. sending is reset after either outcome, which makes the
                                // rows tappable again.
                                error = sendLoginCode(context, login.phone, onCodeSent)
                                sending = null
                            }
                        }
                        .padding(horizontal = 18.dp, vertical = 14.dp),
                ) {
                    // With a name, the name is the title and the formatted phone becomes a second
                    // line; without one, the formatted phone is the title and nothing else is
                    // shown.
                    Text(login.name ?: formatRuPhone(login.phone), style = onestLine(17.sp), color = ds.text, fontWeight = FontWeight.Bold)
                    if (login.name != null) {
                        Spacer(Modifier.height(3.dp))
                        Text(formatRuPhone(login.phone), style = onestLine(13.sp), color = ds.textMuted, fontWeight = FontWeight.Medium)
                    }
                }
            }
            error?.let { LoginError(it) }
        }
        DsBlockButton("другой номер", onAddAccount, primary = false)
    }
}
