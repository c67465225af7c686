/*
 * Gathers the state and services an account switch needs into one object, exposed as a String
 * callback taking an account id.
 */
package sh.doka.hub.droid.ui

import android.webkit.WebView

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope

import sh.doka.hub.droid.HubApp
import sh.doka.hub.droid.LinkedAccount

/**
 * Переключение на связанный аккаунт по его id через [switchTo].
 */
internal class ShellSwitchHandler(
    private val scope: CoroutineScope,
    private val switching: MutableState<Boolean>,
    private val accounts: MutableState<List<LinkedAccount>>,
    private val switchError: MutableState<Boolean>,
    private val app: HubApp,
    private val webView: WebView,
    private val pwaBase: String,
    private val routeState: MutableState<String>,
    private val accountsReload: MutableIntState,
    private val currentOnLoggedOut: State<() -> Unit>,
) : (String) -> Unit {
    /**
     * The arguments pass by position in switchTo's order. switching and switchError are both
     * MutableState<Boolean>, so swapping them would still compile.
     */
    override fun invoke(accountId: String) =
        switchTo(
            scope, switching, accounts, switchError, app, webView, pwaBase,
            routeState, accountsReload, currentOnLoggedOut, accountId,
        )
}
