/*
 * Robolectric tests of self-update against a local HubStub. A release push or an explicit check
 * reads the update manifest, and a higher version code gets its APK streamed into a
 * PackageInstaller session. UpdateReceiver turns each install status into an activity start, a
 * notification or a log line. Each test starts a fresh stub, points the app's apiBase and apkBase
 * at it and resets the recorded bytes. A session shadow copies every written byte so the APK can
 * be compared with what the stub served, and until drives the main looper while background work
 * runs.
 */
package sh.doka.hub.droid

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ActivityScenario
import com.google.firebase.messaging.RemoteMessage
import java.io.ByteArrayOutputStream
import java.io.FilterOutputStream
import java.io.OutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPackageInstaller
import sh.doka.hub.stub.HubStub

/** Self-update (job 20): manifest check, APK into a PackageInstaller session, install results. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UpdateTest.RecordingSession::class])
class UpdateTest {
    /** Robolectric's session drops what is written; this one keeps it. */
    @Implements(PackageInstaller.Session::class)
    class RecordingSession : ShadowPackageInstaller.ShadowSession() {
        /**
         * FilterOutputStream routes array writes through write(Int) one byte at a time, so
         * overriding that single method copies every byte while still passing it to Robolectric's
         * own session stream.
         */
        @Implementation
        override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream =
            object : FilterOutputStream(super.openWrite(name, offsetBytes, lengthBytes)) {
                override fun write(b: Int) { written.write(b); out.write(b) }
            }
        /**
         * Kept in the companion because Robolectric creates the shadow instances itself; it is
         * shared by all sessions, so setUp resets it before each test.
         */
        companion object { val written = ByteArrayOutputStream() }
    }

    /**
     * Each test instance starts its own stub on a free port, and tearDown stops it.
     */
    private val stub = HubStub().start()
    private val app get() = RuntimeEnvironment.getApplication()
    private val sessions get() = app.packageManager.packageInstaller.allSessions
    /**
     * Manifest fetches are counted from the stub's request log, so a check that installs nothing
     * is still visible.
     */
    private fun manifestReads() = stub.log.count { it == "GET /updates/hub-droid-latest.json" }
    /**
     * Polls for up to 10 s, idling the main looper each round so posted work and broadcasts run,
     * and sleeping briefly for background threads; fails with timed out otherwise.
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    @Before fun setUp() { apiBase = stub.apiBase; apkBase = stub.apkBase; RecordingSession.written.reset() }
    @After fun tearDown() = stub.stop()

    /**
     * A push from the droid-release topic alone has to start the check.
     */
    @Test fun releasePushInstallsAHigherVersionOnce() {
        Robolectric.setupService(PushService::class.java)
            .onMessageReceived(RemoteMessage(Bundle().apply { putString("from", "/topics/droid-release") }))
        UpdateManager.checkAsync(app) // while the first check runs: nothing
        // The install has finished once the session's status broadcast addressed to UpdateReceiver
        // appears; one session, the exact bytes and a single manifest read show the overlapping
        // checkAsync made no second check.
        until { shadowOf(app).broadcastIntents.any { it.component?.className == UpdateReceiver::class.java.name } }
        assertEquals(app.packageName, sessions.single().appPackageName)
        assertArrayEquals(stub.apkBytes, RecordingSession.written.toByteArray())
        assertEquals(1, manifestReads())
    }

    @Test fun startChecksButInstallsNothingForAnEqualVersionNorInADebugBuild() {
        // While FLAG_DEBUGGABLE is set, no manifest is read even half a second after checkAsync.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        UpdateManager.checkAsync(app)
        Thread.sleep(500)
        assertEquals(0, manifestReads())
        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        stub.updateVersionCode = 1 // the app's own versionCode
        // Launching MainActivity by itself has to start one check.
        ActivityScenario.launch(MainActivity::class.java)
        until { manifestReads() == 1 }
        // A new check can start only once the first has ended.
        until { UpdateManager.checkAsync(app); manifestReads() == 2 }
        // Two checks against an equal version code leave no install session.
        assertTrue(sessions.isEmpty())
    }

    @Test fun receiverReportsEachInstallResult() {
        val manager = app.getSystemService(NotificationManager::class.java)
        val nm = shadowOf(manager)
        // Calls onReceive directly with the given install status and any extra the caller adds.
        fun receive(status: Int, extra: Intent.() -> Unit = {}) =
            UpdateReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extra))
        // Title and text of the notification, or null when there is none or more than one.
        fun shown() = nm.allNotifications.singleOrNull()?.extras?.let {
            "${it.getCharSequence(Notification.EXTRA_TITLE)}: ${it.getCharSequence(Notification.EXTRA_TEXT)}"
        }
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // The process lifecycle is set by hand. At STARTED, a pending user action must start the
        // confirm intent at once and post nothing. At CREATED, it must post a notification instead
        // and start no activity.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        process.currentState = Lifecycle.State.STARTED
        receive(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        assertNull(shown())
        process.currentState = Lifecycle.State.CREATED
        receive(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals("Доступно обновление: Нажмите, чтобы установить новую версию", shown())
        assertNull(shadowOf(app).nextStartedActivity)
        receive(PackageInstaller.STATUS_SUCCESS)
        // Because shown() needs exactly one notification, the success notice must have taken the
        // place of the pending-install one.
        assertEquals("Приложение обновлено: Установлена версия 1.0.1", shown())
        // Notifications and logs are cleared so the checks below see only the results that follow.
        manager.cancelAll()
        ShadowLog.clear()
        // An aborted install is silent: no notification and nothing logged under HubUpdate.
        receive(PackageInstaller.STATUS_FAILURE_ABORTED)
        assertNull(shown())
        assertTrue(ShadowLog.getLogsForTag("HubUpdate").isEmpty())
        // Other failures log the status message under HubUpdate and post no notification.
        receive(PackageInstaller.STATUS_FAILURE_STORAGE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "нет места") }
        assertEquals("установка не удалась: нет места", ShadowLog.getLogsForTag("HubUpdate").single().msg)
        assertNull(shown())
    }
}
