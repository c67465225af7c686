/*
 * Shows the user's cameras in a two-column grid, followed by a city section when city cameras
 * exist. CctvScreen keeps a retry counter, the own-camera response, the city list and an error
 * text as remembered state. The load effect fills this state, and the body chooses between
 * spinner, error view and grid from it. CameraCard draws one camera. playCamera turns a camera
 * into an onPlay call with its resolved stream URL and name, or a toast when it has none.
 */
package sh.doka.hub.droid.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.coroutineScope
import sh.doka.hub.droid.AuthExpiredException
import sh.doka.hub.droid.CameraDto
import sh.doka.hub.droid.CamerasResponse
import sh.doka.hub.droid.resolveApiUrl

/** Headers and messages take the whole grid row. */
private val fullLine: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }

@Composable
fun CctvScreen(onAuthExpired: () -> Unit, onPlay: (String, String) -> Unit) {
    val context = LocalContext.current
    // Only its changes matter: each increment restarts the load effect keyed on it.
    val retry = remember { mutableIntStateOf(0) }
    val data = remember { mutableStateOf<CamerasResponse?>(null) }
    val city = remember { mutableStateOf<List<CameraDto>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }

    // Bumping the retry counter restarts this load; a failure reaches the catches below instead
    // of escaping to the effect.
    LaunchedEffect(retry.intValue) {
        // A retry is only reachable from the error view, where data is still null, so clearing the
        // error switches the body back to the spinner.
        error.value = null
        try {
            // coroutineScope waits for anything loadCameras launches and rethrows a child failure
            // here, so the catches below see it. Results arrive through the passed state holders,
            // not a return value.
            coroutineScope { loadCameras(context, data, city) }
        } catch (exc: AuthExpiredException) {
            // The error stays null, so while no data has loaded the spinner keeps showing.
            onAuthExpired()
        } catch (exc: Exception) {
            // An exception without a message falls back to the fixed text.
            error.value = exc.message ?: "Не удалось загрузить камеры"
        }
    }

    Scaffold { padding ->
        val own = data.value
        // Order matters: no data and no error means loading, no data with an error means the error
        // view, and any loaded data shows the grid even if an error is set.
        when {
            own == null && error.value == null -> Column(Modifier.fillMaxSize().padding(padding), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) { CircularProgressIndicator() }
            // checkNotNull cannot fail here because the first branch took the null-error case.
            // remember keeps one retry lambda across recompositions.
            own == null -> Column(Modifier.fillMaxSize().padding(padding), verticalArrangement = Arrangement.Center) { ErrorState(checkNotNull(error.value), remember { { retry.intValue++ } }) }
            else -> LazyVerticalGrid(
                GridCells.Fixed(2),
                Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Without an address label the header row is simply left out.
                own.addressLabel?.let { label ->
                    item(span = fullLine) { Text(label, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall) }
                }
                if (own.items.isEmpty()) {
                    // An empty own list gets a full-width row, and the city section can still
                    // follow it.
                    item(span = fullLine, content = ComposableSingletonsCctvScreen.noOwnCameras)
                }
                // Keys are camera ids, so ids within the own list must be unique, since a lazy
                // grid rejects duplicate keys.
                items(own.items.size, key = { own.items[it].id }) { CctvGridItem(own.items, it, onPlay, context) }
                if (city.value.isNotEmpty()) {
                    item(span = fullLine, content = ComposableSingletonsCctvScreen.cityCamerasHeader)
                    // The prefix keeps city keys apart from own camera ids in the same grid.
                    items(city.value.size, key = { "city-${city.value[it].id}" }) { CctvGridItem(city.value, it, onPlay, context) }
                }
            }
        }
    }
}

/** One camera: preview, online state and name; a tap plays it. */
@Composable
fun CameraCard(cam: CameraDto, onClick: () -> Unit) {
    Card(onClick = onClick, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        // The preview URL is preferred, and the frame URL is used only when the preview is null.
        AsyncImage(
            model = resolveApiUrl(cam.previewUrl ?: cam.frameUrl),
            contentDescription = cam.name,
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
            contentScale = ContentScale.Crop,
        )
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OnlineDot(online = cam.online)
            Text(cam.name, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Plays the camera's stream; a camera without one gets a short message instead. */
internal fun playCamera(onPlay: (String, String) -> Unit, context: Context, cam: CameraDto) {
    // When the stream URL resolves to null, a short toast appears and onPlay is not called.
    val url = resolveApiUrl(cam.streamUrl)
    if (url != null) onPlay(url, cam.name)
    else Toast.makeText(context, "У камеры нет трансляции", Toast.LENGTH_SHORT).show()
}
