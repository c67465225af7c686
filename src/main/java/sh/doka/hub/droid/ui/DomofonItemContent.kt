/*
 * Renders one object card in Compose. The card has a preview image that starts playback when a
 * stream link resolves, an online dot with the name, the last-open time and an open control.
 * DomofonItem wraps DomofonItemContent in a surface-coloured Card and passes the status and
 * handlers through unchanged. The content reads only the object's fields and the status string,
 * and keeps no state beyond a remembered click action.
 */
package sh.doka.hub.droid.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import sh.doka.hub.droid.DomofonObjectDto
import sh.doka.hub.droid.resolveApiUrl

/**
 * Draws one object card. The screen's open status for the object and its open handler drive the
 * card's button.
 */
@Composable
fun DomofonItem(obj: DomofonObjectDto, status: String?, onOpen: () -> Unit, onPlay: (String, String) -> Unit) {
  Card(
    colors = CardDefaults.cardColors(
      containerColor = MaterialTheme.colorScheme.surface
    ),
    content = {
      DomofonItemContent(obj, onPlay = onPlay, status, onOpen)
    },
  )
}

/**
 * The status decides the open control: "opened" shows a confirmation text instead of the button,
 * "opening" puts the button into its loading state, and any other value, including null, shows a
 * plain open button.
 */
@Composable
fun DomofonItemContent(
  obj: DomofonObjectDto,
  onPlay: (streamUrl: String, title: String) -> Unit,
  status: String?,
  onOpen: () -> Unit,
) {
  Column(modifier = Modifier.padding(16.dp)) {
    // The image block is shown only when previewUrl is non-null, but frameUrl wins as the image
    // source when present, so frameUrl "a" with previewUrl "b" loads "a".
    if (obj.previewUrl != null) {
      val resolvedStreamUrl = resolveApiUrl(obj.streamUrl)
      val previewFull = resolveApiUrl(obj.frameUrl ?: obj.previewUrl)
      AsyncImage(
        model = previewFull,
        contentDescription = obj.name,
        modifier = Modifier
          .fillMaxWidth()
          .aspectRatio(16f / 9f)
          .clip(RoundedCornerShape(12.dp))
          .then(
            if (resolvedStreamUrl != null) {
              // Keyed on the handler, URL and object, so the click action is rebuilt only when one
              // of them changes; when resolveApiUrl returns null the image gets no click at all.
              val playAction = remember(onPlay, resolvedStreamUrl, obj) {
                DomofonPlayAction(onPlay, resolvedStreamUrl, obj)
              }
              Modifier.clickable(onClick = playAction)
            } else Modifier,
          ),
        contentScale = ContentScale.Crop,
      )
      Spacer(Modifier.height(12.dp))
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
      OnlineDot(online = obj.online)
      Spacer(Modifier.width(8.dp))
      // weight(1f) gives the name the row's remaining width after the dot and spacer.
      Text(obj.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
    }
    // The last-open line is left out when lastOpenAt is null.
    obj.lastOpenAt?.let {
      Text(
        "Открывали: ${formatEventTime(it)}",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
    // Objects with canOpen false get neither the spacer nor the open control.
    if (obj.canOpen) {
      Spacer(Modifier.height(12.dp))
      when (status) {
        "opened" -> Text("Открыто ✓", color = Color(0xFF2FBF71), fontWeight = FontWeight.Bold)
        else -> {
          DsBlockButton(
            "Открыть",
            onOpen,
            modifier = Modifier.fillMaxWidth(),
            loading = status == "opening",
          )
        }
      }
    }
  }
}
