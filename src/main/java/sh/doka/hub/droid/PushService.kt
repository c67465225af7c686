package sh.doka.hub.droid

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import sh.doka.hub.droid.call.ActiveCallStore
import sh.doka.hub.droid.call.CallNotification
import sh.doka.hub.droid.call.DomofonCallPayload

/**
 * FCM-сообщения:
 *  • data type=domofon_call (objectId, callId, addressLabel, frameUrl, sip) → уведомление о звонке;
 *  • data type=login_code, code → код входа для экрана кода;
 *  • топик droid-release → проверка обновления.
 */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Only a signed-in install registers; failures are ignored, as in MainActivity.
        if (!hubApp.session.isLoggedIn) return
        CoroutineScope(Dispatchers.IO).launch { runCatching { hubApp.api.registerPush(token) } }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        if (message.from == "/topics/droid-release") return UpdateManager.checkAsync(this)
        val data = message.data
        DomofonCallPayload.from(data)?.let { call ->
            // The same call pushed again within the ring window rings once.
            if (!ActiveCallStore.isDuplicate(call.dedupKey)) CallNotification.show(this, call)
            return
        }
        if (data["type"] == "login_code") data["code"]?.let { PushEvents.loginCode.tryEmit(it) }
    }
}
