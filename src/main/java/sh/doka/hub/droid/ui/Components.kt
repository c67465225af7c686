/*
 * Provides two small stateless building blocks: an error block with a retry action, and an 8dp
 * status dot. Only the dot's color depends on the online flag.
 */
package sh.doka.hub.droid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Load failure: the message and a retry button. */
@Composable
fun ErrorState(message: String, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The message is centered and tinted with the Material error color, so it follows
        // whichever light or dark scheme the theme has set.
        Text(message, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        Button(onClick = onRetry, content = ComposableSingletonsComponents.retryLabel)
    }
}

/** Online state: a green dot when online, a faint one otherwise. */
@Composable
fun OnlineDot(online: Boolean) {
    Box(Modifier.size(8.dp).background(if (online) Color(0xFF2FBF71) else ds.textSubtle, CircleShape))
}
