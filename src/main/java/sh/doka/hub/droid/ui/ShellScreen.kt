/*
 * Hosts the signed-in part of the app: a web app in one long-lived WebView, a native tab bar
 * moving between its routes, and a slide-in panel for switching linked accounts. The access token
 * reaches the page's localStorage through a document-start script or a one-off script given to the
 * web client, and after a switch through switchTo before a reload. Shared states connect the
 * pieces. routeState is read by the tab bar and every reload, accountsReload restarts the account
 * fetch, and switching and switchError gate and report switches. Page calls arrive through the
 * HubNative bridge and move onto the composition scope.
 */
package sh.doka.hub.droid.ui

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.isInvisible
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

import sh.doka.hub.droid.AuthExpiredException
import sh.doka.hub.droid.HubApp
import sh.doka.hub.droid.LinkedAccount
import sh.doka.hub.droid.followSystemDarkTheme
import sh.doka.hub.droid.hubApp

/** Нативные вкладки shell-а: маршрут PWA, подпись, иконка. */
private val shellTabs = listOf(
    ShellTab("/home", "главная", ShellIcons.home),
    ShellTab("/wallet", "кошелёк", ShellIcons.wallet),
    ShellTab("/chat", "чат", ShellIcons.chat),
    ShellTab("/services", "сервисы", ShellIcons.grid),
    ShellTab("/more", "ещё", ShellIcons.more),
)

/** Скрипт, кладущий access-токен в localStorage страницы. */
internal fun tokenScript(token: String) =
    "try { localStorage.setItem('pg19.token', ${JSONObject.quote(token)}); } catch (e) {}"

