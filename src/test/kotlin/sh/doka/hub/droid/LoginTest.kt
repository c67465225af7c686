/*
 * Walks the sign-in screens of MainActivity against the stub: splash links, the phone form, the
 * code screen with resend, password login and saved logins. The screens are driven through Compose
 * semantics, with taps by visible text and typing into input nodes picked by index. The stub
 * supplies the codes it issued and logs every request. Each test either reaches the greeting or
 * checks an error text that comes from the server's reply.
 */
package sh.doka.hub.droid

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sh.doka.hub.stub.HubStub
import sh.doka.hub.stub.HubStub.Companion.ANNA_LOGIN
import sh.doka.hub.stub.HubStub.Companion.ANNA_PASSWORD
import sh.doka.hub.stub.HubStub.Companion.ANNA_PHONE
import sh.doka.hub.stub.HubStub.Companion.IVAN_PHONE
import sh.doka.hub.stub.HubStub.Companion.OLGA_PHONE

/** Sign-in jobs 2–7 through MainActivity against the stub hub. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = HubStub().start()
    private val app get() = RuntimeEnvironment.getApplication().hubApp

    @Before fun setUp() { apiBase = stub.apiBase; apkBase = stub.apkBase; stub.updateVersionCode = 1 }
    @After fun tearDown() = stub.stop()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(10_000) { shown(text) }
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Picks editable fields by their order on screen; index 0 is the first input.
     */
    private fun field(i: Int = 0) = compose.onAllNodes(hasSetTextAction())[i]

    @Test fun splashShowsServerCopyAndOpensItsRoutes() {
        val scenario = launch()
        waitFor(stub.splashTitle)
        // Each pair is a link's text and the route that the started activity must carry in its
        // route extra.
        listOf("присоединиться" to "/join", "мы — цифровое сообщество района" to "/mission", "помощь" to "/login/help")
            .forEach { (text, route) ->
                tap(text)
                scenario.onActivity { assertEquals(route, shadowOf(it).nextStartedActivity.getStringExtra("route")) }
            }
        tap("войти")
        waitFor("вход по номеру")
    }

    @Test fun phoneFormWaitsForTheFullNumberAndShowsServerErrors() {
        launch()
        tap("войти")
        // Eight digits leave the button disabled; the next two complete the number, which the stub
        // does not know, so the server error shows.
        field().performTextInput("999 000 11")
        compose.onNodeWithText("получить код").assertIsNotEnabled()
        field().performTextInput("99")
        tap("получить код")
        waitFor("Участник с таким номером не найден")
        // A leading 8 with spaces and dashes is accepted, and the confirmation shows the number in
        // +7 form.
        field().performTextReplacement("8 999 000-11-22")
        tap("получить код")
        waitFor("отправили на +7 999 000-11-22")
        assertNotNull(stub.codeFor(IVAN_PHONE))
    }

    @Test fun wrongCodeShowsTheErrorThenAResentOneWelcomesByName() {
        // A zero retry delay lets the resend link work immediately.
        stub.retryAfterSeconds = 0
        launch()
        tap("войти")
        field().performTextInput(IVAN_PHONE)
        tap("получить код")
        waitFor("отправили на +7 999 000-11-22")
        // Picks a code that surely differs from the issued one: if the stub issued 0000, it types
        // 1111.
        field().performTextInput(if (stub.codeFor(IVAN_PHONE) == "0000") "1111" else "0000")
        waitFor("Неверный код")
        stub.failing += "/auth/code/request"
        // The first resend hits a failing endpoint and shows an error; the second goes through.
        tap("отправить ещё раз")
        waitFor("Сервер временно недоступен")
        stub.failing.clear()
        tap("отправить ещё раз")
        // Three code requests in all (first, failed resend, successful resend), so failed requests
        // are logged too.
        compose.waitUntil(10_000) { stub.log.count { it == "POST /auth/code/request" } == 3 }
        // The field was cleared: otherwise the right code would not fit in after the wrong one.
        field().performTextInput(stub.codeFor(IVAN_PHONE)!!)
        waitFor("привет, Иван!")
        assertTrue(app.session.isLoggedIn)
        // The sign-in is saved with the name the server returned.
        assertEquals("Иван Петров", app.session.listSavedLogins().single().name)
        tap("продолжить")
        compose.waitUntil(10_000) { !shown("привет, Иван!") }
    }

    @Test fun passwordLoginShowsTheErrorThenSignsIn() {
        launch()
        tap("войти")
        // Toggles to password, back to phone and to password again, checking both switches before
        // typing.
        tap("войти по паролю")
        tap("войти по номеру")
        waitFor("вход по номеру")
        tap("войти по паролю")
        field(0).performTextInput(ANNA_LOGIN)
        field(1).performTextInput("wrong")
        tap("войти")
        waitFor("Неверный логин или пароль")
        field(1).performTextReplacement(ANNA_PASSWORD)
        tap("войти")
        waitFor("привет, Анна!")
        // Password login saves the account's phone with the login.
        assertEquals(ANNA_PHONE, app.session.listSavedLogins().single().phone)
    }

    @Test fun savedLoginRequestsACodeThatAPushFillsIn() {
        // Two saved logins, one without a name; that one is listed by its formatted phone.
        app.session.rememberLogin(OLGA_PHONE, null)
        app.session.rememberLogin(IVAN_PHONE, "Иван Петров")
        launch()
        tap("войти")
        waitFor("+7 999 000-33-44")
        tap("Иван Петров")
        waitFor("отправили на +7 999 000-11-22")
        // Emits the code as a login-code push would; the code screen collects this flow and
        // verifies it without any typing.
        PushEvents.loginCode.tryEmit(stub.codeFor(IVAN_PHONE)!!)
        waitFor("привет, Иван!")
    }
}
