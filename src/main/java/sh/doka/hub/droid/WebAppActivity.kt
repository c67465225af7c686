package sh.doka.hub.droid

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import kotlinx.coroutines.launch
import sh.doka.hub.droid.ui.tokenScript

// Hosts one routed page of the PWA in a WebView. We inject our stored access
// token into the PWA's own localStorage at the start of the document, so the
// page boots already signed-in.
// Same-host navigation stays inside the WebView; any other link opens in a
// real browser instead.
class WebAppActivity : ComponentActivity() {

    /**
     * Set once the fallback reload has run. Without it, every onPageFinished after the reload
     * would inject again and reload again, without end.
     */
    private var fallbackInjected = false
    private var webView: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no route extra, the page opens on "/home".
        val route = intent.getStringExtra(EXTRA_ROUTE) ?: "/home"

        val webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.followSystemDarkTheme(this@WebAppActivity)
        }
        this.webView = webView
        setContentView(webView)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })

        val pwaBase = hubApp.pwaBase
        val pwaHost = Uri.parse(pwaBase).host

        // The page is not loaded until the token refresh returns. If the refresh throws, the page
        // still loads, just without a token.
        lifecycleScope.launch {
            // Without a fresh token the page is loaded without any injection.
            val token: String? = try {
                hubApp.api.ensureFreshAccess()
            } catch (_: Exception) {
                null
            }

            val script = token?.let(::tokenScript)

            // Make sure localStorage is set BEFORE the page's scripts run, so the
            // route renders signed-in on the first paint. Document-start
            // injection is the reliable path; the reload in onPageFinished is
            // only a best-effort fallback for WebViews without
            // DOCUMENT_START_SCRIPT.
            val documentStart = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
            if (script != null && documentStart) {
                WebViewCompat.addDocumentStartJavaScript(webView, script, setOf(Uri.parse(pwaBase).run { "$scheme://$authority" }))
            }

            // The client is set before loadUrl so the first navigation already goes through these
            // callbacks.
            webView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val uri = request.url
                    // Only hosts are compared, not scheme or port. A URL with no host counts as
                    // own host only when pwaHost is also null.
                    return if (uri.host == pwaHost) {
                        false // stay in-app (own host)
                    } else {
                        // A link that no installed app can open is dropped.
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, uri))
                        } catch (_: ActivityNotFoundException) {
                        }
                        true // other host → external browser
                    }
                }

                // Fires as soon as the page STARTS loading (doesn't wait for it
                // to finish), so this page closes quickly on /welcome.
                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) = closeIfWelcome(url)

                // Catch client-side (SPA) navigations too.
                override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) = closeIfWelcome(url)

                override fun onPageFinished(view: WebView, url: String?) {
                    // This runs on the first finished load only. It writes the token, then reloads
                    // so the page's scripts can read it at startup.
                    if (script != null && !documentStart && !fallbackInjected) {
                        fallbackInjected = true
                        view.evaluateJavascript(script) { view.reload() }
                    }
                }
            }
            // The route is appended as-is, so it is expected to start with "/".
            webView.loadUrl("$pwaBase$route")
        }
    }

    // Close this routed page when the WebView lands on "/welcome".
    private fun closeIfWelcome(url: String?) {
        // A null URL or a URL with no path leaves the page open.
        val path = url?.let { Uri.parse(it) }?.path ?: return
        if (path == "/welcome") finish()
    }

    override fun onDestroy() {
        webView?.destroy()
        webView = null
        super.onDestroy()
    }

    companion object { const val EXTRA_ROUTE = "route" }
}
