/*
 * Loads the intercom objects and their events at the same time and shows a spinner, an error with
 * a retry button, or one list with both. Opening an object goes through openDomofon, which shares
 * the screen's objects, error and openState holders. While a request for an object is running, and
 * for three seconds after it succeeds, further taps on that object are ignored. The object the
 * server returns then replaces the matching row.
 */
package sh.doka.hub.droid.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import sh.doka.hub.droid.AuthExpiredException
import sh.doka.hub.droid.DomofonEventDto
import sh.doka.hub.droid.DomofonObjectDto
import sh.doka.hub.droid.hubApp

@Composable
fun DomofonScreen(onAuthExpired: () -> Unit, onPlay: (String, String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Incrementing this restarts the LaunchedEffect below, which reloads everything.
    val retry = remember { mutableIntStateOf(0) }
    // Null means nothing has loaded yet. The when below uses this to choose between the spinner,
    // the error state and the list.
    val objects = remember { mutableStateOf<List<DomofonObjectDto>?>(null) }
    val events = remember { mutableStateOf<List<DomofonEventDto>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    // Per-object open progress: "opening" while the request runs, "opened" briefly afterwards
    val openState = remember { mutableStateMapOf<String, String>() }

    // Clears the error first, so a retry with no objects yet shows the spinner again instead of
    // the old error.
    LaunchedEffect(retry.intValue) {
        error.value = null
        try {
            // If either request fails, coroutineScope cancels the other one and rethrows. Objects
            // are stored before events are awaited. So if only events fail, the objects still
            // show, with the error as a row above them.
            coroutineScope {
                val api = context.hubApp.api
                val loadedObjects = async { api.domofonObjects() }
                val loadedEvents = async { api.domofonEvents() }
                objects.value = loadedObjects.await().items
                events.value = loadedEvents.await().items
            }
        } catch (exc: AuthExpiredException) {
            onAuthExpired()
        } catch (exc: Exception) {
            error.value = exc.message ?: "Не удалось загрузить домофон"
        }
    }

    Scaffold { padding ->
        when {
            objects.value == null && error.value == null -> Column(Modifier.fillMaxSize().padding(padding), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) { CircularProgressIndicator() }
            // checkNotNull cannot fail here, because the branch above already took the case where
            // the error is null.
            objects.value == null -> Column(Modifier.fillMaxSize().padding(padding), verticalArrangement = Arrangement.Center) { ErrorState(checkNotNull(error.value), remember { { retry.intValue++ } }) }
            else -> LazyColumn(
                Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item { DomofonHeader() }
                // A later failure, such as a failed open or failed events, shows here as a row.
                // The list stays visible.
                error.value?.let { failure ->
                    item { Text(failure, color = MaterialTheme.colorScheme.error) }
                }
                // Keying by id keeps each row's identity when a single object is replaced after
                // opening.
                items(objects.value ?: emptyList(), key = { it.id }) { domofon ->
                    DomofonItem(domofon, openState[domofon.id], onOpen = DomofonOpenAction(domofon, openState, scope, context, onAuthExpired, objects, error), onPlay = onPlay)
                }
                if (events.value.isNotEmpty()) {
                    item { EventsHeader() }
                    // The prefix keeps event keys from clashing with object ids, since keys must
                    // be unique within the LazyColumn.
                    items(events.value, key = { "event-${it.id}" }) { event -> EventItem(event) }
                }
            }
        }
    }
}

/**
 * Opens [obj] on the screen's behalf; DomofonOpenAction binds it to one object's button.
 */
internal fun openDomofon(
    openState: SnapshotStateMap<String, String>,
    scope: CoroutineScope,
    context: Context,
    onAuthExpired: () -> Unit,
    objects: MutableState<List<DomofonObjectDto>?>,
    error: MutableState<String?>,
    obj: DomofonObjectDto,
) {
    // Any entry, whether "opening" or "opened", blocks repeat taps until the finally block removes
    // it.
    if (openState[obj.id] != null) return
    openState[obj.id] = "opening"
    scope.launch {
        try {
            val opened = context.hubApp.api.domofonOpen(obj.id)
            // Only the row whose id matches is replaced. If the objects were never loaded, they
            // stay null.
            objects.value = objects.value?.map { if (it.id == opened.id) opened else it }
            openState[obj.id] = "opened"
            // Keep the "opened" state visible for a moment before resetting
            delay(3000)
        } catch (exc: AuthExpiredException) {
            onAuthExpired()
        } catch (exc: Exception) {
            error.value = exc.message ?: "Не удалось открыть"
        } finally {
            // This runs on success after the three-second delay, straight away on failure, and on
            // cancellation. So the button is never left locked.
            openState.remove(obj.id)
        }
    }
}
