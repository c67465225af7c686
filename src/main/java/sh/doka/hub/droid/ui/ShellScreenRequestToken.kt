/*
 * Gets an access token from the API inside a coroutine and hands the outcome to the page's
 * JavaScript.
 */
package sh.doka.hub.droid.ui

import android.webkit.WebView

import androidx.compose.runtime.State

import org.json.JSONObject

import sh.doka.hub.droid.AuthExpiredException
import sh.doka.hub.droid.HubApp

/**
 * Отдаёт вебу свежий access-токен через `window.__pg19TokenDelivered`.
 * При [AuthExpiredException] выполняется logout; при любой ошибке вебу
 * передаётся `null`.
 */
internal suspend fun requestToken(
    app: HubApp,
    webView: WebView,
    currentOnLoggedOut: State<() -> Unit>,
) {
    val token =
        try {
            app.api.ensureFreshAccess()
        } catch (e: AuthExpiredException) {
            currentOnLoggedOut.value()
            null
        } catch (e: Exception) {
            null
        }
    // JSONObject.quote escapes the token into a JavaScript string literal. A missing token becomes
    // the bare literal null.
    val arg = token?.let { JSONObject.quote(it) } ?: "null"
    // The && guard skips the call when the page has not defined the callback, instead of throwing
    // in JavaScript.
    webView.evaluateJavascript(
        "window.__pg19TokenDelivered&&window.__pg19TokenDelivered($arg)",
        null,
    )
}
