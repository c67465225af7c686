/*
 * Renders one DomofonEventDto as a Material 3 card on the theme's surface colour, leaving the card
 * body to DomofonEventColumnContent.
 */
package sh.doka.hub.droid.ui

import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import sh.doka.hub.droid.DomofonEventDto

// ═══════════════════════════════════════════════════════════════════════════
//  Events
// ═══════════════════════════════════════════════════════════════════════════

/** One event card; each card uses the theme surface colour. */
@Composable
fun EventItem(e: DomofonEventDto) {
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        // DomofonEventColumnContent(e) returns something callable, and the trailing () invokes it
        // inside the card's content block.
        DomofonEventColumnContent(e)()
    }
}
