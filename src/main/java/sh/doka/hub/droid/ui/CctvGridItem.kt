/*
 * Shows the camera at index as a CameraCard in a lazy grid cell.
 */
package sh.doka.hub.droid.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyGridItemScope.CctvGridItem(
    items: List<sh.doka.hub.droid.CameraDto>,
    index: Int,
    onPlay: (String, String) -> Unit,
    context: android.content.Context,
) {
    val cam = items[index]
    // Keyed on all three inputs, so the click action is rebuilt only when one of them changes.
    val play = remember(cam, onPlay, context) { CameraPlayAction(cam, onPlay, context) }
    CameraCard(cam = cam, onClick = play)
}
