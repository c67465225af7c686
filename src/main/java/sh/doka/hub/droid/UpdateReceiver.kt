/*
 * Receives PackageInstaller status broadcasts for update sessions committed by UpdateManager and
 * turns them into user-facing actions. A request for confirmation opens the system dialog directly
 * while the app is in the foreground, or otherwise posts a notification that opens it. Success
 * posts a notification naming the new version; aborted sessions are ignored and other failures are
 * logged.
 */
package sh.doka.hub.droid

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra yields -1, which falls into the logging branch.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Without the system's confirmation intent there is nothing to show.
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                // Needed because the activity is started from a receiver context, not an activity.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // STARTED means some app activity is visible; background activity starts are
                // restricted, so the notification path is used then.
                if (ProcessLifecycleOwner.get().lifecycle.currentState
                        .isAtLeast(Lifecycle.State.STARTED)
                ) {
                    context.startActivity(confirm)
                } else {
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, refreshing
                    // its extras each time.
                    val pi = PendingIntent.getActivity(
                        context, 0, confirm,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                    notify(context, "Доступно обновление", "Нажмите, чтобы установить новую версию", pi)
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                // Reads the version now installed, so the text reflects what actually landed.
                val info = context.packageManager.getPackageInfo(context.packageName, 0)
                val code = PackageInfoCompat.getLongVersionCode(info)
                val pi = PendingIntent.getActivity(
                    context, 0,
                    Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                // With versionName "1.4" and code 42 the text ends in "1.4.42".
                notify(context, "Приложение обновлено", "Установлена версия ${info.versionName}.$code", pi)
            }
            // Aborted sessions, such as those abandoned by UpdateManager, produce no log or
            // notification.
            PackageInstaller.STATUS_FAILURE_ABORTED -> {}
            else -> {
                // The message extra can be absent, in which case "null" is logged.
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                Log.w("HubUpdate", "установка не удалась: $msg")
            }
        }
    }

    private fun notify(context: Context, title: String, text: String, tap: PendingIntent) {
        // Auto-cancel removes the notification once it is tapped.
        val notification = NotificationCompat.Builder(context, "default")
            .setSmallIcon(R.drawable.ic_stat_pg19)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        context.getSystemService(NotificationManager::class.java).notify(UPDATE_NOTIFICATION_ID, notification)
    }
}
