/*
 * Adapts a two-argument play callback into a no-argument one, fixing the stream and the object's
 * name.
 */
package sh.doka.hub.droid.ui

import sh.doka.hub.droid.DomofonObjectDto

internal class DomofonPlayAction(
    private val onPlay: (String, String) -> Unit,
    private val stream: String,
    private val obj: DomofonObjectDto,
) : () -> Unit {
    override fun invoke() = onPlay(stream, obj.name)
}
