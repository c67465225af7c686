package sh.doka.hub.droid.ui

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult

/**
 * Уничтожает WebView при уходе из композиции.
 */
class WebViewDisposer(
    private val webView: WebView,
) : DisposableEffectResult {
    /**
     * After destroy this WebView must not be used again.
     */
    override fun dispose() = webView.destroy()
}
