/*
 * Holds the phone-number login screen and pieces the other login screens reuse: the code request
 * in sendLoginCode, the number normaliser ruPhone, and the shared scaffold, field, error text and
 * link. Typed text is filtered and normalised on every recomposition. The normalised number both
 * enables the button and is the value sent. sendLoginCode either reports success through
 * onCodeSent or returns the text to show. Both this screen and the saved-logins screen await it in
 * a coroutine and reset their busy state afterwards.
 */
package sh.doka.hub.droid.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import sh.doka.hub.droid.fcmToken
import sh.doka.hub.droid.hubApp

/** Вход по номеру: телефон → код в смс; ссылка на вход по паролю. */
@Composable
fun PhoneLoginScreen(
    onBack: () -> Unit,
    onWhyCode: () -> Unit,
    onPasswordLogin: () -> Unit,
    onCodeSent: (phone: String, retryAfterSeconds: Int, channel: String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // null, пока номер не полный — кнопка выключена.
    val phone = ruPhone(text)

    LoginScaffold(accentText("вход по номеру", "номеру"), "пришлём код в смс", onBack, onWhyCode, help = "зачем код?") {
        // Only digits and the characters "+ -()" are kept, so pasted letters or dots disappear;
        // the layout of the number is not enforced here, and ruPhone alone decides whether it is
        // complete.
        LoginField(text, { v -> text = v.filter { it.isDigit() || it in "+ -()" } }, "+7 999 000-11-22", KeyboardType.Phone, !loading)
        error?.let { LoginError(it) }
        Spacer(Modifier.weight(1f))
        DsBlockButton("получить код", enabled = phone != null, loading = loading, onClick = {
            if (phone == null) return@DsBlockButton
            loading = true
            error = null
            scope.launch {
                // sendLoginCode returns null after a successful request, so this assignment also
                // clears the error; loading is reset on both outcomes.
                error = sendLoginCode(context, phone, onCodeSent)
                loading = false
            }
        })
        LoginLink("войти по паролю", onPasswordLogin)
    }
}

/** Запрашивает код по смс и передаёт его задержку в [onCodeSent]; иначе — текст ошибки. */
internal suspend fun sendLoginCode(
    context: Context,
    phone: String,
    onCodeSent: (phone: String, retryAfterSeconds: Int, channel: String) -> Unit,
): String? = try {
    val r = context.hubApp.api.requestCode(phone, fcmToken(), "sms")
    // A missing retry delay becomes 0, which leaves the resend link on the code screen enabled
    // straight away; the channel passed on is always sms.
    onCodeSent(phone, r.retryAfterSeconds ?: 0, "sms")
    null
} catch (e: Exception) {
    // Any exception, including one thrown from onCodeSent, becomes the returned text; an exception
    // without a message falls back to a fixed phrase.
    e.message ?: "не удалось отправить код"
}

/**
 * Номер в виде сервера (`+79990001122`) или null, пока после +7/8 нет ровно 10 цифр.
 * `+7 999 000-11-22`, `89990001122` и `9990001122` дают один номер.
 */
internal fun ruPhone(raw: String): String? {
    val t = raw.trim()
    val d = t.filter(Char::isDigit)
    // Picks the ten national digits. "+7 999 000-11-22" starts with + and its digits 79990001122
    // start with 7, so the 7 is dropped. "89990001122" has eleven digits led by 8, so the 8 is
    // dropped. Any other input keeps all its digits, and a leading + followed by a digit other
    // than 7 gives null.
    val ten = when {
        t.startsWith("+") -> d.takeIf { it.startsWith("7") }?.drop(1)
        d.length == 11 && (d[0] == '7' || d[0] == '8') -> d.drop(1)
        else -> d
    }
    // Only exactly ten digits pass: an empty string, nine digits or twelve digits all give null,
    // and a valid result gets the +7 prefix.
    return ten?.takeIf { it.length == 10 }?.let { "+7$it" }
}

// ── Общий каркас экранов входа ────────────────────────────────────────────────
/**
 * Фон, строка «назад / помощь», заголовок с подзаголовком, дальше — [content].
 * Без [onBack] нет стрелки, без [onWhyCode] — пилюли помощи.
 */
@Composable
internal fun LoginScaffold(
    title: AnnotatedString,
    sub: String?,
    onBack: (() -> Unit)?,
    onWhyCode: (() -> Unit)?,
    help: String = "помощь",
    content: @Composable ColumnScope.() -> Unit,
) {
    // System-bar padding is applied before the keyboard padding, so the column stays clear of both
    // and shrinks when the keyboard opens.
    AppBackground {
        Column(
            Modifier.fillMaxSize().systemBarsPadding().imePadding()
                .padding(top = 8.dp, bottom = 30.dp).padding(horizontal = 22.dp),
        ) {
            Row(Modifier.fillMaxWidth().height(42.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // An empty Spacer holds the left slot when there is no back arrow, so SpaceBetween
                // still pushes the help pill to the right edge instead of the left.
                if (onBack != null) BackCircle(onBack) else Spacer(Modifier)
                if (onWhyCode != null) DsPill(help, onWhyCode)
            }
            Spacer(Modifier.height(26.dp))
            Text(title, style = tLoginTitle)
            if (sub != null) {
                Spacer(Modifier.height(10.dp))
                Text(sub, style = tLoginSub)
            }
            Spacer(Modifier.height(24.dp))
            // content runs in the column's scope, so screens can use weight(1f) spacers to push
            // their buttons to the bottom.
            content()
        }
    }
}

/** Поле ввода в стиле карточек: surface, тонкая рамка, 20sp Bold. */
@Composable
internal fun LoginField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType,
    enabled: Boolean = true,
) {
    val shape = RoundedCornerShape(18.dp)
    val style = onestLine(20.sp).copy(color = ds.text, fontWeight = FontWeight.Bold)
    // The bottom padding sits outside the border and spaces stacked fields apart, while the 17dp
    // padding sits inside it. The Password keyboard type also masks the text, and the cursor uses
    // the brand pink.
    BasicTextField(
        value, onValueChange,
        Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(shape).background(ds.surface)
            .border(1.dp, ds.hairline, shape).padding(17.dp),
        enabled = enabled,
        textStyle = style,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (keyboardType == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        singleLine = true,
        cursorBrush = SolidColor(PgPink),
        decorationBox = { inner ->
            Box {
                // The placeholder is drawn under the inner text field in the same box and style,
                // with a fainter color, and only while the value is empty.
                if (value.isEmpty()) Text(placeholder, style = style.copy(color = ds.textSubtle))
                inner()
            }
        },
    )
}

/** Сообщение сервера под полем. */
@Composable
internal fun LoginError(text: String) {
    Text(text, Modifier.padding(vertical = 4.dp), style = onestLine(14.sp), color = PgRed, fontWeight = FontWeight.Medium)
}

/** Текстовая ссылка под кнопкой. */
@Composable
internal fun ColumnScope.LoginLink(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    // The clip comes before clickable, so the press indication is rounded, and the padding after
    // clickable widens the touch area around the text. A disabled link stays visible in the subtle
    // color and ignores taps.
    Text(
        text,
        Modifier.align(Alignment.CenterHorizontally).padding(top = 12.dp).clip(RoundedCornerShape(999.dp))
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        style = onestLine(15.sp), color = if (enabled) ds.text else ds.textSubtle, fontWeight = FontWeight.Bold,
    )
}
