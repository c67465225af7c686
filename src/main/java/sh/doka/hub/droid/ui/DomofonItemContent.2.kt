package sh.doka.hub.droid.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import sh.doka.hub.droid.DomofonObjectDto

/**
 * Draws one object card at a list position. The shared open, objects and error state is handed to
 * the card so it can update it.
 */
private class DomofonItemContent(
    private val items: List<DomofonObjectDto>,
    private val onPlay: (maxWidth: Dp, maxHeight: Dp) -> Unit,
    private val openState: SnapshotStateMap<String, Boolean>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val onAuthExpired: () -> Unit,
    private val objectsState: MutableState<List<DomofonObjectDto?>?>,
    private val errorState: MutableState<String?>,
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be within items, or this throws.
        val obj = items[index]
        // Sets the container to the surface color instead of the card's default.
        Card(
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            ),
            content = DomofonCardContent(
                obj,
                onPlay = onPlay,
                openState,
                coroutineScope,
                context,
                onAuthExpired,
                objectsState,
                errorState,
            ),
        )
    }
}
