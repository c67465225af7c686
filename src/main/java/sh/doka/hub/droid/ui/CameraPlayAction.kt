/*
 * Turns one camera, play callback and context into a no-argument action that calls playCamera.
 */
package sh.doka.hub.droid.ui

internal class CameraPlayAction(
    private val cam: sh.doka.hub.droid.CameraDto,
    private val onPlay: (String, String) -> Unit,
    private val context: android.content.Context,
) : () -> Unit {
    override fun invoke() { playCamera(onPlay, context, cam) }
}
