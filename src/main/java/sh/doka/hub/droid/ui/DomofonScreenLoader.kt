/*
 * Fills two Compose states for the domofon screen from the hub API, running both requests
 * concurrently within the caller's scope.
 */
package sh.doka.hub.droid.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

import sh.doka.hub.droid.DomofonEventDto
import sh.doka.hub.droid.DomofonObjectDto
import sh.doka.hub.droid.hubApp

// Requests objects and events in parallel, then publishes objects first and events second.
internal suspend fun CoroutineScope.loadDomofon(
    context: Context,
    objects: MutableState<List<DomofonObjectDto>>,
    events: MutableState<List<DomofonEventDto>>,
) {
    val objectsResult = async { context.hubApp.api.domofonObjects() }
    val eventsResult = async { context.hubApp.api.domofonEvents() }
    // A failed objects request rethrows here, leaving events unassigned; objects is set without
    // waiting for events.
    objects.value = objectsResult.await().items
    events.value = eventsResult.await().items
}
