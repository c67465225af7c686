/*
 * Provides shared Compose-test helpers plus tests of the door-phone screen. The helpers count
 * nodes by exact text and wait up to 10 s for a given count. They open native screens the way the
 * shell's page does: find the WebView in MainActivity, take its HubNative interface from the
 * shadow, and call navigate by reflection. The tests sign in with the stub's password user. They
 * then check doors, events, the player hand-off, opening a door, retry after a failed load, and
 * the return to splash when tokens are refused.
 */
package sh.doka.hub.droid

import android.webkit.WebView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.allViews
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sh.doka.hub.stub.HubStub
import sh.doka.hub.stub.HubStub.Companion.ANNA_LOGIN
import sh.doka.hub.stub.HubStub.Companion.ANNA_PASSWORD

/**
 * Counts without asserting, so zero is a valid result, and waitFor with n = 0 waits for text to
 * disappear.
 */
internal fun ComposeTestRule.count(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().size
internal fun ComposeTestRule.waitFor(text: String, n: Int = 1) = waitUntil(10_000) { count(text) == n }

/** The shell's web page asks for [path] through its HubNative bridge, as the PWA does. */
internal fun ComposeTestRule.navigate(scenario: ActivityScenario<MainActivity>, path: String) {
    var web: WebView? = null
    // The WebView may not exist right after launch, so the lookup repeats inside the wait until
    // one is found.
    waitUntil(10_000) { scenario.onActivity { a -> web = a.window.decorView.allViews.firstOrNull { it is WebView } as WebView? }; web != null }
    val bridge = shadowOf(web).getJavascriptInterface("HubNative")
    // The bridge comes back as a plain Object, so navigate(String) is looked up and invoked by
    // reflection.
    bridge.javaClass.getMethod("navigate", String::class.java).invoke(bridge, path)
}

internal fun ComposeTestRule.openNative(path: String) =
    ActivityScenario.launch(MainActivity::class.java).also { navigate(it, path) }

/**
 * Presses back through the dispatcher, which runs the callbacks the activity registered.
 */
internal fun ActivityScenario<MainActivity>.back() = onActivity { it.onBackPressedDispatcher.onBackPressed() }

/** Domofon (job 11) through MainActivity against the stub hub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class DomofonTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = HubStub().start()
    private val app get() = RuntimeEnvironment.getApplication().hubApp

    @Before fun setUp() {
        apiBase = stub.apiBase; apkBase = stub.apkBase; stub.updateVersionCode = 1
        runBlocking { app.api.loginWithPassword(ANNA_LOGIN, ANNA_PASSWORD) }
    }
    @After fun tearDown() = stub.stop()

    @Test fun listsDoorsAndEventsPlaysAndOpensADoor() {
        val scenario = compose.openNative("/domofon")
        compose.waitFor("Шлагбаум")
        assertEquals(2, compose.count("Вызов в домофон"))
        assertEquals(1, compose.count("Подъезд 1 · из приложения"))
        // Шлагбаум can't be opened: only the other two doors have the button.
        assertEquals(2, compose.count("Открыть"))

        // Tapping a door's picture, found by its content description, starts PlayerActivity with
        // that door's live stream URL and name.
        compose.onNodeWithContentDescription("Подъезд 1").performClick()
        scenario.onActivity {
            val started = shadowOf(it).nextStartedActivity
            assertEquals(PlayerActivity::class.java.name, started.component?.className)
            assertEquals("${stub.apiBase}/media/d1/live.mp4", started.getStringExtra("url"))
            assertEquals("Подъезд 1", started.getStringExtra("title"))
        }

        // Index 1 is the second open button, which the log check ties to door d2.
        compose.onAllNodesWithText("Открыть")[1].performClick()
        compose.waitFor("Открыто ✓")
        assertTrue("POST /domofon/objects/d2/open" in stub.log)
        // The confirmation is temporary: the wait needs it gone and both open buttons back.
        compose.waitUntil(10_000) { compose.count("Открыто ✓") == 0 && compose.count("Открыть") == 2 }

        scenario.back()
        // Waiting for a door name to disappear confirms the native screen closed before the page
        // navigates again.
        compose.waitFor("Калитка", 0)
        compose.navigate(scenario, "/domofon")
        // After reopening, the event list includes the door opened above, marked as opened from
        // the app.
        compose.waitFor("Калитка · из приложения")
    }

    @Test fun failedLoadRetriesAndExpiredSessionReturnsToSplash() {
        stub.failing += "/domofon/objects"
        val scenario = compose.openNative("/domofon")
        compose.waitFor("Сервер временно недоступен")
        // clear drops every failing path, so the retry loads normally.
        stub.failing.clear()
        compose.onNodeWithText("Повторить").performClick()
        compose.waitFor("Калитка")

        scenario.back()
        compose.waitFor("Калитка", 0)
        // Tokens the stub refuses make the next load fail auth, which must sign out and return to
        // splash.
        app.session.updateTokens("at-revoked", "rt-revoked")
        compose.navigate(scenario, "/domofon")
        compose.waitFor(stub.splashTitle)
        assertFalse(app.session.isLoggedIn)
    }
}
