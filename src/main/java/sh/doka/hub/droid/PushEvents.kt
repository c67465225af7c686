package sh.doka.hub.droid

import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.tasks.await

/** События из push-сообщений для открытых экранов. */
object PushEvents {
    /**
     * Login codes from push. The last one is replayed, so a Code screen opened after the push
     * still gets it; the collector resets the cache once it takes the code.
     */
    val loginCode = MutableSharedFlow<String>(replay = 1)
}

/** FCM-токен этой установки; null, если его не получить. */
suspend fun fcmToken(): String? = runCatching { FirebaseMessaging.getInstance().token.await() }.getOrNull()
