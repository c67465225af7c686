/*
 * Drives doorbell calls end to end under Robolectric. A domofon_call data message is fed to
 * PushService, and the posted notification is inspected through the shadow NotificationManager.
 * Its full-screen intent is then launched as CallActivity. Each test signs in with the stub's
 * password user and checks what reaches the stub's log, including entries starting with "SIP ".
 * SipClient and the receivers post to the main looper, so waits go through until, which idles that
 * looper between checks. Answering with voice needs RECORD_AUDIO granted before launch.
 */
package sh.doka.hub.droid

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.core.view.allViews
import androidx.lifecycle.Lifecycle
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.AudioTrack
import sh.doka.hub.droid.call.CallActionReceiver
import sh.doka.hub.droid.call.CallActivity
import sh.doka.hub.droid.call.SipClient
import sh.doka.hub.stub.HubStub
import sh.doka.hub.stub.HubStub.Companion.ANNA_LOGIN
import sh.doka.hub.stub.HubStub.Companion.ANNA_PASSWORD

/** Doorbell calls (jobs 15–18): push, notification actions, call screen and SIP voice against the stub. */
@RunWith(RobolectricTestRunner::class)
class CallTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = HubStub().start()
    private val app get() = RuntimeEnvironment.getApplication().hubApp
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    private val nm get() = shadowOf(manager)
    private val address = "ул. Садовая, 19, подъезд 1"

    @Before fun signIn() = runBlocking { apiBase = stub.apiBase; app.api.loginWithPassword(ANNA_LOGIN, ANNA_PASSWORD); Unit }
    @After fun tearDown() = stub.stop()

    /** Delivers a domofon_call push as FCM would and returns the posted call notification, if any. */
    private fun push(callId: String = UUID.randomUUID().toString(), sip: String? = stub.sipJson()): Notification? {
        // A fresh PushService is set up per call. The bundle carries the keys a data message
        // would, and the sip entry is omitted when sip is null, which gives a call without voice.
        Robolectric.setupService(PushService::class.java).onMessageReceived(RemoteMessage(Bundle().apply {
            putString("type", "domofon_call"); putString("objectId", "d1"); putString("callId", callId)
            putString("addressLabel", address); sip?.let { putString("sip", it) }
        }))
        // singleOrNull yields null both when nothing was posted and when several notifications
        // exist, so a caller's !! fails in either case.
        return nm.allNotifications.singleOrNull()
    }
    private fun PendingIntent.intent() = shadowOf(this).savedIntent
    /**
     * Finds an action button by the action of the intent it wraps; first throws if the
     * notification has no such action.
     */
    private fun Notification.action(action: String) = actions.first { it.actionIntent.intent().action == action }.actionIntent
    private fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    /** Waits with the main looper running: SipClient and the receivers post to it. */
    private fun until(cond: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = until { shown(text) }
    /** Call buttons are named by their icon; the caption under them is not clickable. */
    private fun tap(label: String) = compose.onNodeWithContentDescription(label).performClick()
    /**
     * Keeps the second space-separated word of each SIP log entry, so the list reads as a sequence
     * of SIP methods.
     */
    private fun sip() = stub.log.filter { it.startsWith("SIP ") }.map { it.split(" ")[1] }
    private lateinit var scenario: ActivityScenario<CallActivity>
    private fun launchCall(sip: String? = stub.sipJson()): CallActivity {
        lateinit var activity: CallActivity
        // The screen is started from the notification's own full-screen intent, so it reads
        // exactly the extras the push produced.
        scenario = ActivityScenario.launch(push(sip = sip)!!.fullScreenIntent.intent())
        scenario.onActivity { activity = it }
        return activity
    }
    private fun answer(): CallActivity {
        // The permission is granted first because answering starts voice. After the tap, the
        // helper waits until the in-call status text appears.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        return launchCall().also { tap("ответить"); waitFor("разговор идёт") }
    }

    @Test fun callPushPostsTheFullScreenNotificationOncePerCall() {
        val n = push("call-1")!!
        assertEquals(CallActivity::class.java.name, n.fullScreenIntent.intent().component!!.className)
        assertEquals(address, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("d1", n.action(CallActionReceiver.ACTION_OPEN).intent().getStringExtra("objectId"))
        // Only looked up: first throws if the decline action is missing.
        n.action(CallActionReceiver.ACTION_DECLINE)
        assertTrue(n.actions.any { it.actionIntent.intent().getBooleanExtra(CallActivity.EXTRA_ANSWER, false) })
        // After the notification is cancelled, a second push with the same callId posts nothing.
        // This shows repeats of one call are suppressed by callId, not by what is currently shown.
        manager.cancelAll()
        assertEquals(null, push("call-1"))
    }

    @Test fun openDoorActionOpensOnTheStubAndReports() {
        push()!!.action(CallActionReceiver.ACTION_OPEN).send()
        until { nm.allNotifications.any { title(it) == "Дверь открыта" } }
        assertTrue("POST /domofon/objects/d1/open" in stub.log)
    }

    @Test fun declineDismissesAndClosesTheCallScreen() {
        val activity = launchCall()
        waitFor(address)
        until { "GET /media/d1/live.mp4" in stub.log } // the panel camera is playing
        // The panel camera's ExoPlayer is captured before declining so that its release can be
        // checked once the activity is destroyed.
        val player = activity.window.decorView.allViews.firstNotNullOf { (it as? PlayerView)?.player as ExoPlayer? }
        nm.allNotifications.single().action(CallActionReceiver.ACTION_DECLINE).send()
        until { activity.isFinishing }
        assertTrue(nm.allNotifications.isEmpty())
        scenario.moveToState(Lifecycle.State.DESTROYED) // as the system does with a finished activity
        assertTrue(player.isReleased) // the panel camera's player goes with the screen
    }

    @Test fun callScreenShowsAddressAndRingTimeAndOpensTheDoor() {
        launchCall()
        waitFor(address)
        waitFor("вызов · 0:")
        until { "GET /media/d1/live.mp4" in stub.log } // the panel camera's stream
        tap("открыть дверь")
        until { compose.onAllNodesWithText("дверь открыта").fetchSemanticsNodes().size == 2 } // status line and button
        assertTrue("POST /domofon/objects/d1/open" in stub.log)
    }

    @Test fun answerRunsSipWithDigestThenMuteAndHangUp() {
        val activity = answer()
        until { sip().size >= 4 } // the last ACK may reach the stub after the screen shows the call
        assertEquals(listOf("INVITE", "ACK", "INVITE", "ACK"), sip()) // 401 to the first INVITE, acknowledged
        tap("микрофон")
        waitFor("включить звук")
        // Reads private fields by reflection: the activity's voice SipClient and then its
        // audioTrack, whose enabled flag the mute tap turns off.
        fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
        assertFalse((field(field(activity, "voice") as SipClient, "audioTrack") as AudioTrack).enabled())
        tap("завершить")
        until { sip().last() == "BYE" && activity.isFinishing }
    }

    @Test fun unansweredInviteIsCancelledAfter15s() {
        // The stub will not answer, so the authenticated INVITE stays pending.
        stub.sipAnswer = false
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launchCall()
        tap("ответить")
        until { sip() == listOf("INVITE", "ACK", "INVITE") }
        // idleFor moves the main looper clock 15 s ahead, which fires the client's timeout without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        until { sip().last() == "CANCEL" }
    }

    @Test fun byeFromTheDoorEndsTheCall() {
        answer()
        // sendBye reports whether the stub could send the BYE, and it must succeed before the
        // screen is checked for the ended-call text.
        assertTrue(stub.sendBye())
        waitFor("звонок завершён")
        waitFor("закрыть")
    }

    @Test fun callWithoutSipHasNoVoiceAndClosesUnansweredAfter40s() {
        val activity = launchCall(sip = null)
        tap("ответить")
        waitFor("голос для этой квартиры ещё не подключён")
        // Compose's test clock jumps 40 s so the unanswered-call timeout fires; until then idles
        // the main looper so the finish is processed.
        compose.mainClock.advanceTimeBy(40_000)
        until { activity.isFinishing }
    }
}
