/*
 * Tests the web shell: MainActivity's WebView loading the PWA with the session token, plus its
 * native tab bar and link handling. It also covers the HubNative token bridge, hand-off to native
 * screens, the account panel, and WebAppActivity for routed pages. The shadow WebView records
 * loads, the last evaluated script and its callback. The tests therefore call the WebViewClient
 * hooks by hand and assert on the script text. setUp points the API and the PWA at the stub and
 * signs in by phone code.
 */
package sh.doka.hub.droid

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.allViews
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWebView
import sh.doka.hub.stub.HubStub
import sh.doka.hub.stub.HubStub.Companion.IVAN_PHONE

/** Home shell (jobs 8, 9) through MainActivity and the routed page (job 14), against the stub hub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ShellTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = HubStub().start()
    private val app get() = RuntimeEnvironment.getApplication().hubApp
    private val base get() = stub.apiBase
    private lateinit var web: WebView
    /**
     * Valid only after launch or the routed-page test has assigned web.
     */
    private val page: ShadowWebView get() = shadowOf(web)

    @Before fun setUp() {
        apiBase = stub.apiBase; apkBase = stub.apkBase; stub.updateVersionCode = 1
        app.pwaBase = stub.apiBase
        runBlocking { app.api.requestCode(IVAN_PHONE); app.api.verifyCode(IVAN_PHONE, stub.codeFor(IVAN_PHONE)!!) }
    }
    @After fun tearDown() = stub.stop()

    /**
     * Waits until the WebView exists and has been asked to load a URL; the isInitialized check
     * keeps page from being read before web is set.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { s ->
        compose.waitUntil(10_000) {
            s.onActivity { a -> a.window.decorView.allViews.firstOrNull { it is WebView }?.let { web = it as WebView } }
            ::web.isInitialized && page.lastLoadedUrl != null
        }
    }

    /** For conditions outside Compose: the main looper runs between checks. */
    private fun until(c: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); c() }
    /**
     * Calls a no-argument bridge method by reflection on the JavaScript interface object.
     */
    private fun bridge(method: String) = page.getJavascriptInterface("HubNative").let { it.javaClass.getMethod(method).invoke(it) }
    /**
     * Only the last evaluated script is kept, so checks see the latest one, with none read as an
     * empty string.
     */
    private fun js() = page.lastEvaluatedJavascript.orEmpty()
    /**
     * Matches the exact localStorage write the shell evaluates; a null token is looked for as the
     * text null in quotes.
     */
    private fun injects(token: String?) = "localStorage.setItem('pg19.token', \"$token\")" in js()
    private fun staleAccess() = app.getSharedPreferences("session", 0).edit().putLong("accessAt", 0).commit()
    private fun current(fio: String) = compose.onNode(hasText(fio) and hasContentDescription("текущий аккаунт"))

    /**
     * Builds a main-frame GET request with a user gesture for the given URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Without DOCUMENT_START_SCRIPT (the shadow WebView): the token goes in once after the first load, then a reload. */
    private fun assertFallbackInjection() {
        page.webViewClient.onPageFinished(web, page.lastLoadedUrl)
        assertTrue(injects(app.session.accessToken))
        // Completing the script's callback lets the following onPageFinished reload, and the count
        // of 1 shows it reloads once instead of injecting again.
        page.lastEvaluatedJavascriptCallback.onReceiveValue(null)
        page.webViewClient.onPageFinished(web, page.lastLoadedUrl)
        assertEquals(1, page.reloadInvocations)
    }

    @Test fun shellLoadsHomeWithTokenMovesTabsAndHandsFreshTokens() {
        val s = launch()
        assertEquals("$base/home", page.lastLoadedUrl)
        assertFallbackInjection()

        compose.onNodeWithText("кошелёк").performClick()
        // The tab tap moves the page by a pushState script, not by a new load.
        assertTrue("pushState" in js() && "wallet" in js())
        compose.onNodeWithText("кошелёк").assertIsSelected()
        // The page reporting a chat URL selects the chat tab, so the bar follows the page's own
        // navigation.
        page.webViewClient.doUpdateVisitedHistory(web, "$base/chat/42", false)
        compose.onNodeWithText("чат").assertIsSelected()

        // Same-origin URLs stay in the WebView (false), while other URLs are overridden and handed
        // to an activity.
        assertFalse(page.webViewClient.shouldOverrideUrlLoading(web, request("$base/more")))
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(web, request("https://example.org/x")))
        s.onActivity { assertEquals("https://example.org/x", shadowOf(it).nextStartedActivity.dataString) }
        // With checkActivities on, startActivity fails for an unresolvable intent, so the mailto
        // override returning true shows the shell absorbs that failure.
        shadowOf(app).checkActivities(true) // no installed app opens the link: it is dropped
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(web, request("mailto:help@example.org")))
        shadowOf(app).checkActivities(false)

        // A stale access token is refreshed before it reaches the page.
        val old = app.session.accessToken
        staleAccess()
        bridge("requestToken")
        // until idles the main looper so the refresh and the delivery script can run.
        until { "__pg19TokenDelivered(" in js() }
        assertNotEquals(old, app.session.accessToken)
        assertTrue("__pg19TokenDelivered(\"${app.session.accessToken}\")" in js())

        // A refused refresh: the page gets null and the app returns to Splash.
        app.session.updateTokens("at-revoked", "rt-revoked")
        staleAccess()
        bridge("requestToken")
        compose.waitFor(stub.splashTitle)
        assertTrue(js().endsWith("(null)"))
        assertFalse(app.session.isLoggedIn)
    }

    @Test fun pageRoutesOpenNativeScreensAndWelcomeSignsOut() {
        val s = launch()
        compose.navigate(s, "/domofon")
        compose.waitFor("Домофон")
        // The WebView is hidden, not removed, while a native screen is on top; after back it is
        // visible again and not destroyed.
        assertEquals(View.INVISIBLE, web.visibility)
        s.back()
        until { web.visibility == View.VISIBLE }
        assertFalse(page.wasDestroyCalled())

        // Reaching /welcome in the page signs out, returns to splash and destroys the WebView.
        page.webViewClient.doUpdateVisitedHistory(web, "$base/welcome", false)
        compose.waitFor(stub.splashTitle)
        assertFalse(app.session.isLoggedIn)
        assertTrue(page.wasDestroyCalled())
    }

    @Test fun accountPanelSwitchesAccountsAndShowsSwitchErrors() {
        launch()
        compose.onNodeWithText("чат").performClick()
        compose.onNodeWithContentDescription("Аккаунты").performClick()
        compose.waitFor("Петрова О. Н.")
        compose.onNodeWithText("+7 999 000-33-44").assertExists()
        current("Петров И. С.").assertExists()
        // Two nodes carry the account-number description, one per listed account.
        assertEquals(2, compose.onAllNodesWithContentDescription("номер ПЖ19").fetchSemanticsNodes().size)

        val ivan = app.session.accessToken
        compose.onNodeWithText("Петрова О. Н.").performClick()
        // Switching swaps the token and injects the new one; completing the callback then lets the
        // shell reload the current tab's URL.
        until { app.session.accessToken != ivan && injects(app.session.accessToken) }
        page.lastEvaluatedJavascriptCallback.onReceiveValue(null)
        assertEquals("$base/chat", page.lastLoadedUrl)
        // A second GET /accounts shows the panel reloaded the list after the switch.
        until { stub.log.count { it == "GET /accounts" } == 2 }
        current("Петрова О. Н.").assertExists()

        val olga = app.session.accessToken
        // With this path failing, the switch errors out and the token must stay the one already
        // held.
        stub.failing += "/accounts/"
        compose.onNodeWithText("Петров И. С.").performClick()
        compose.waitFor("Не удалось переключить аккаунт")
        assertEquals(olga, app.session.accessToken)

        compose.onNodeWithText("Добавить аккаунт").performClick()
        compose.waitFor(stub.splashTitle)
    }

    @Test fun routedPageInjectsTokenWalksBackAndClosesOnWelcome() {
        val intent = Intent(app, WebAppActivity::class.java).putExtra(WebAppActivity.EXTRA_ROUTE, "/join")
        // Robolectric builds the activity directly, so its WebView is available right after setup.
        val a = Robolectric.buildActivity(WebAppActivity::class.java, intent).setup().get()
        web = a.window.decorView.allViews.first { it is WebView } as WebView
        assertEquals("$base/join", page.lastLoadedUrl)
        assertFallbackInjection()

        // With history available, back steps back in the page instead of finishing the activity.
        page.setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(web, request("https://example.org/x")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
        shadowOf(app).checkActivities(true)
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(web, request("mailto:help@example.org")))
        // The routed page stays open after a link nothing could open.
        assertFalse(a.isFinishing)

        page.webViewClient.doUpdateVisitedHistory(web, "$base/welcome", false)
        // Reaching /welcome finishes the routed page's activity.
        assertTrue(a.isFinishing)
    }
}
