/*
 * A black FrameLayout fills itself with a PlayerView that shows no controls and takes no focus.
 * attachPlayer and detachPlayer only swap the PlayerView's player, and clearPlayer does the same
 * as detachPlayer.
 */
package dev.garletia.firetvupdates

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

class EmbeddedPlayer(context: Context) : FrameLayout(context) {
    val videoView = PlayerView(context).apply {
        useController = false
        // Not focusable, so D-pad focus passes over the video area.
        isFocusable = false
        setBackgroundColor(Color.BLACK)
        contentDescription = "Area de video Guinho Play TV"
    }

    init {
        setBackgroundColor(Color.BLACK)
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    @OptIn(UnstableApi::class)
    fun attachPlayer(player: ExoPlayer) {
        videoView.player = player
    }

    @OptIn(UnstableApi::class)
    fun detachPlayer() {
        videoView.player = null
    }

    fun clearPlayer() {
        detachPlayer()
    }
}
