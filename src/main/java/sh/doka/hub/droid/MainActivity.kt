/*
 * Starts the app and hosts its Compose UI. In debug builds it may override the web app base, then
 * asks for the notification grant on Android 13+, registers the install for push when logged in
 * and starts an update check. Navigation is a state list of Screen values used as a back stack:
 * push adds a screen, pop removes the top but never the last entry, and reset replaces the whole
 * stack. Root keeps the web shell composed while Home is anywhere in the stack and draws the top
 * entry over it through ScreenContent. Web pages and video playback run in separate activities
 * started by intent, so they leave the stack untouched.
 */
package sh.doka.hub.droid

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import sh.doka.hub.droid.ui.CctvScreen
import sh.doka.hub.droid.ui.CodeScreen
import sh.doka.hub.droid.ui.DomofonScreen
import sh.doka.hub.droid.ui.HubTheme
import sh.doka.hub.droid.ui.LoginWelcomeScreen
import sh.doka.hub.droid.ui.PasswordLoginScreen
import sh.doka.hub.droid.ui.PhoneLoginScreen
import sh.doka.hub.droid.ui.SavedLoginsScreen
import sh.doka.hub.droid.ui.ShellScreen
import sh.doka.hub.droid.ui.SplashScreen

class MainActivity : ComponentActivity() {
    /**
     * Created as a field so the launcher is registered before the activity starts. The empty
     * result callback means a refusal changes nothing.
     */
    private val notificationsPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Debug builds only: a non-blank `pwa` intent extra overrides the web app base URL.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            intent.getStringExtra("pwa")?.takeIf { it.isNotBlank() }?.let {
                hubApp.pwaBase = it.trimEnd('/')
            }
        }
        // Android 13+ needs the runtime grant to show notifications.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationsPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Register this install for push when logged in; failures are ignored.
        lifecycleScope.launch {
            // Login state is read when the coroutine runs, not when it is launched.
            if (!hubApp.session.isLoggedIn) return@launch
            // A null token skips registration, and runCatching swallows exceptions from both the
            // token lookup and the request.
            runCatching { fcmToken()?.let { hubApp.api.registerPush(it) } }
        }
        // Background check for a newer release.
        UpdateManager.checkAsync(this)
        setContent { HubTheme { Root() } }
    }

    @Composable
    private fun Root() {
        // The starting screen is chosen once, at first composition. Plain remember survives
        // recomposition but not recreation of the activity, so a recreated activity builds a fresh
        // stack.
        val stack = remember {
            mutableStateListOf<Screen>(
                if (hubApp.session.isLoggedIn) Screen.Home else Screen.Splash,
            )
        }

        fun push(screen: Screen) = stack.add(screen)

        fun pop() {
            // The guard keeps the stack non-empty, so stack.last() below cannot throw.
            if (stack.size > 1) stack.removeAt(stack.lastIndex)
        }

        // Used after login and when auth expires, so back cannot return to the login steps or the
        // screens before them.
        fun reset(screen: Screen) {
            stack.clear()
            stack.add(screen)
        }

        // Devices with saved logins get the account chooser, others the phone form.
        fun pushLoginEntry() {
            push(if (hubApp.session.listSavedLogins().isNotEmpty()) {
                Screen.SavedLogins
            } else {
                Screen.PhoneLogin
            })
        }

        // System back steps back through the stack and never removes the last screen.
        BackHandler(enabled = stack.size > 1) { pop() }
        // Only the top entry is drawn by ScreenContent. Entries below it keep their place but are
        // not composed, except Home through the shell.
        val current = stack.last()
        // Once Home is in the stack the web shell stays mounted; only its visibility
        // toggles. Other screens are drawn on top of it.
        Box {
            if (stack.any { it is Screen.Home }) {
                // With visible false the shell stays composed but hidden, so its state survives
                // while Domofon or Cctv is on top.
                ShellScreen(
                    visible = current is Screen.Home,
                    onNavigate = { path ->
                        when {
                            // A path such as "/cctv/123" still matches Cctv by prefix. Paths
                            // matching neither prefix are ignored.
                            path.startsWith("/domofon") -> push(Screen.Domofon)
                            path.startsWith("/cctv") -> push(Screen.Cctv)
                        }
                    },
                    onOpenGuestAuth = { reset(Screen.Splash) },
                )
            }
            // Drawn after the shell inside the Box, so it sits on top of it.
            ScreenContent(current,
                onStep = ::push,
                onBack = ::pop,
                onNavigate = ::reset,
                onLoginEntry = ::pushLoginEntry,
            )
        }
    }

    @Composable
    private fun ScreenContent(
        screen: Screen,
        onStep: (Screen) -> Unit,
        onBack: () -> Unit,
        onNavigate: (Screen) -> Unit,
        onLoginEntry: () -> Unit,
    ) {
        // Every Screen case is handled here, so adding a new Screen means adding a branch.
        when (screen) {
            is Screen.Splash -> SplashScreen(
                onJoin = { openWeb("/join") },
                onLogin = onLoginEntry,
                onMission = { openWeb("/mission") },
                onHelp = { openWeb("/login/help") },
            )
            is Screen.SavedLogins -> SavedLoginsScreen(
                onBack = onBack,
                onWhyCode = { openWeb("/login/help") },
                onAddAccount = { onStep(Screen.PhoneLogin) },
                onCodeSent = { phone, retry, channel -> onStep(Screen.Code(phone, retry, channel)) },
            )
            is Screen.PhoneLogin -> PhoneLoginScreen(
                onBack = onBack,
                onWhyCode = { openWeb("/login/help") },
                onPasswordLogin = { onStep(Screen.PasswordLogin) },
                onCodeSent = { phone, retry, channel ->
                    onStep(Screen.Code(phone, retry, channel))
                },
            )
            is Screen.PasswordLogin -> PasswordLoginScreen(
                onBack = onBack,
                onWhyCode = { openWeb("/login/help") },
                onSwitchToPhone = onBack,
                onLoggedIn = { firstName -> onNavigate(Screen.LoginWelcome(firstName)) },
            )
            is Screen.Code -> CodeScreen(
                phone = screen.phone,
                retryAfter = screen.retryAfterSeconds,
                channel = screen.channel,
                onBack = onBack,
                onLoggedIn = { firstName -> onNavigate(Screen.LoginWelcome(firstName)) },
            )
            is Screen.LoginWelcome -> LoginWelcomeScreen(
                firstName = screen.firstName,
                onContinue = { onNavigate(Screen.Home) },
            )
            Screen.Home -> Unit // the shell renders Home
            // An expired session resets the stack to Splash, which drops Home and unmounts the
            // shell. System back instead pops to whatever is below, normally Home.
            Screen.Domofon -> DomofonScreen(
                onAuthExpired = { onNavigate(Screen.Splash) },
                onPlay = { url, title -> openPlayer(url, title) },
            )
            // Handled the same way as Domofon: expired auth resets to Splash, and playback opens
            // the player activity.
            Screen.Cctv -> CctvScreen(
                onAuthExpired = { onNavigate(Screen.Splash) },
                onPlay = { url, title -> openPlayer(url, title) },
            )
        }
    }

    private fun openWeb(route: String) {
        // Passes the route under the "route" extra. The back stack stays as it is.
        startActivity(Intent(this, WebAppActivity::class.java).putExtra("route", route))
    }

    /**
     * Stream URL and title travel as extras. Closing the player returns to whatever screen is on
     * top of the stack.
     */
    private fun openPlayer(url: String, title: String) {
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra("url", url)
                .putExtra("title", title),
        )
    }
}
