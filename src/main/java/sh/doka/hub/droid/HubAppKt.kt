@file:JvmName("HubAppKt")

package sh.doka.hub.droid

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import sh.doka.hub.droid.call.createCallNotificationChannel

/** Удобный accessor к HubApp. */
val Context.hubApp: HubApp
    get() = applicationContext as HubApp

/** Канал "default" для обновлений и результатов открытия двери, и канал звонков. */
fun createNotificationChannel(context: Context) {
    val channel = NotificationChannel("default", "Уведомления", NotificationManager.IMPORTANCE_DEFAULT)
    context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    createCallNotificationChannel(context)
}
