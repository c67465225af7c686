/*
 * Binds one domofon object and the screen state into a no-argument callback that opens that
 * object.
 */
package sh.doka.hub.droid.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import kotlinx.coroutines.CoroutineScope

import sh.doka.hub.droid.DomofonObjectDto

internal class DomofonOpenAction(
    private val obj: DomofonObjectDto,
    private val openState: SnapshotStateMap<String, String>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onAuthExpired: () -> Unit,
    private val objects: MutableState<List<DomofonObjectDto>?>,
    private val error: MutableState<String?>,
) : () -> Unit {
    /**
     * Each invocation hands all seven captured values to openDomofon, so repeated calls share one
     * state map and scope.
     */
    override fun invoke() =
        openDomofon(openState, scope, context, onAuthExpired, objects, error, obj)
}
