package sh.doka.hub.droid

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import coil.Coil
import coil.ImageLoader
import coil.decode.VideoFrameDecoder
import com.google.firebase.messaging.FirebaseMessaging
import sh.doka.hub.droid.call.createCallNotificationChannel

/**
 * HubApp — Application-класс, держит общие сервисы:
 *  • SessionStore
 *  • ApiClient
 */
class HubApp : Application() {
    /**
     * Set only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var session: SessionStore
        private set
    lateinit var api: ApiClient
        private set

    /** Базовый URL PWA. */
    var pwaBase: String = PWA_BASE

    override fun onCreate() {
        super.onCreate()
        session = SessionStore(this)
        // Must follow the session assignment, because ApiClient is built from that store.
        api = ApiClient(session)

        // Уведомления: создаём канал + подписываемся на топик droid-release.
        createNotificationChannel(this)
        FirebaseMessaging.getInstance().subscribeToTopic("droid-release")

        // Coil: VideoFrameDecoder для кадров из видео.
        Coil.setImageLoader(
            ImageLoader.Builder(this)
                .components {
                    // Set on the global loader, so every Coil request can decode video frames.
                    add(VideoFrameDecoder.Factory())
                }
                .crossfade(true)
                .build()
        )
    }
}

/** Удобный accessor к HubApp. */
val Context.hubApp: HubApp
    get() = applicationContext as HubApp

/** Канал "default" для обновлений и результатов открытия двери, и канал звонков. */
fun createNotificationChannel(context: Context) {
    val channel = NotificationChannel("default", "Уведомления", NotificationManager.IMPORTANCE_DEFAULT)
    context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    createCallNotificationChannel(context)
}
