package sh.doka.hub.droid.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import sh.doka.hub.droid.DomofonEventDto

// ═══════════════════════════════════════════════════════════════════════════
//  Events
// ═══════════════════════════════════════════════════════════════════════════

private class DomofonEventCardItem(
    private val items: List<DomofonEventDto>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items; the lazy list's item count must equal items.size. Each
        // card uses the theme surface colour.
        val e = items[index]
        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
            DomofonEventCardContent(e)
        }
    }
}
