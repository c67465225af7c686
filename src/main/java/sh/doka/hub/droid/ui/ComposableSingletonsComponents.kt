/*
 * Holds the retry label as one shared composable lambda with a RowScope receiver, so it fits a
 * Material3 button's content slot.
 */
package sh.doka.hub.droid.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsComponents {
  // Label of the retry button
  internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text("Повторить")
  }
}
