/*
 * Handles the two broadcast actions sent by the incoming-call notification's buttons. Both first
 * remove the call notification. Opening then calls the domofon API on an IO coroutine and posts a
 * result notification. Declining emits on CallEvents.declined so that a call screen collecting it
 * can close.
 */
package sh.doka.hub.droid.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import sh.doka.hub.droid.hubApp

/** Handles the notification's Decline / Open-door buttons. */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_OPEN -> {
                val objectId = intent.getStringExtra("objectId") ?: return
                CallNotification.dismiss(context)
                // goAsync keeps the broadcast alive until finish runs after the result is posted;
                // runCatching turns any API exception into ok = false.
                val pending = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    val ok = runCatching { context.hubApp.api.domofonOpen(objectId) }.isSuccess
                    CallNotification.showOpenResult(context, ok)
                    pending.finish()
                }
            }
            ACTION_DECLINE -> {
                CallNotification.dismiss(context)
                CallEvents.declined.tryEmit(Unit) // lets an open call screen close
            }
        }
    }

    companion object {
        const val ACTION_OPEN = "sh.doka.hub.droid.call.OPEN"
        const val ACTION_DECLINE = "sh.doka.hub.droid.call.DECLINE"
    }
}
