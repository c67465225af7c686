package sh.doka.hub.droid.ui

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import sh.doka.hub.droid.CameraDto

class CctvGridItem(
    private val items: List<CameraDto>,
    private val onPlay: (CameraDto, CameraDto) -> Unit,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Index must lie within items.
        val dto = items[index]
        // Keyed on dto, onPlay and context, so the handler is rebuilt when a slot shows another
        // camera.
        val onClick = remember(onPlay, context, dto) { CctvPlayClick(dto, onPlay, context) }
        CameraCard(dto, onClick)
    }
}
