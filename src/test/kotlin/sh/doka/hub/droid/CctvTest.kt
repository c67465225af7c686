/*
 * Exercises the camera list and the video player through MainActivity. The tests sign in, open the
 * native /cctv screen through the web page's bridge, and check the rendered text and the stub's
 * request log. For playback, PlayerActivity is built from the intent the list started. The main
 * looper is then idled in 50 ms steps until ExoPlayer is ready and its position advances. A second
 * test covers a failed load, a retry while city cameras still fail, and the return to splash when
 * both tokens are refused.
 */
package sh.doka.hub.droid

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.allViews
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowToast
import sh.doka.hub.stub.HubStub
import sh.doka.hub.stub.HubStub.Companion.ANNA_LOGIN
import sh.doka.hub.stub.HubStub.Companion.ANNA_PASSWORD
import sh.doka.hub.stub.HubStub.Companion.HOUSE
import sh.doka.hub.stub.HubStub.Companion.IVAN_PHONE

/** CCTV (job 12) and the player (job 13) through MainActivity against the stub hub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class CctvTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = HubStub().start()
    private val app get() = RuntimeEnvironment.getApplication().hubApp

    /**
     * Points the API and APK bases at this test's stub before any activity starts.
     */
    @Before fun setUp() { apiBase = stub.apiBase; apkBase = stub.apkBase; stub.updateVersionCode = 1 }
    @After fun tearDown() = stub.stop()

    @Test fun ownAndCityCamerasPlayInThePlayer() {
        runBlocking { app.api.requestCode(IVAN_PHONE); app.api.verifyCode(IVAN_PHONE, stub.codeFor(IVAN_PHONE)!!) }
        val scenario = compose.openNative("/cctv")
        compose.waitFor("Набережная")
        for (text in listOf(HOUSE, "Двор", "Подъезд 1", "Парковка", "Городские камеры", "Площадь Ленина")) {
            // Each heading and camera name must appear exactly once; the text doubles as the
            // assertion message, so a failure names it.
            assertEquals(text, 1, compose.count(text))
        }

        compose.onNodeWithText("Парковка").performClick()
        // A camera without a stream shows this toast rather than opening a player.
        assertEquals("У камеры нет трансляции", ShadowToast.getTextOfLatestToast())

        compose.onNodeWithText("Площадь Ленина").performClick()
        var started: Intent? = null
        scenario.onActivity { started = shadowOf(it).nextStartedActivity }
        val url = "${stub.apiBase}/media/city1/live.mp4"
        assertEquals(url, started!!.getStringExtra("url"))
        assertEquals("Площадь Ленина", started!!.getStringExtra("title"))
        // Robolectric records started activities without launching them, so the player is built by
        // hand from the captured intent.
        val player = Robolectric.buildActivity(PlayerActivity::class.java, started).setup().get()
        val view = player.window.decorView.allViews.first { it is PlayerView } as PlayerView
        val exo = view.player!!
        assertEquals(url, exo.currentMediaItem!!.localConfiguration!!.uri.toString())
        // The stub's stream loads: its H.264 track is read and the position moves on while it plays.
        val main = shadowOf(Looper.getMainLooper())
        // Each check advances the main looper by 50 ms so that the loading ExoPlayer posts there
        // can progress.
        compose.waitUntil(10_000) { main.idleFor(Duration.ofMillis(50)); exo.playbackState == Player.STATE_READY }
        assertTrue("GET /media/city1/live.mp4" in stub.log)
        assertEquals(MimeTypes.VIDEO_H264, exo.currentTracks.groups.single().getTrackFormat(0).sampleMimeType)
        val position = exo.currentPosition
        // Compares against the position read once ready, so only actual playback, not just
        // loading, passes.
        compose.waitUntil(10_000) { main.idleFor(Duration.ofMillis(50)); exo.currentPosition > position }
    }

    @Test fun failedLoadRetriesWithoutCityCamerasAndExpiredSessionReturnsToSplash() {
        runBlocking { app.api.loginWithPassword(ANNA_LOGIN, ANNA_PASSWORD) }
        // Both camera endpoints fail at first, so the screen shows the server error.
        stub.failing += listOf("/cctv/cameras", "/cctv/city")
        val scenario = compose.openNative("/cctv")
        compose.waitFor("Сервер временно недоступен")
        stub.failing -= "/cctv/cameras"
        // The first city request may be cancelled unsent when the own cameras fail.
        val retried = stub.log.size
        compose.onNodeWithText("Повторить").performClick()
        compose.waitFor("У адреса пока нет своих камер")
        // lastIndexOf is -1 when there is no entry, so this holds only for a GET /cctv/city logged
        // at or after the retry point.
        compose.waitUntil(10_000) { stub.log.lastIndexOf("GET /cctv/city") >= retried }
        compose.waitForIdle()
        assertEquals(1, compose.count("ул. Заречная, 3"))
        // The city endpoint still fails, yet the screen shows the address with no city section
        // instead of the error.
        assertEquals(0, compose.count("Городские камеры"))

        scenario.back()
        compose.waitFor("ул. Заречная, 3", 0)
        // Both tokens are ones the stub refuses, so the next /cctv load ends the session and the
        // splash appears.
        app.session.updateTokens("at-revoked", "rt-revoked")
        compose.navigate(scenario, "/cctv")
        compose.waitFor(stub.splashTitle)
    }
}
