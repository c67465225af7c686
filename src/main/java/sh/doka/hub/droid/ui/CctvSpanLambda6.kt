/*
 * Gives the grid a span lambda of scope and index alone by fetching the camera from items and
 * forwarding all three; an out-of-range index throws from that lookup.
 */
package sh.doka.hub.droid.ui

private class CctvSpanLambda6(
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int, sh.doka.hub.droid.CameraDto) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<sh.doka.hub.droid.CameraDto>,
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    override fun invoke(
        scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope,
        i: Int,
    ): androidx.compose.foundation.lazy.grid.GridItemSpan = span(scope, i, items[i])
}
