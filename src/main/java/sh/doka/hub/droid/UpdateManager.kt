/*
 * Checks a JSON manifest on the update server and, when it lists a higher version code than the
 * installed one, streams that APK into a PackageInstaller session and commits it. checkAsync
 * guards and launches the work, and check does the download and install. The session's result is
 * delivered by broadcast to UpdateReceiver, which reports to the user. The shared running flag
 * keeps overlapping calls from starting a second check.
 */
package sh.doka.hub.droid

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Проверяет манифест на сервере и ставит более новый APK через PackageInstaller.
 */
object UpdateManager {

    /**
     * Set while a check runs; compareAndSet in checkAsync and the finally block reset make
     * concurrent calls return at once instead of queueing.
     */
    private val running = AtomicBoolean(false)
    /**
     * Extra manifest fields are ignored, so the server may add keys without breaking decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * Fire-and-forget: returns immediately, runs on the IO dispatcher, and any exception from
     * check (including failed HTTP checks) is only logged.
     */
    fun checkAsync(context: Context) {
        val app = context.applicationContext
        // отладочные сборки не обновляются
        if ((app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) return
        if (!running.compareAndSet(false, true)) return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                check(app)
            } catch (e: Exception) {
                Log.w("HubUpdate", "проверка обновления не удалась", e)
            } finally {
                running.set(false)
            }
        }
    }

    private fun check(context: Context) {
        val req = Request.Builder()
            .url("$apkBase/hub-droid-latest.json?t=${System.currentTimeMillis()}")
            .build()
        // A non-2xx response throws IllegalStateException, which ends the check.
        val manifest = http.newCall(req).execute().use { resp ->
            check(resp.isSuccessful) { "манифест: HTTP ${resp.code}" }
            // The timestamp query parameter on the manifest URL makes each request distinct, so
            // cached copies are not reused.
            json.decodeFromString(Manifest.serializer(), resp.body!!.string())
        }
        val current = PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0),
        )
        // Equal codes also stop here: a manifest at 42 with 42 installed installs nothing.
        if (manifest.versionCode <= current) return
        Log.i("HubUpdate", "обновление $current → ${manifest.versionCode} (${manifest.apk})")

        val installer = context.packageManager.packageInstaller
        // Leftover sessions from earlier attempts are abandoned first; runCatching lets one
        // failure not stop the rest.
        installer.mySessions.forEach { stale ->
            runCatching { installer.abandonSession(stale.sessionId) }
        }

        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL,
        ).apply {
            setAppPackageName(context.packageName)
            // Silent updates can only be requested on API 31+; elsewhere the system may answer
            // with STATUS_PENDING_USER_ACTION, handled in UpdateReceiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setRequireUserAction(
                    PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED,
                )
            }
        }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            val apkReq = Request.Builder().url("$apkBase/${manifest.apk}").build()
            http.newCall(apkReq).execute().use { resp ->
                check(resp.isSuccessful) { "APK: HTTP ${resp.code}" }
                // Offset 0 and length -1 mean the total size is not declared in advance.
                session.openWrite("hub-droid.apk", 0, -1).use { out ->
                    resp.body!!.byteStream().copyTo(out)
                    // Flushes written bytes to storage before the session is committed.
                    session.fsync(out)
                }
            }
            // Using sessionId as request code keeps one PendingIntent per session; it is mutable
            // so the installer can add its status extras.
            val pi = PendingIntent.getBroadcast(
                context,
                sessionId,
                Intent(context, UpdateReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            // Commit returns at once; the outcome arrives later at UpdateReceiver.
            session.commit(pi.intentSender)
        }
    }

    /**
     * The apk value is a path relative to apkBase.
     */
    @Serializable
    private data class Manifest(val versionCode: Long, val versionName: String, val apk: String)
}

internal const val APK_BASE = "https://apk.updates.example"

/** База манифеста и APK; запуск или тест направляет её на свою машину. */
var apkBase: String = APK_BASE

/**
 * Shared by every notification UpdateReceiver posts, so a newer one replaces the previous.
 */
internal const val UPDATE_NOTIFICATION_ID = 218