/**
 * Home: PWA в одном WebView с нативными вкладками и панелью связанных аккаунтов.
 * Пока поверх открыт другой экран ([visible] = false), WebView остаётся, но скрыт.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun ShellScreen(visible: Boolean, onNavigate: (String) -> Unit, onOpenGuestAuth: () -> Unit) {
    val context = LocalContext.current
    val app = context.hubApp
    val pwaBase = app.pwaBase
    val scope = rememberCoroutineScope()
    // WebView и его клиенты живут дольше одной рекомпозиции, поэтому читают колбэки через State.
    val currentOnLoggedOut = rememberUpdatedState(onOpenGuestAuth)
    val currentOnNavigate = rememberUpdatedState(onNavigate)
    // Starts at /home, the route of the first load. navigateWeb updates it, the tab bar and every
    // reload read it, and the web client also receives it.
    val routeState = remember { mutableStateOf("/home") }
    val accounts = remember { mutableStateOf<List<LinkedAccount>>(emptyList()) }
    // A counter used only as an effect key: switchTo increments it, and the account-list effect
    // below runs again.
    val accountsReload = remember { mutableIntStateOf(0) }
    val switching = remember { mutableStateOf(false) }
    val switchError = remember { mutableStateOf(false) }
    // Holds the handle of the document-start script so the panel can remove it before a switch. It
    // stays null when the feature is unsupported or no token was available.
    val startScript = remember { mutableStateOf<ScriptHandler?>(null) }
    // Created once and kept across recompositions, so the page and its history survive tab changes
    // and hiding. JavaScript and DOM storage are enabled because the token is handed over through
    // localStorage, and the bridge is exposed under the name HubNative.
    val webView = remember {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.followSystemDarkTheme(context)
            webChromeClient = ShellConsoleClient()
            addJavascriptInterface(ShellBridge(scope, app, this, currentOnLoggedOut, currentOnNavigate), "HubNative")
        }
    }
    DisposableEffect(webView) { WebViewDisposer(webView) }

    // Страница грузится, когда известен свежий токен; без него — без подстановки.
    LaunchedEffect(webView) {
        // An expired session sends the user out without loading the page at all; any other failure
        // only drops the token, and the page then loads without it.
        val token = try {
            app.api.ensureFreshAccess()
        } catch (_: AuthExpiredException) {
            currentOnLoggedOut.value()
            return@LaunchedEffect
        } catch (_: Exception) {
            null
        }
        val script = token?.let(::tokenScript).orEmpty()
        // Как в WebAppActivity: document-start-скрипт, иначе разовая подстановка с перезагрузкой.
        val documentStart = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        // The script is limited to the origin built from the scheme and authority of pwaBase, so
        // pages from other origins in this WebView do not get the token.
        if (token != null && documentStart) {
            startScript.value = WebViewCompat.addDocumentStartJavaScript(
                webView, script, setOf(Uri.parse(pwaBase).run { "$scheme://$authority" }),
            )
        }
        webView.webViewClient = ShellWebViewClient(
            Uri.parse(pwaBase).host.orEmpty(), context, app, routeState, currentOnLoggedOut,
            // Без токена подставлять нечего: разовая подстановка считается уже сделанной.
            documentStart, Ref.BooleanRef().apply { element = token == null }, script,
        )
        webView.loadUrl(pwaBase + routeState.value)
    }

    // Список связанных аккаунтов; перечитывается после переключения.
    LaunchedEffect(accountsReload.intValue) {
        try {
            accounts.value = app.api.linkedAccounts().items
        } catch (_: AuthExpiredException) {
            currentOnLoggedOut.value()
        } catch (_: Exception) {
            // список остаётся прежним
        }
    }

    // Both handlers are rebuilt only if the WebView instance changes. They are given the state
    // holders themselves rather than current values.
    val onTab = remember(webView) { ShellNavigateHandler(webView, routeState) }
    val switchHandler = remember(webView) {
        ShellSwitchHandler(
            scope, switching, accounts, switchError, app, webView, pwaBase,
            routeState, accountsReload, currentOnLoggedOut,
        )
    }
    val panelWidth = 300.dp
    // The panel rests fully off-screen at -panelPx and fully open at 0; at a density of 3, the
    // 300dp width is 900px, so it starts at -900.
    val panelPx = with(LocalDensity.current) { panelWidth.toPx() }
    val offsetX = remember { Animatable(-panelPx) }
    fun showPanel(open: Boolean) {
        scope.launch { offsetX.animateTo(if (open) 0f else -panelPx) }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            // Hiding only toggles visibility, so the WebView stays attached and keeps its loaded
            // page while another screen is on top.
            AndroidView({ webView }, Modifier.weight(1f).fillMaxWidth()) { it.isInvisible = !visible }
            if (visible) ShellTabBar(routeState.value, onTab, onUser = { showPanel(true) })
        }
        if (!visible) return@Box
        // Затемнение под открытой панелью; тап закрывает её.
        if (offsetX.value > -panelPx) {
            // Shown whenever the panel is even partly on screen, including during a drag or an
            // animation; a tap animates the panel closed.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f)).clickable { showPanel(false) })
        }
        // The offset is given as a lambda, so animation frames move the panel during placement
        // without recomposing its contents. A drag moves it by each delta, clamped to the range
        // -panelPx to 0. On release it opens if more than half is showing: with panelPx at 900,
        // stopping at -400 opens it and stopping at -500 closes it.
        Column(
            Modifier
                .fillMaxHeight()
                .width(panelWidth)
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .background(ds.surface)
                .pointerInput(Unit) {
                    // Панель идёт за пальцем и доезжает до ближайшего края.
                    detectHorizontalDragGestures(onDragEnd = { showPanel(offsetX.value > -panelPx / 2) }) { _, dx ->
                        scope.launch { snapOffset(offsetX, (offsetX.value + dx).coerceIn(-panelPx, 0f)) }
                    }
                }
                .systemBarsPadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("Аккаунты", style = onestLine(20.sp), fontWeight = FontWeight.ExtraBold, color = ds.text)
            for (account in accounts.value) {
                // The current account's row, and every row while a switch runs, cannot be tapped.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .clickable(enabled = !account.self && !switching.value) {
                            // Стартовый скрипт держит прежний токен и после перезагрузки затёр бы новый.
                            startScript.value?.remove()
                            // Clearing the handle stops a later switch from removing the same
                            // script again. From then on, the new token reaches the page only
                            // through switchTo's own localStorage write.
                            startScript.value = null
                            switchHandler(account.userId)
                        }
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(account.fio, style = onestLine(15.sp), fontWeight = FontWeight.Bold, color = ds.text)
                        Text(formatRuPhone(account.phone), style = onestLine(13.sp), color = ds.textMuted)
                    }
                    if (account.pg19Number) Icon(ShellIcons.sim, "номер ПЖ19", tint = PgOrange)
                    if (account.self) Icon(ShellIcons.check, "текущий аккаунт", tint = PgPink)
                }
            }
            // Set by switchTo when a switch fails, and cleared when the next switch starts.
            if (switchError.value) {
                Text("Не удалось переключить аккаунт", style = onestLine(13.sp), color = PgRed)
            }
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).clickable(onClick = onOpenGuestAuth).padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(ShellIcons.plus, null, tint = ds.text)
                Text("Добавить аккаунт", style = onestLine(15.sp), fontWeight = FontWeight.Bold, color = ds.text)
            }
        }
    }
}

/** Нижняя панель: вкладки PWA (текущий маршрут выделен) и кнопка аккаунтов. */
@Composable
private fun ShellTabBar(route: String, onTab: (String) -> Unit, onUser: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(ds.surface).padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A tab is selected on an exact match or a nested route: /wallet/history selects /wallet,
        // while /walletx selects nothing because the prefix check needs the slash.
        for (tab in shellTabs) {
            // Вложенные маршруты (/wallet/history) тоже выделяют свою вкладку.
            val selected = route == tab.path || route.startsWith(tab.path + "/")
            val tint = if (selected) PgPink else ds.textSubtle
            Column(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(14.dp))
                    .selectable(selected) { onTab(tab.path) }
                    .padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(tab.icon, null, tint = tint)
                Text(tab.label, style = onestLine(11.sp), fontWeight = FontWeight.SemiBold, color = tint)
            }
        }
        // Opens the accounts panel; it sits after the tabs and takes no share of their equal
        // weights.
        Box(
            Modifier.size(40.dp).clip(CircleShape).background(ds.surface2).clickable(onClick = onUser),
            contentAlignment = Alignment.Center,
        ) {
            Icon(ShellIcons.user, "Аккаунты", tint = ds.text)
        }
    }
}

