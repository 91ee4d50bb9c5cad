/*
 * Plays one authorized media sample full-screen on a TV with ExoPlayer, a row of D-pad buttons and
 * a health tick that runs once a second. onStart calls resetSession, which builds a fresh recovery
 * budget, origin plan and (unless kept) metrics, then calls prepareCurrent to attach a new or
 * reused player, its listeners and a media source. Failures from player callbacks and from the
 * tick's stall checks go to recover, which either schedules a delayed prepareCurrent or stops
 * playback and enables the retry button. Each attempt takes a token from epoch, and its callbacks
 * check epoch.accepts(token) before touching UI or metrics. onStop and onDestroy call release,
 * which keeps the position for the next start.
 */
package dev.garletia.firetvupdates

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.window.OnBackInvokedDispatcher
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.PlaybackException
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import androidx.media3.ui.PlayerView
import java.util.concurrent.atomic.AtomicLong

class PlaybackActivity : Activity() {
    private lateinit var item: AuthorizedMedia
    private var player: ExoPlayer? = null
    private var listener: Player.Listener? = null
    private var analytics: AnalyticsListener? = null
    private var frameListener: VideoFrameMetadataListener? = null
    private lateinit var video: PlayerView
    private lateinit var status: TextView
    private lateinit var retry: Button
    private lateinit var play: Button
    private lateinit var liveButton: Button
    private lateinit var loading: ProgressBar
    private lateinit var stats: TextView
    private val buttons = mutableListOf<Button>()
    private val epoch = SelectionEpoch()
    /**
     * Passed to every SampleDataSource the player creates, so all attempts of this activity share
     * one gate.
     */
    private val gate = MediaRequestGate(4)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * elapsedRealtime is monotonic, so the debounce windows and frame ages below are unaffected by
     * wall-clock changes.
     */
    private val clock = { SystemClock.elapsedRealtime() }
    private val watchdog = PlaybackWatchdog(clock)
    /**
     * Volatile because it is also read inside the lambdas handed to the load error policy.
     */
    @Volatile private var foreground = false
    private var position = 0L
    private var lastPosition = 0L
    /**
     * Written by the frame metadata listener, which ExoPlayer calls off the main thread, and read
     * by tick. prepareCurrent swaps in a new instance per attempt, so a late write from an old
     * attempt lands on the discarded one.
     */
    private var lastFrame = AtomicLong(0L)
    private var attemptStart = 0L
    @Volatile private var continuePlaying = true
    private var runtimeLive = false
    private var hasVideo = false
    /**
     * runtimeLive value the current player's buffer profile was built with; null while no player
     * exists.
     */
    private var profileLive: Boolean? = null
    /**
     * Scheduled retry from recover; while non-null, new recover calls return early and listeners
     * leave the retry countdown text alone.
     */
    private var pending: Runnable? = null
    /**
     * Token of the latest prepareCurrent; toggle and the media keys compare it with epoch to tell
     * whether that attempt was abandoned.
     */
    private var attemptToken = 0L
    private var budget: RecoveryBudget? = null
    private var origins: OriginPlan? = null
    private var lastSelection = 0L
    private var lastManualAt: Long? = null
    private var metrics: StabilityMetrics? = null
    private var lastMetricWrite = 0L
    private lateinit var store: LocalStabilityStore
    private val gold = Color.rgb(221, 187, 117)

