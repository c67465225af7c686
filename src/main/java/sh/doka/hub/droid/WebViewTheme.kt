package sh.doka.hub.droid

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.webkit.WebSettings
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

// Make the WebView follow the phone's light/dark setting. Plain WebView ignores
// prefers-color-scheme, so the page would otherwise not match the system theme.
fun WebSettings.followSystemDarkTheme(context: Context) {
    if (Build.VERSION.SDK_INT >= 33) {
        isAlgorithmicDarkeningAllowed = true
        return
    }
    if (Build.VERSION.SDK_INT >= 29) {
        // The night mode is read once here, so a later system theme change is not applied to this
        // WebView.
        val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        @Suppress("DEPRECATION")
        forceDark = if (night == Configuration.UI_MODE_NIGHT_YES) {
            WebSettings.FORCE_DARK_ON
        } else {
            WebSettings.FORCE_DARK_OFF
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
            // The page's own dark styles are used, and light pages are not auto-darkened.
            WebSettingsCompat.setForceDarkStrategy(this, WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY)
        }
    }
}
