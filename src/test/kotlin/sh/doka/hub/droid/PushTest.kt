/*
 * Feeds PushService the two inputs FCM delivers, a new token and a login_code data message, and
 * checks their effect. Token upload is asynchronous, so the test polls the stub for up to 10 s.
 * Teardown resets the loginCode replay cache because PushEvents is a single object and would
 * otherwise carry a code into later tests.
 */
package sh.doka.hub.droid

import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sh.doka.hub.stub.HubStub
import sh.doka.hub.stub.HubStub.Companion.ANNA_LOGIN
import sh.doka.hub.stub.HubStub.Companion.ANNA_PASSWORD

/** Push token and login codes (job 19) through PushService, as FCM delivers them. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val stub = HubStub().start()
    private val app get() = RuntimeEnvironment.getApplication().hubApp
    /**
     * lazy, so the service is created only after setUp has pointed apiBase at the stub.
     */
    private val service by lazy { Robolectric.setupService(PushService::class.java) }

    @Before fun setUp() { apiBase = stub.apiBase }
    @After fun tearDown() { stub.stop(); PushEvents.loginCode.resetReplayCache() }

    @Test fun newTokenReachesTheHubOnlyWhenSignedIn() {
        // A token that arrives while signed out must not be sent; only token-1 reaches the stub
        // below.
        service.onNewToken("token-signed-out")
        runBlocking { app.api.loginWithPassword(ANNA_LOGIN, ANNA_PASSWORD) }
        service.onNewToken("token-1")
        val end = System.currentTimeMillis() + 10_000
        while (stub.pushTokens("u-anna").isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(setOf("token-1"), stub.pushTokens("u-anna"))
        // Exactly one subscription request, so the signed-out token was not held back and sent
        // after login.
        assertEquals(1, stub.log.count { it == "POST /push/subscriptions" })
    }

    @Test fun loginCodePushReachesTheCodeScreensFlow() {
        // The Code screen collects PushEvents.loginCode (LoginTest shows it filling in and verifying).
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("type", "login_code"); putString("code", "4821") }))
        assertEquals(listOf("4821"), PushEvents.loginCode.replayCache)
    }
}
