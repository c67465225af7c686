/*
 * Binds a WebView and its route state into a one-argument function, so callers can pass navigation
 * as a plain String callback.
 */
package sh.doka.hub.droid.ui

import android.webkit.WebView

import androidx.compose.runtime.MutableState

/**
 * Переход веба на указанный маршрут через [navigateWeb].
 */
internal class ShellNavigateHandler(
    private val webView: WebView,
    private val routeState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(route: String) = navigateWeb(webView, routeState, route)
}
