/*
 * Starts both camera requests concurrently in the receiver scope, then writes own cameras and
 * afterwards city cameras into their states.
 */
package sh.doka.hub.droid.ui

import kotlinx.coroutines.async
import sh.doka.hub.droid.hubApp

internal suspend fun kotlinx.coroutines.CoroutineScope.loadCameras(
    context: android.content.Context,
    dataState: androidx.compose.runtime.MutableState<sh.doka.hub.droid.CamerasResponse?>,
    cityState: androidx.compose.runtime.MutableState<List<sh.doka.hub.droid.CameraDto>>,
) {
    val ownDeferred = async { context.hubApp.api.cameras() }
    // City failures become an empty list; own-camera failures are not caught here.
    val cityDeferred = async { try { context.hubApp.api.cityCameras().items } catch (e: Exception) { emptyList() } }
    dataState.value = ownDeferred.await()
    cityState.value = cityDeferred.await()
}
