/*
 * Renders one event as a padded horizontal row. An optional cropped thumbnail sits on the left,
 * and a text stack sits on the right with the title, an optional subtitle tinted by status, and
 * the formatted time. Everything shown comes from the DomofonEventDto given at construction.
 */
package sh.doka.hub.droid.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import sh.doka.hub.droid.DomofonEventDto
import sh.doka.hub.droid.resolveApiUrl

/**
 * Body of an event card: optional 56 dp preview on the left, text column on the right. Layout
 * comes from the inner Row.
 */
internal class DomofonEventColumnContent(private val event: DomofonEventDto) {
    /**
     * As an operator, it lets callers write DomofonEventColumnContent(event)() from inside a
     * composable scope.
     */
    @Composable
    operator fun invoke() {
        // Превью (если есть) слева + текст справа.
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no frame URL, both the image and its 12 dp gap are skipped, so the text starts
            // right at the 12 dp padding.
            if (event.frameUrl != null) {
                // The frame URL goes through resolveApiUrl before Coil loads it. Crop fills the 56
                // dp square, and the 8 dp rounded clip then trims the corners.
                AsyncImage(
                    model = resolveApiUrl(event.frameUrl),
                    contentDescription = null,
                    modifier = Modifier
                        .size(56.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(12.dp))
            }
            // weight(1f) gives the text column all remaining width. With a preview, that is the
            // row width minus 24 dp of padding minus 68 dp for the image and spacer.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = event.title,
                    fontWeight = FontWeight.SemiBold,
                )
                // The status match is exact and case-sensitive. Any other value, such as "OK" or
                // null, falls back to onSurfaceVariant.
                val subtitleColor = when (event.status) {
                    "ok" -> Color(0xFF2FBF71)
                    "waiting" -> PgOrange
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                }
                if (event.subtitle != null) {
                    Text(
                        text = event.subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = subtitleColor,
                    )
                }
                // The time always uses the muted color, whatever the status.
                Text(
                    text = formatEventTime(event.at),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
