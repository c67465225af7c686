@file:JvmName("UpdateManagerKt")

package sh.doka.hub.droid

/**
 * The manifest and APK paths are appended to this base.
 */
internal const val APK_BASE = "https://apk.updates.example"

/** База манифеста и APK; запуск или тест направляет её на свою машину. */
var apkBase: String = APK_BASE

/**
 * A fixed ID makes each update notice replace the previous one.
 */
internal const val UPDATE_NOTIFICATION_ID = 218
