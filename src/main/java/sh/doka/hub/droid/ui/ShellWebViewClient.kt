package sh.doka.hub.droid.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlin.jvm.internal.Ref

import sh.doka.hub.droid.HubApp

/**
 * Ссылки на чужие хосты открываются во внешнем браузере, а путь из
 * истории WebView-а записывается в текущий маршрут.
 */
internal class ShellWebViewClient(
    private val pwaHost: String,
    private val context: Context,
    private val app: HubApp,
    private val routeState: MutableState<String>,
    private val currentOnLoggedOut: State<() -> Unit>,
    private val startScriptSupported: Boolean,
    private val fallbackInjected: Ref.BooleanRef,
    private val startScript: String,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        val url = request.url
        // Only an exact host match stays; subdomains and a null host go outside.
        return if (url.host == pwaHost) {
            false // остаётся внутри WebView
        } else {
            // A link that no installed app can open is dropped.
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, url))
            } catch (_: ActivityNotFoundException) {
            }
            true
        }
    }

    override fun doUpdateVisitedHistory(
        view: WebView,
        url: String?,
        isReload: Boolean,
    ) {
        // A null URL or a URL without a path leaves the route unchanged.
        val path = url?.let { Uri.parse(it) }?.path ?: return
        routeState.value = path
        // Уход веба на /welcome означает разлогин — чистим нативную сессию.
        if (path == "/welcome") {
            Log.w("HubAuth", "веб ушёл на /welcome — чистим нативную сессию")
            // The session is cleared before the callback, so the logged-out handler sees no
            // session.
            app.session.clear()
            currentOnLoggedOut.value()
        }
    }

    override fun onPageFinished(
        view: WebView,
        url: String?,
    ) {
        // Без поддержки document-start-скрипта один раз выполняем стартовый
        // скрипт после загрузки страницы и перезагружаем её.
        if (!startScriptSupported && !fallbackInjected.element) {
            // Set before the script runs, so onPageFinished after the reload does not inject
            // again.
            fallbackInjected.element = true
            // The reload waits until the script has finished evaluating.
            view.evaluateJavascript(startScript) { view.reload() }
        }
    }
}
