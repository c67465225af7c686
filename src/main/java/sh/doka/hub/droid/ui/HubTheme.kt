/*
 * Defines the app theme: a typography set that puts one font family into every Material 3 text
 * style, and a composable that picks light or dark colors from the system setting. One dark flag
 * drives both the Material scheme and the palette provided through LocalDs, so the two match
 * within a composition.
 */
package sh.doka.hub.droid.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.text.TextStyle

/** Material 3 с шрифтом Onest во всех стилях. */
private val OnestType = Typography().run {
    // Starts from the default Typography and copies all fifteen styles, so sizes, weights and line
    // heights stay as Material defines them and only the font changes.
    Typography(
        displayLarge = displayLarge.onest(), displayMedium = displayMedium.onest(), displaySmall = displaySmall.onest(),
        headlineLarge = headlineLarge.onest(), headlineMedium = headlineMedium.onest(), headlineSmall = headlineSmall.onest(),
        titleLarge = titleLarge.onest(), titleMedium = titleMedium.onest(), titleSmall = titleSmall.onest(),
        bodyLarge = bodyLarge.onest(), bodyMedium = bodyMedium.onest(), bodySmall = bodySmall.onest(),
        labelLarge = labelLarge.onest(), labelMedium = labelMedium.onest(), labelSmall = labelSmall.onest(),
    )
}

private fun TextStyle.onest() = copy(fontFamily = Onest)

/**
 * Тема приложения: Material 3 + палитра [LocalDs]. Светлая или тёмная — по ночному режиму
 * системы; акцент Material — фирменный розовый.
 */
@Composable
fun HubTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    MaterialTheme(
        colorScheme = if (dark) darkColorScheme(primary = PgPink) else lightColorScheme(primary = PgPink),
        typography = OnestType,
    ) {
        // The palette is provided inside MaterialTheme, so content sees both the Material colors
        // and the matching LocalDs palette.
        CompositionLocalProvider(LocalDs provides if (dark) DsDark else DsLight, content = content)
    }
}
