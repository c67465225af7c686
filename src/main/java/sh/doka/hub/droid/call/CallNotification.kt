/*
 * Builds the notifications for an incoming domofon call: a ringing channel, a call-style
 * notification whose buttons lead to CallActivity or CallActionReceiver, and a short-lived notice
 * saying whether the door opened. Every intent carries the call payload through fillIntent. The
 * channel must exist before show posts to CALL_CHANNEL_ID. Show and dismiss use the same fixed id,
 * so at most one call notification is visible.
 */
package sh.doka.hub.droid.call

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager

import androidx.core.app.NotificationCompat
import androidx.core.app.Person

import sh.doka.hub.droid.R

/** High-importance channel with sound and vibration for incoming calls. */
const val CALL_CHANNEL_ID = "domofon_call"
/**
 * Fixed ids: a new call replaces the previous call notification, and each open result replaces the
 * last one.
 */
private const val CALL_NOTIFICATION_ID = 53450
private const val OPENED_NOTIFICATION_ID = 53451

/** How long an unanswered call rings: the notification, the call screen and the duplicate window. */
const val CALL_RING_TIMEOUT_MS = 40_000L

fun createCallNotificationChannel(context: Context) {
    val channel = NotificationChannel(
        CALL_CHANNEL_ID,
        "Звонки домофона",
        NotificationManager.IMPORTANCE_HIGH,
    ).apply {
        description = "Входящий звонок в дверь"
        setSound(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
        enableVibration(true)
        // Alternating off and on durations in milliseconds: start at once, then three 700 ms
        // pulses separated by 500 ms pauses.
        vibrationPattern = longArrayOf(0, 700, 500, 700, 500, 700)
        setShowBadge(false)
    }
    context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
}

/** Builds/dismisses the high-priority incoming-call notification + posts the open result. */
object CallNotification {

    fun show(context: Context, payload: DomofonCallPayload) {
        val nm = context.getSystemService(NotificationManager::class.java)

        // Full-screen and answer both target CallActivity and differ only by the EXTRA_ANSWER
        // extra, so distinct request codes keep them separate PendingIntents. FLAG_UPDATE_CURRENT
        // refreshes their extras when a later call reuses the code.
        val fullScreen = PendingIntent.getActivity(
            context, 1,
            payload.fillIntent(callActivityIntent(context)),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val answer = PendingIntent.getActivity(
            context, 2,
            payload.fillIntent(callActivityIntent(context)).putExtra(CallActivity.EXTRA_ANSWER, true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val decline = action(context, 3, CallActionReceiver.ACTION_DECLINE, payload)
        val open = action(context, 4, CallActionReceiver.ACTION_OPEN, payload)

        val caller = Person.Builder()
            .setName(payload.addressLabel ?: "Домофон")
            .setImportant(true)
            .build()

        // Ongoing stops the user swiping the call away, and setTimeoutAfter removes it after
        // CALL_RING_TIMEOUT_MS (40 s) if nobody acts.
        val n = NotificationCompat.Builder(context, CALL_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_pg19)
            .setContentTitle("Звонок в домофон")
            .setContentText(payload.addressLabel ?: "Кто-то звонит в дверь")
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, decline, answer))
            .addAction(NotificationCompat.Action(R.drawable.ic_stat_pg19, "Открыть дверь", open))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setFullScreenIntent(fullScreen, true)
            .setContentIntent(fullScreen)
            .setOngoing(true)
            .setTimeoutAfter(CALL_RING_TIMEOUT_MS)
            .build()

        nm.notify(CALL_NOTIFICATION_ID, n)
    }

    fun dismiss(context: Context) {
        context.getSystemService(NotificationManager::class.java).cancel(CALL_NOTIFICATION_ID)
    }

    fun showOpenResult(context: Context, ok: Boolean) {
        // Goes to the channel with id default rather than the ringing call channel; it clears on
        // tap or after 15,000 ms.
        val n = NotificationCompat.Builder(context, "default")
            .setSmallIcon(R.drawable.ic_stat_pg19)
            .setContentTitle(if (ok) "Дверь открыта" else "Не удалось открыть дверь")
            .setAutoCancel(true)
            .setTimeoutAfter(15_000)
            .build()
        context.getSystemService(NotificationManager::class.java).notify(OPENED_NOTIFICATION_ID, n)
    }

    private fun callActivityIntent(context: Context): Intent =
        Intent(context, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * The action string tells CallActionReceiver which button was pressed, and the receiver reads
     * objectId from these payload extras when opening.
     */
    private fun action(context: Context, requestCode: Int, action: String, payload: DomofonCallPayload): PendingIntent {
        val intent = payload.fillIntent(
            Intent(context, CallActionReceiver::class.java).setAction(action),
        )
        return PendingIntent.getBroadcast(
            context, requestCode, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}
