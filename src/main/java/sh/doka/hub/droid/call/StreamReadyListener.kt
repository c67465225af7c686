package sh.doka.hub.droid.call

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

/** Flips [streamReady] once the player renders its first frame. */
internal class StreamReadyListener(private val streamReady: MutableState<Boolean>) : Player.Listener {
    override fun onRenderedFirstFrame() {
        // Only ever set to true; nothing here resets it for another stream.
        streamReady.value = true
    }
}
