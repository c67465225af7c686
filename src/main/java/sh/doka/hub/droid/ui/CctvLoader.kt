package sh.doka.hub.droid.ui

import kotlinx.coroutines.async
import sh.doka.hub.droid.getHubApp

/**
 * Both requests start at once; only a failed own-camera request fails the load.
 */
private suspend fun kotlinx.coroutines.CoroutineScope.loadCameras(
    context: android.content.Context,
    dataState: androidx.compose.runtime.MutableState<sh.doka.hub.droid.CamerasResponse?>,
    cityState: androidx.compose.runtime.MutableState<List<sh.doka.hub.droid.CameraDto>>,
) {
    val ownDeferred = async { getHubApp(context).api.cameras() }
    // A failed city request becomes an empty list, not an error.
    val cityDeferred = async { try { getHubApp(context).api.cityCameras().items } catch (e: Exception) { emptyList() } }
    // Own cameras are published before the city result is awaited.
    dataState.value = ownDeferred.await()
    cityState.value = cityDeferred.await()
}
