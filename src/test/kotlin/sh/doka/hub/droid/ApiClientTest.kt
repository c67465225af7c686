/*
 * Checks how the app's API client keeps a session alive against a local HubStub. Each test first
 * signs in through the stub's phone-code flow. It then counts POST /auth/refresh entries in the
 * stub's request log to see when a refresh happens. Tokens are aged by zeroing the stored accessAt
 * time, or by shortening the stub's access lifetime, so the refresh paths run without waiting. A
 * failed refresh must surface as AuthExpiredException and leave the session signed out.
 */
package sh.doka.hub.droid

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sh.doka.hub.stub.HubStub
import sh.doka.hub.stub.HubStub.Companion.IVAN_PHONE

/** Session upkeep (job 10): token refresh rules of ApiClient against the stub hub. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val stub = HubStub().start()
    private val app get() = RuntimeEnvironment.getApplication().hubApp
    /**
     * The log spans the whole test, so this count is cumulative: the second test expects 2 after
     * two separate refreshes.
     */
    private fun refreshes() = stub.log.count { it == "POST /auth/refresh" }
    /** Makes the stored access token older than the app's 25 minutes. */
    private fun ageAccess() = app.getSharedPreferences("session", 0).edit().putLong("accessAt", 0).commit()
    /**
     * Runs a suspend call blocking and requires it to throw AuthExpiredException; any other
     * outcome fails the test.
     */
    private fun expired(block: suspend () -> Unit) =
        assertThrows(AuthExpiredException::class.java) { runBlocking { block() } }

    @Before fun signIn() = runBlocking {
        // Points the client at this test's stub before the first request is made.
        apiBase = stub.apiBase
        app.api.requestCode(IVAN_PHONE)
        app.api.verifyCode(IVAN_PHONE, stub.codeFor(IVAN_PHONE)!!)
        Unit
    }

    @After fun tearDown() = stub.stop()

    @Test fun freshTokenIsReusedAndAStaleOneRefreshedOnceForConcurrentCallers() = runBlocking {
        val first = app.api.ensureFreshAccess()
        assertEquals(app.session.accessToken, first)
        assertEquals(0, refreshes())
        ageAccess()
        // Three callers race on the stale token on the IO pool. The asserts below require that
        // exactly one refresh is sent and that all three get the same new token.
        val tokens = List(3) { async(Dispatchers.IO) { app.api.ensureFreshAccess() } }.awaitAll()
        assertEquals(1, refreshes())
        assertEquals(setOf(app.session.accessToken), tokens.toSet())
        assertNotEquals(first, tokens[0])
    }

    @Test fun unauthorizedCallIsRetriedOnceAfterARefresh() = runBlocking {
        // With a one-second lifetime and a 1.1 s sleep, the stub already refuses the token the app
        // still treats as fresh, so the first GET gets a 401.
        stub.accessTtlMs = 1000
        Thread.sleep(1100)
        app.api.dashboard()
        assertEquals(listOf("GET /dashboard", "POST /auth/refresh", "GET /dashboard"), stub.log.takeLast(3))
        // A second 401 after the refresh ends the session instead of refreshing again.
        stub.accessTtlMs = 0
        expired { app.api.dashboard() }
        assertEquals(2, refreshes())
        assertFalse(app.session.isLoggedIn)
    }

    @Test fun refusedRefreshClearsTheSession() {
        // Only the refresh token is replaced with one the stub refuses, so the forced refresh
        // fails while the access token stays as issued.
        app.session.updateTokens(app.session.accessToken!!, "rt-revoked")
        ageAccess()
        expired { app.api.ensureFreshAccess() }
        assertFalse(app.session.isLoggedIn)
    }
}
