@file:JvmName("HubAppKt")

package sh.doka.hub.droid

import android.content.Context

/** Удобный accessor к HubApp. */
val Context.hubApp: HubApp
    get() = applicationContext as HubApp
