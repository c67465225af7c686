/*
 * Builds a player from the intent's "url" extra in onCreate. It overlays the "title" extra as
 * white, padded text in a frame layout, and releases the player in onDestroy.
 */
package sh.doka.hub.droid

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * Full-screen stream player: plays the "url" extra with the "title" extra above it.
 */
class PlayerActivity : Activity() {
    private lateinit var player: ExoPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        player = ExoPlayer.Builder(this).build().apply {
            // A missing "url" extra becomes an empty string rather than null.
            setMediaItem(MediaItem.fromUri(intent.getStringExtra("url").orEmpty()))
            // Set before prepare(), so playback starts by itself as soon as enough media has
            // buffered.
            playWhenReady = true
            prepare()
        }
        setContentView(FrameLayout(this).apply {
            addView(PlayerView(context).also { it.player = player })
            addView(TextView(context).apply {
                text = intent.getStringExtra("title")
                setTextColor(Color.WHITE)
                setPadding(48, 48, 48, 48)
            })
        })
    }

    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }
}