    /**
     * Runs on the main looper while foreground. The stall checks are skipped while a retry is
     * pending or the player holds an error, but the stats line is still refreshed.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!foreground || isFinishing || isDestroyed) return
            val active = player
            val recovery = budget
            val stability = metrics
            if (active != null && recovery != null && stability != null && pending == null && active.playerError == null) {
                val wantsPlayback = active.playWhenReady
                val suppressed = active.playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE
                // Reports buffering only when the player wants to play and nothing suppresses
                // playback, so paused or suppressed buffering is not reported as buffering.
                stability.state(active.playbackState == Player.STATE_BUFFERING && wantsPlayback && !suppressed)
                val fault = watchdog.inspect(
                    PlaybackObservation(
                        wantsPlayback,
                        suppressed,
                        active.playbackState == Player.STATE_BUFFERING,
                        active.playbackState == Player.STATE_READY,
                        active.currentPosition,
                        active.totalBufferedDuration
                    ),
                    recovery.quietUntil()
                )
                // Time since the last rendered frame, or since the attempt started when none was rendered yet.
                val frameAge = if (lastFrame.get() > 0L) clock() - lastFrame.get() else clock() - attemptStart
                // Second stall signal from rendered frames. For example, with no frame yet and an
                // attempt started 7 s ago, frameAge is 7000 ms.
                val renderedStall = FrameHealth.stalled(
                    hasVideo,
                    wantsPlayback,
                    suppressed,
                    active.playbackState == Player.STATE_READY,
                    frameAge,
                    clock(),
                    recovery.quietUntil()
                )
                if (fault != null || renderedStall) {
                    // A watchdog fault is kept as reported; a frame stall alone becomes STALLED.
                    val detected = fault ?: StreamFault.STALLED
                    stability.fault(detected)
                    recover(FailureInfo(detected))
                } else if (active.isPlaying && active.currentPosition != lastPosition) {
                    recovery.progress()
                    lastPosition = active.currentPosition
                }
            }
            stability?.snapshot()?.let {
                stats.text = it.text()
                // Stats text updates every tick, but the store is written at most once per 15 s,
                // about every 15th tick.
                if (clock() - lastMetricWrite >= 15_000L) {
                    store.save(it)
                    lastMetricWrite = clock()
                }
            }
            // Reposts itself; onResume removes any queued copy before posting so only one chain
            // runs.
            handler.postDelayed(this, 1_000L)
        }
    }

    /**
     * Adding 0.5 rounds to the nearest pixel, e.g. 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
    private fun label(value: String, size: Float = 16f) = TextView(this).apply {
        text = value; textSize = size; setTextColor(Color.WHITE); setPadding(dp(8), dp(5), dp(8), dp(5))
    }

    /**
     * Each call appends the button to buttons, so the order of action calls sets both the row
     * order and the focus chain built by wire. Generated ids let nextFocus ids refer to it.
     */
    private fun action(value: String, onClick: () -> Unit) = Button(this).apply {
        text = value; isAllCaps = false; isFocusable = true; id = View.generateViewId(); minHeight = dp(48)
        // The focused state is added first because a StateListDrawable uses the first matching
        // state; the empty state matches everything.
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), GradientDrawable().apply {
                setColor(gold); setStroke(dp(3), Color.WHITE); cornerRadius = dp(8).toFloat()
            })
            addState(intArrayOf(), GradientDrawable().apply { setColor(Color.LTGRAY); cornerRadius = dp(8).toFloat() })
        }
        setTextColor(Color.BLACK)
        setOnClickListener { onClick() }
        buttons += this
    }

    /**
     * Chains only visible, enabled buttons left to right; the end buttons point to themselves and
     * up/down stay on the button, so the D-pad cannot leave the row. Callers rerun it after
     * changing retry or liveButton. With retry disabled and the live button gone, Pausar's right
     * neighbour is Anterior.
     */
    fun wire() {
        val visible = buttons.filter { it.visibility == View.VISIBLE && it.isEnabled }
        visible.forEachIndexed { index, button ->
            button.nextFocusLeftId = visible[maxOf(0, index - 1)].id
            button.nextFocusRightId = visible[minOf(visible.lastIndex, index + 1)].id
            button.nextFocusUpId = button.id
            button.nextFocusDownId = button.id
        }
    }

    /**
     * The saved sample id wins over the intent extra. An unknown or unauthorized sample finishes
     * at once, leaving item uninitialized, which is why the lifecycle methods check
     * ::item.isInitialized. No player is made here; onStart does that.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val restored = savedInstanceState?.getString("sampleId")
        val requested = restored ?: intent.getStringExtra("sampleId")
        val sample = AuthorizedSamples.find(requested)
        if (sample == null || !PlaybackPolicy.authorize(sample)) { finish(); return }
        item = sample
        position = savedInstanceState?.getLong("position") ?: 0L
        // A negative saved position is clamped to 0.
        position = position.coerceAtLeast(0L)
        continuePlaying = savedInstanceState?.getBoolean("play") ?: true
        // The saved live flag wins, since playback may have discovered that a sample marked as VOD
        // is live.
        runtimeLive = savedInstanceState?.getBoolean("live") ?: sample.live
        store = LocalStabilityStore(applicationContext)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(5, 12, 23)); setPadding(dp(32), dp(14), dp(32), dp(14))
            addView(label("GUINHO PLAY TV · 0.11.1 · ESTABILIDADE EM HOMOLOGAÇÃO", 17f))
        }
        video = PlayerView(this).apply { useController = false; isFocusable = false; contentDescription = "Vídeo técnico autorizado" }
        // Height 0 with weight 1 gives the video all space left after the other rows.
        root.addView(video, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            loading = ProgressBar(context)
            addView(loading, LinearLayout.LayoutParams(dp(26), dp(26)))
            status = label("Carregando amostra autorizada…", 14f); status.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            addView(status, LinearLayout.LayoutParams(0, -2, 1f))
        })
        val controls = LinearLayout(this)
        action("Voltar") { finish() }
        play = action("Pausar") { toggle() }
        retry = action("Tentar novamente") { manualRetry() }
        // Stays hidden until the playback listener sees a live media item.
        liveButton = action("Ao vivo") { player?.seekToDefaultPosition() }.apply { visibility = View.GONE }
        action("Anterior") { switchSample(-1) }
        action("Próxima") { switchSample(1) }
        action("Métricas") {
            AlertDialog.Builder(this)
                .setTitle("Diagnóstico local · sem telemetria")
                .setMessage("${metrics?.snapshot()?.text() ?: "Aguardando reprodução"}\n\nSomente última sessão em armazenamento privado; sem URLs ou credenciais. Não comprova a causa física de uma falha.")
                .setPositiveButton("Fechar", null).show()
        }
        // Buttons enter the row in the order the action calls created them.
        buttons.forEach { controls.addView(it, LinearLayout.LayoutParams(-2, dp(46)).apply { rightMargin = dp(8) }) }
        root.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false; addView(controls)
        })
        stats = label("Métricas locais aguardando primeiro quadro.", 10f).apply {
            maxLines = 3
            ellipsize = TextUtils.TruncateAt.END
        }
        root.addView(stats)
        root.addView(label("Somente amostras técnicas. Anterior/Próxima não são canais comerciais. Qualidade automática limitada a 720p/2,5 Mbps.", 10f))
        // wire must follow the action calls, since it links the buttons already in the list.
        setContentView(root); wire(); play.requestFocus()
        // On API 33 and later, back goes through this callback, which just finishes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) { finish() }
        }
    }

    private fun cancelPending() { pending?.let(handler::removeCallbacks); pending = null }

    /**
     * Removes the three listeners from a player that may be reused, so its events stop reaching
     * the previous attempt's closures.
     */
    private fun detach(active: ExoPlayer) {
        listener?.let(active::removeListener)
        analytics?.let(active::removeAnalyticsListener)
        frameListener?.let(active::clearVideoFrameMetadataListener)
        listener = null; analytics = null; frameListener = null
    }

    /**
     * Cancels any scheduled retry, advances epoch and closes the old budget before building new
     * state. Unless keepMetrics is set, the old metrics are marked not buffering and saved before
     * being replaced. A manual retry keeps them so its counters continue.
     */
    private fun resetSession(keepMetrics: Boolean = false) {
        cancelPending()
        epoch.next()
        budget?.close()
        watchdog.reset()
        if (!keepMetrics) {
            metrics?.state(false)
            metrics?.snapshot()?.let(store::save)
            metrics = StabilityMetrics(item.id, clock)
        }
        budget = RecoveryBudget(clock)
        origins = ReviewedOriginRegistry.CURRENT.plan(item)
        prepareCurrent()
    }

    /**
     * Adaptive video is capped at 1280x720 and 2.5 Mbps, and the selector may not exceed those
     * caps when nothing fits. Buffer sizes come from the live or VOD profile, and profileLive
     * records which one was used. Bandwidth estimation starts at 1 Mbps and resets when the
     * network type changes.
     */
    private fun createPlayer(): ExoPlayer {
        val selector = DefaultTrackSelector(this, AdaptiveTrackSelection.Factory())
        selector.setParameters(selector.buildUponParameters()
            .setForceLowestBitrate(false)
            .setForceHighestSupportedBitrate(false)
            .setMaxVideoSize(1280, 720)
            .setMaxVideoBitrate(2_500_000)
            .setExceedVideoConstraintsIfNecessary(false))
        val profile = StabilityTuning.profile(runtimeLive)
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
        val bandwidth = DefaultBandwidthMeter.Builder(applicationContext)
            .setInitialBitrateEstimate(1_000_000L)
            .setResetOnNetworkTypeChange(true)
            .build()
        profileLive = runtimeLive
        return ExoPlayer.Builder(this, DefaultRenderersFactory(this).setEnableDecoderFallback(true))
            .setTrackSelector(selector)
            .setBandwidthMeter(bandwidth)
            .setLoadControl(loadControl)
            .setReleaseTimeoutMs(500)
            .build().apply {
                // The true flag lets ExoPlayer manage audio focus itself.
                setAudioAttributes(AudioAttributes.DEFAULT, true)
                // Pauses when audio output becomes noisy, e.g. headphones are unplugged.
                setHandleAudioBecomingNoisy(true)
            }
    }

    /**
     * A new token is taken before the budget, metrics and origins checks, so even an early return
     * there already fails the accepts check of the previous attempt's callbacks.
     */
    fun prepareCurrent() {
        if (!foreground || isFinishing) return
        cancelPending(); val token = epoch.next(); attemptToken = token
        val recovery = budget ?: return
        val stability = metrics ?: return
        val sourceOrigins = origins ?: return
        var reused = player
        // A reused player is detached, stopped and emptied before it receives the new source.
        reused?.let { detach(it); it.stop(); it.clearMediaItems() }
        // The buffer profile depends on live/VOD, so a mismatched player is rebuilt.
        if (reused != null && profileLive != runtimeLive) {
            video.player = null
            reused.release()
            reused = null
        }
        val active = reused ?: createPlayer().also { player = it; video.player = it }
        val requestId = "${item.id}:$token"
        // Shared guard for every callback of this attempt: current token and activity still alive.
        val accepted = { epoch.accepts(token) && !isFinishing && !isDestroyed }
        // Per-attempt state is reset before prepare, so the tick measures frame age from this
        // attempt's start.
        attemptStart = clock(); lastFrame = AtomicLong(0L); hasVideo = false; lastPosition = position; watchdog.reset()
        val frameSignal = lastFrame
        status.text = "${item.title} · ${PlaybackPolicy.message(PlaybackPhase.LOADING)}"
        loading.visibility = View.VISIBLE; retry.isEnabled = false; window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); wire()
        // Each DataSource the factory makes shares the gate and this attempt's guard; its failures
        // are recorded only while the attempt is current.
        val base = DataSource.Factory { SampleDataSource(gate, accepted) { failure -> if (accepted()) stability.fault(failure.kind) } }
        val mediaSources = DefaultMediaSourceFactory(base)
            .setLoadErrorHandlingPolicy(
                BoundedLoadPolicy(recovery, stability, { accepted() && foreground && continuePlaying }) {
                    sourceOrigins.hasAlternate()
                }
            )
        // The media id pairs the sample id with the token, e.g. sample X on token 7 gives "X:7".
        val builder = MediaItem.Builder().setMediaId(requestId).setUri(sourceOrigins.current())
            .setMimeType(if (item.protocol == MediaProtocol.HLS) MimeTypes.APPLICATION_M3U8 else MimeTypes.APPLICATION_MPD)
        // For live streams, ExoPlayer may vary speed between 0.97x and 1.03x to hold its target
        // live offset.
        if (runtimeLive) {
            builder.setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder()
                    .setMinPlaybackSpeed(0.97f)
                    .setMaxPlaybackSpeed(1.03f)
                    .build()
            )
        }
        active.setMediaSource(mediaSources.createMediaSource(builder.build()))
        val playbackListener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (!accepted()) return
                stability.state(state == Player.STATE_BUFFERING && continuePlaying && active.playWhenReady)
                if (state == Player.STATE_BUFFERING) recovery.issue()
                // READY restarts the frame-age clock so time spent loading is not judged as a
                // render stall.
                if (state == Player.STATE_READY) { lastFrame.set(0L); attemptStart = clock() }
                loading.visibility = if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
                // While a retry is pending, the status keeps recover's countdown text instead of
                // the phase.
                if (pending == null) status.text = "${item.title} · ${PlaybackPolicy.message(when (state) {
                    Player.STATE_BUFFERING -> PlaybackPhase.LOADING
                    Player.STATE_ENDED -> PlaybackPhase.ENDED
                    else -> if (active.isPlaying) PlaybackPhase.PLAYING else PlaybackPhase.PAUSED
                })}"
                liveButton.visibility = if (active.isCurrentMediaItemLive) View.VISIBLE else View.GONE; wire()
            }
            // A sample started as VOD that turns out live flips runtimeLive, drops the position
            // and prepares again on a posted call, so the player is rebuilt with the live buffer
            // profile outside its own callback.
            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                if (accepted() && active.isCurrentMediaItemLive && !runtimeLive) {
                    runtimeLive = true; position = 0L
                    handler.post { if (accepted() && foreground) prepareCurrent() }
                }
            }
            override fun onTracksChanged(tracks: Tracks) {
                if (!accepted()) return
                // Video tracks that exist but none selected, for instance when none fits the
                // selector caps, are treated as a FORMAT fault; recovery is posted, not run inside
                // the callback.
                hasVideo = tracks.groups.any { it.type == C.TRACK_TYPE_VIDEO && it.isSelected }
                if (tracks.groups.any { it.type == C.TRACK_TYPE_VIDEO } && !hasVideo) {
                    handler.post {
                        if (accepted()) {
                            stability.fault(StreamFault.FORMAT)
                            recover(FailureInfo(StreamFault.FORMAT))
                        }
                    }
                }
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (!accepted()) return
                play.text = if (isPlaying) "Pausar" else "Reproduzir"
                if (!isPlaying) recovery.issue()
                if (pending == null && active.playbackState == Player.STATE_READY) {
                    status.text = "${item.title} · ${PlaybackPolicy.message(if (isPlaying) PlaybackPhase.PLAYING else PlaybackPhase.PAUSED)}"
                }
                if (isPlaying) { stability.playing(); window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
                else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            override fun onPlayerError(error: PlaybackException) {
                if (!accepted()) return
                val structured = PlayerFailures.player(error)
                // Only errors for which PlayerFailures.transport returns null are recorded here;
                // recover runs for every accepted error.
                if (PlayerFailures.transport(error) == null) stability.fault(structured.kind)
                recover(structured)
            }
        }
        listener = playbackListener
        active.addListener(playbackListener)
        analytics = object : AnalyticsListener {
            override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTime: Long) {
                if (accepted()) stability.firstFrame()
            }

            override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
                if (accepted()) stability.dropped(droppedFrames)
            }

            override fun onVideoInputFormatChanged(
                eventTime: AnalyticsListener.EventTime,
                format: Format,
                decoderReuseEvaluation: DecoderReuseEvaluation?
            ) {
                if (accepted()) stability.format(format.width, format.height, format.bitrate)
            }
        }
        analytics?.let(active::addAnalyticsListener)
        // Writes go to frameSignal, the AtomicLong of this attempt, not whatever lastFrame later
        // holds.
        frameListener = VideoFrameMetadataListener { _, _, _, _ -> if (accepted()) frameSignal.set(clock()) }
        frameListener?.let(active::setVideoFrameMetadataListener)
        // Live starts at the default live position; VOD resumes the saved position.
        if (runtimeLive) active.seekToDefaultPosition() else active.seekTo(position.coerceAtLeast(0L))
        // prepare comes last, after all listeners are attached, so early events reach them.
        active.playWhenReady = continuePlaying; active.prepare()
    }

    /**
     * A pending retry makes further failures return early, so a burst of errors produces one
     * scheduled attempt.
     */
    fun recover(structured: FailureInfo) {
        if (!foreground || pending != null || !continuePlaying || isFinishing) return
        val active = player ?: return; val recovery = budget ?: return; val stability = metrics ?: return; val sourceOrigins = origins ?: return
        // Only network, server and not-found faults can switch origin, and only when another
        // origin exists.
        val recoverable = sourceOrigins.hasAlternate() && structured.kind in setOf(StreamFault.NETWORK, StreamFault.SERVER, StreamFault.NOT_FOUND)
        // With an alternate origin available, a missing resource is budgeted like a server fault.
        val effective = if (recoverable && structured.kind == StreamFault.NOT_FOUND) structured.copy(kind = StreamFault.SERVER) else structured
        // A null step is handled as no retry left.
        val step = recovery.reserve(effective)
        // The position is saved before pausing so the next prepareCurrent resumes where playback
        // failed.
        position = active.currentPosition.coerceAtLeast(0L); active.pause(); stability.state(false); watchdog.reset()
        // Giving up stops playback and advances epoch so this attempt's callbacks go quiet; only a
        // manual retry restarts.
        if (step == null) {
            continuePlaying = false; epoch.next(); active.stop(); loading.visibility = View.GONE; retry.isEnabled = true
            status.text = "${StabilityTuning.message(structured.kind)} Recuperação automática encerrada. Use Tentar novamente."
            wire(); return
        }
        if (recoverable && sourceOrigins.advance(structured.kind)) stability.sourceSwitch()
        stability.retry()
        val token = epoch.next(); loading.visibility = View.VISIBLE; retry.isEnabled = false
        // Seconds use integer division, e.g. a 2500 ms delay shows as 2s; burst is shown out of 4.
        status.text = "${StabilityTuning.message(structured.kind)} Nova tentativa em ${step.delayMs / 1_000}s (${step.burst}/4)."
        // pending is cleared first; the token is checked again because a manual action may have
        // advanced epoch during the delay, in which case only the retry button is re-enabled.
        val task = Runnable { pending = null; if (epoch.accepts(token) && foreground && !isFinishing) prepareCurrent() else if (!isDestroyed) { retry.isEnabled = true; wire() } }
        pending = task; handler.postDelayed(task, step.delayMs); wire()
    }

    /**
     * Presses less than 500 ms apart are dropped, e.g. presses at 1000 and 1300 ms keep only the
     * first. Metrics are kept and a whole new session is built.
     */
    private fun manualRetry() {
        if (!foreground) return
        val now = clock()
        if (lastManualAt?.let { now - it < 500L } == true) return
        lastManualAt = now
        metrics?.manual(); continuePlaying = true; resetSession(keepMetrics = true)
    }

    /**
     * Debounced like manualRetry. The index wraps: with 5 samples, current 0 and direction -1, (0
     * - 1 + 5) % 5 = 4. If the current id is not found, index -1 with direction 1 selects 0.
     * Switching starts fresh metrics.
     */
    private fun switchSample(direction: Int) {
        if (!foreground || clock() - lastSelection < 500L) return; lastSelection = clock()
        val list = AuthorizedSamples.items
        val current = list.indexOfFirst { it.id == item.id }
        item = list[(current + direction + list.size) % list.size]
        position = 0L; continuePlaying = true; runtimeLive = item.live; resetSession()
    }

    /**
     * With a retry pending or the attempt abandoned, play/pause becomes a manual retry. After
     * ENDED, playback seeks to the default position so play starts over.
     */
    private fun toggle() {
        val active = player ?: return
        if (pending != null || !epoch.accepts(attemptToken)) { manualRetry(); return }
        cancelPending(); watchdog.reset(); lastFrame.set(0L); attemptStart = clock()
        continuePlaying = PlaybackPolicy.playAfterToggle(active.playWhenReady, active.playbackState == Player.STATE_ENDED)
        if (active.playbackState == Player.STATE_ENDED) active.seekToDefaultPosition()
        active.playWhenReady = continuePlaying
        if (!continuePlaying) { watchdog.reset(); budget?.issue(); metrics?.state(false) }
        else if (active.playerError != null) manualRetry()
    }

    /**
     * epoch.stop runs before the player is released, and the position is kept so the next onStart
     * resumes there.
     */
    private fun release() {
        cancelPending(); epoch.stop()
        budget?.close()
        watchdog.reset()
        player?.let {
            position = it.currentPosition.coerceAtLeast(0L)
            detach(it); video.player = null; it.release()
        }
        player = null; profileLive = null
        metrics?.state(false)
        metrics?.snapshot()?.let(store::save)
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    /**
     * Every start builds a fresh session, using the position release kept.
     */
    override fun onStart() { super.onStart(); foreground = true; if (::item.isInitialized && !isFinishing) resetSession() }
    /**
     * Rebuilds the player if its buffer profile no longer matches runtimeLive, then restarts the
     * frame clock and the tick.
     */
    override fun onResume() { super.onResume(); foreground = true; if (::item.isInitialized) { if (player != null && profileLive != runtimeLive) prepareCurrent(); watchdog.reset(); lastFrame.set(0L); attemptStart = clock(); handler.removeCallbacks(tick); handler.post(tick) } }
    override fun onPause() { foreground = false; handler.removeCallbacks(tick); metrics?.state(false); budget?.issue(); super.onPause() }
    override fun onStop() { foreground = false; handler.removeCallbacks(tick); if (::item.isInitialized) release(); super.onStop() }
    /**
     * Clears every queued runnable, including tick and pending, before the final release and store
     * close.
     */
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); if (::item.isInitialized) { release(); store.close() }; super.onDestroy() }
    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the live player's position when one exists, otherwise the one kept by release.
        if (::item.isInitialized) { outState.putString("sampleId", item.id); outState.putLong("position", player?.currentPosition ?: position); outState.putBoolean("play", continuePlaying); outState.putBoolean("live", runtimeLive) }
        super.onSaveInstanceState(outState)
    }

    /**
     * Only the first ACTION_DOWN of a key is handled, so held keys do not repeat; unhandled keys
     * reach super for D-pad focus movement.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) when (event.keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> { toggle(); return true }
            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                // Resumes in place only when no retry is pending, the player has no error and the
                // attempt is still current; otherwise play becomes a manual retry.
                if (pending == null && player?.playerError == null && epoch.accepts(attemptToken)) {
                    continuePlaying = true
                    watchdog.reset()
                    lastFrame.set(0L)
                    attemptStart = clock()
                    player?.play()
                    return true
                }
                manualRetry()
                return true
            }
            // Pause cancels any scheduled retry; the retry button is enabled only when the player
            // has an error or the attempt was abandoned.
            KeyEvent.KEYCODE_MEDIA_PAUSE -> { continuePlaying = false; cancelPending(); player?.pause(); watchdog.reset(); budget?.issue(); metrics?.state(false); retry.isEnabled = player?.playerError != null || !epoch.accepts(attemptToken); wire(); return true }
            KeyEvent.KEYCODE_CHANNEL_UP -> { switchSample(1); return true }
            KeyEvent.KEYCODE_CHANNEL_DOWN -> { switchSample(-1); return true }
            KeyEvent.KEYCODE_MEDIA_STOP -> { finish(); return true }
        }
        return super.dispatchKeyEvent(event)
    }
}
