package sh.doka.hub.droid.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Neither lambda reads outside state, so one instance of each serves every recomposition. The
 * events header carries its own 8dp top spacing through a Spacer.
 */
object ComposableSingletonsDomofonScreen {
  // Screen title
  internal val domofonTitle: @Composable LazyItemScope.() -> Unit = {
    Text("Домофон", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
  }
  // Header of the events section
  internal val eventsHeader: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
    Text("События", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
  }
}

/** Screen title item of the domofon list. */
@Composable
fun LazyItemScope.DomofonHeader() = ComposableSingletonsDomofonScreen.domofonTitle(this)

/** Events section header item of the domofon list. */
@Composable
fun LazyItemScope.EventsHeader() = ComposableSingletonsDomofonScreen.eventsHeader(this)
