/*
 * Shows the greeting after login. It builds the title from parts so that only the name part gets
 * accent styling, then joins the parts into one annotated string.
 */
package sh.doka.hub.droid.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.buildAnnotatedString

/** Приветствие после входа: имя выделено фирменным градиентом; без имени — просто «привет!». */
@Composable
fun LoginWelcomeScreen(firstName: String?, onContinue: () -> Unit) {
    // A null, empty or whitespace-only name falls back to the single plain greeting, so a blank
    // name is never highlighted.
    val parts = if (firstName.isNullOrBlank()) {
        listOf(GreetPart("привет!", false))
    } else {
        listOf(GreetPart("привет, ", false), GreetPart(firstName, true), GreetPart("!", false))
    }
    val title = buildAnnotatedString {
        parts.forEach { p -> append(accentText(p.text, if (p.grad) p.text else null)) }
    }
    LoginScaffold(title, "вы вошли — всё готово", null, null) {
        Spacer(Modifier.weight(1f))
        DsBlockButton("продолжить", onContinue)
    }
}