/**
 * Мост `window.HubNative`: веб просит токен и передаёт нативные маршруты.
 * WebView вызывает методы из своего фонового потока, поэтому работа уходит в [scope].
 */
internal class ShellBridge(
    private val scope: CoroutineScope,
    private val app: HubApp,
    private val webView: WebView,
    private val currentOnLoggedOut: State<() -> Unit>,
    private val currentOnNavigate: State<(String) -> Unit>,
) {
    @JavascriptInterface
    fun requestToken() {
        // The request runs in a coroutine on the composition scope; its outcome is left to
        // requestToken, which also receives the logged-out callback.
        scope.launch { requestToken(app, webView, currentOnLoggedOut) }
    }

    @JavascriptInterface
    fun navigate(path: String) {
        // The callback is read from the State when the coroutine runs, so the newest onNavigate is
        // used, and the path is passed on unchanged.
        scope.launch { currentOnNavigate.value(path) }
    }
}

/**
 * Клиентский переход SPA на [route] (pushState + popstate) без перезагрузки страницы;
 * маршрут сразу выделяет свою вкладку.
 */
internal fun navigateWeb(webView: WebView, routeState: MutableState<String>, route: String) {
    // The route is stored before the script runs, so the tab highlight changes at once.
    // JSONObject.quote turns the route into an escaped JavaScript string literal. popstate is
    // dispatched by hand because pushState does not fire it, which lets the page's router react.
    routeState.value = route
    webView.evaluateJavascript(
        "history.pushState(null, '', ${JSONObject.quote(route)}); dispatchEvent(new PopStateEvent('popstate'))",
        null,
    )
}

/**
 * Переключение на аккаунт [accountId]: ApiClient сохраняет его токены, новый access
 * кладётся в localStorage, страница перезагружается на текущем маршруте, список перечитывается.
 */
internal fun switchTo(
    scope: CoroutineScope,
    switching: MutableState<Boolean>,
    accounts: MutableState<List<LinkedAccount>>,
    switchError: MutableState<Boolean>,
    app: HubApp,
    webView: WebView,
    pwaBase: String,
    routeState: MutableState<String>,
    accountsReload: MutableIntState,
    currentOnLoggedOut: State<() -> Unit>,
    accountId: String,
) {
    // Both flags are set before the coroutine starts, so the rows are disabled and the old error
    // is hidden as soon as the tap is handled.
    switching.value = true
    switchError.value = false
    scope.launch {
        try {
            val session = app.api.switchAccount(accountId)
            // Галочка переезжает сразу, не дожидаясь нового списка.
            accounts.value = accounts.value.map { it.copy(self = it.userId == accountId) }
            // The reload starts from the evaluation callback, so it happens only after the script
            // writing the new token has run.
            webView.evaluateJavascript(tokenScript(session.accessToken)) {
                webView.loadUrl(pwaBase + routeState.value)
            }
            // Fetches the list from the server again, through the account-list effect, to replace
            // the locally moved checkmark.
            accountsReload.intValue++
        } catch (_: AuthExpiredException) {
            currentOnLoggedOut.value()
        } catch (_: Exception) {
            switchError.value = true
        } finally {
            // Runs after success and after both failure branches, so the rows become tappable
            // again.
            switching.value = false
        }
    }
}
