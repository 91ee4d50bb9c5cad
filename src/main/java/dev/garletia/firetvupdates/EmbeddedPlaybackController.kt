/*
 * Owns one lazily built ExoPlayer and the EmbeddedPlayer view that shows it, linking them
 * whichever arrives first. preparePlayer builds the player once and hands it to any attached view,
 * while attach passes an existing player to a new view after unhooking the old view. stop clears
 * the media but keeps the player. release also detaches the view and drops the player, so a later
 * preparePlayer builds a fresh one.
 */
package dev.garletia.firetvupdates

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter

internal class EmbeddedPlaybackController(private val context: Context) {
    private var player: ExoPlayer? = null
    private var view: EmbeddedPlayer? = null

    fun attach(target: EmbeddedPlayer) {
        // Unhooks the previous view first, so the old view stops rendering the shared player.
        view?.detachPlayer()
        view = target
        player?.let { active ->
            target.attachPlayer(active)
        }
    }

    fun detach() {
        view?.detachPlayer()
        view = null
    }

    fun stop() {
        player?.stop()
        player?.clearMediaItems()
    }

    fun release() {
        detach()
        player?.release()
        player = null
    }

    @OptIn(UnstableApi::class)
    fun preparePlayer() {
        // A released player is null, so after release this builds a new player.
        if (player != null) return
        // Caps video at 1280x720 and 2.5 Mbps, and with exceeding disabled a track over these
        // limits is not picked even when no track fits.
        val trackSelector = DefaultTrackSelector(context, AdaptiveTrackSelection.Factory()).apply {
            setParameters(
                buildUponParameters()
                    .setForceLowestBitrate(false)
                    .setForceHighestSupportedBitrate(false)
                    .setMaxVideoSize(1280, 720)
                    .setMaxVideoBitrate(2_500_000)
                    .setExceedVideoConstraintsIfNecessary(false)
            )
        }
        val profile = StabilityTuning.profile(false)
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                profile.minMs,
                profile.maxMs,
                profile.startupMs,
                profile.rebufferMs
            )
            .setTargetBufferBytes(profile.bytes)
            .setPrioritizeTimeOverSizeThresholds(false)
            .build()
        // The bandwidth estimate starts at 1 Mbps and resets when the network type changes, so
        // early track choices stay modest.
        val bandwidthMeter = DefaultBandwidthMeter.Builder(context.applicationContext)
            .setInitialBitrateEstimate(1_000_000)
            .setResetOnNetworkTypeChange(true)
            .build()
        val created = ExoPlayer.Builder(
            context,
            DefaultRenderersFactory(context).setEnableDecoderFallback(true)
        )
            .setTrackSelector(trackSelector)
            .setBandwidthMeter(bandwidthMeter)
            .setLoadControl(loadControl)
            .setReleaseTimeoutMs(500)
            .build()
        // Passing true lets the player manage audio focus itself.
        created.setAudioAttributes(AudioAttributes.DEFAULT, true)
        created.setHandleAudioBecomingNoisy(true)
        // Preparing never starts playback, so callers must set playWhenReady themselves.
        created.playWhenReady = false
        player = created
        // Covers a view that was attached before any player existed.
        view?.attachPlayer(created)
    }

    fun isActive(): Boolean = player != null
}
