package sh.doka.hub.droid.call

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Releases the player and its listener when the composable leaves. */
internal class CallPlayerDisposable(
    private val player: ExoPlayer,
    private val listener: StreamReadyListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Detach before release, since a released player must not be used again.
        player.removeListener(listener)
        player.release()
    }
}
