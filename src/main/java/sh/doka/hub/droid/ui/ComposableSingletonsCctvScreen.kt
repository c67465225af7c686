/*
 * Supplies two fixed composable lambdas for lazy grid cells: a muted note for an address with no
 * own cameras, and a bold, top-padded header opening the city cameras section.
 */
package sh.doka.hub.droid.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Holding the lambdas as object vals builds each one only once, so every caller shares the same
 * instance.
 */
object ComposableSingletonsCctvScreen {
  // Shown when the address has no cameras of its own
  internal val noOwnCameras: @Composable LazyGridItemScope.() -> Unit = {
    Text("У адреса пока нет своих камер", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
  }
  // Header of the city cameras section
  internal val cityCamerasHeader: @Composable LazyGridItemScope.() -> Unit = {
    Text("Городские камеры", modifier = Modifier.padding(top = 8.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
  }
}
