/*
 * Plays a live event's HLS stream full screen and falls back through ranked sources when one
 * fails. onCreate reads the event id, gets an ordered list of source indices from Repository,
 * builds one ExoPlayer and tries the first candidate. trySource resolves a source in a coroutine
 * and hands the player an HLS media source; tryNext moves a shared cursor forward on resolve or
 * playback failure until no candidates are left. Custom top and bottom bars replace PlayerView's
 * controller; taps or D-pad keys show them, and they hide again after five seconds. onStop cancels
 * the pending resolve and stops the player, and onStart resolves the current candidate again.
 */
package com.branofen.app.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.ui.PlayerView
import com.branofen.app.R
import com.branofen.app.data.Http
import com.branofen.app.data.Repository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PlayerActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_EVENT_ID = "event_id"
        const val EXTRA_TITLE = "title"
        /**
         * Desktop browser User-Agent set on the OkHttp data source, and sent again as an explicit
         * header when a referer is added.
         */
        private const val UA =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/120.0 Safari/537.36"
        // Matches any HTTP/HTTPS URL in a string (used to strip URLs from log output)
        private val URL_RE = Regex("https?://\\S+")
    }

    private lateinit var playerView: PlayerView
    private lateinit var loading: ProgressBar
    private lateinit var error: TextView
    private lateinit var status: TextView
    private lateinit var title: TextView
    private lateinit var qualityBadge: TextView
    private lateinit var topBar: View
    private lateinit var bottomBar: View
    private lateinit var chipsRow: LinearLayout

    private var player: ExoPlayer? = null

    /**
     * Source indices into the event's sources, in the order Repository.rankedSources returns them;
     * cursor is a position in this list, not a source index, so with candidates [3, 0, 2] and
     * cursor 1 the player is on source 0.
     */
    private var candidates: List<Int> = emptyList()
    private var cursor = 0

    // Controls visibility
    private var controlsVisible = false
    /**
     * Runs on the main looper so hideRunnable touches views on the UI thread; scheduleHide removes
     * before reposting, so at most one hide is pending.
     */
    private val hideHandler = Handler(Looper.getMainLooper())
    private val hideRunnable = Runnable { showControls(false) }

    /**
     * The in-flight resolve, cancelled whenever another source is tried and in onStop, so only the
     * latest choice can set the player's media source.
     */
    private var resolveJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        hideSystemUi()

        playerView = findViewById(R.id.player_view)
        loading = findViewById(R.id.player_loading)
        error = findViewById(R.id.player_error)
        status = findViewById(R.id.player_status)
        title = findViewById(R.id.player_title)
        qualityBadge = findViewById(R.id.quality_badge)
        topBar = findViewById(R.id.top_bar)
        bottomBar = findViewById(R.id.bottom_bar)
        chipsRow = findViewById(R.id.stream_chips)

        // Disable PlayerView's own overlay — use our custom bars
        playerView.useController = false

        // Tap player area to toggle controls
        var downX = 0f
        var downY = 0f
        // Returns true for every event, so PlayerView does no touch handling of its own. The test
        // uses squared distance: a move of 30 by 40 gives 900 + 1600 = 2500, which is not below
        // 2500, so it is a drag.
        playerView.setOnTouchListener { _, ev ->
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> { downX = ev.x; downY = ev.y }
                MotionEvent.ACTION_UP -> {
                    val dx = ev.x - downX; val dy = ev.y - downY
                    // treat as tap (not drag) if movement < 50px
                    if (dx * dx + dy * dy < 50 * 50) showControls(!controlsVisible)
                }
            }
            true
        }

        title.text = intent.getStringExtra(EXTRA_TITLE) ?: ""
        val eventId = intent.getStringExtra(EXTRA_EVENT_ID)
        // Returning here skips player creation, so player stays null and trySource and every
        // player?. call do nothing.
        if (eventId.isNullOrEmpty()) { finish(); return }

        // If this is empty no player is built, so the onStart check sees a null playbackState and
        // never reads candidates[cursor].
        candidates = Repository.rankedSources(eventId)
        if (candidates.isEmpty()) {
            showFatalError("No streams are available for this event yet.")
            return
        }

        val exo = ExoPlayer.Builder(this).build()
        player = exo
        playerView.player = exo

        // Buffering shows the spinner and READY hides the switching notice early; a playback error
        // logs its message with URLs masked, then falls back to the next candidate.
        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                loading.visibility = if (state == Player.STATE_BUFFERING) VISIBLE else GONE
                if (state == Player.STATE_READY) status.visibility = GONE
            }
            override fun onPlayerError(e: PlaybackException) {
                Log.w("PlayerActivity", e.message?.replace(URL_RE, "[link]") ?: "playback error")
                tryNext("Stream failed, switching…")
            }
        })

        // cursor is 0 here, so playback starts with the top-ranked candidate.
        trySource(candidates[cursor], userPicked = false)
    }

    /**
     * Cancels the previous resolve first, so a slower earlier resolve can't replace this choice.
     * It highlights the chip before resolving starts; userPicked only suppresses the auto-selected
     * notice.
     */
    private fun trySource(sourceIndex: Int, userPicked: Boolean) {
        val exo = player ?: return
        resolveJob?.cancel()
        error.visibility = GONE
        loading.visibility = VISIBLE
        highlightChip(sourceIndex)

        resolveJob = lifecycleScope.launch {
            try {
                // Safe to assert because onCreate returns before any trySource call when the extra
                // is null or empty.
                val eventId = intent.getStringExtra(EXTRA_EVENT_ID)!!
                val resolved = Repository.resolve(eventId, sourceIndex)

                val base = OkHttpDataSource.Factory(Http.client)
                    .setUserAgent(UA)
                // When the resolved source has a referer, each request's DataSpec is rebuilt to
                // carry both User-Agent and Referer headers; otherwise the base factory sends only
                // its user agent.
                val factory: DataSource.Factory =
                    if (resolved.referer != null) {
                        ResolvingDataSource.Factory(base) { dataSpec: DataSpec ->
                            dataSpec.buildUpon()
                                .setHttpRequestHeaders(
                                    mapOf("User-Agent" to UA, "Referer" to resolved.referer)
                                )
                                .build()
                        }
                    } else {
                        base
                    }

                val source = HlsMediaSource.Factory(factory)
                    .createMediaSource(MediaItem.fromUri(resolved.url))
                // setMediaSource replaces whatever was loaded before; later failures of this
                // source arrive through onPlayerError and tryNext.
                exo.setMediaSource(source)
                exo.prepare()
                exo.playWhenReady = true

                // An empty quality label shows as LIVE.
                qualityBadge.text = resolved.quality.ifEmpty { "LIVE" }
                qualityBadge.visibility = VISIBLE

                if (!userPicked) {
                    status.text = "Auto-selected best stream"
                    status.visibility = VISIBLE
                    // Posted on the view, so the notice clears after 3 seconds even if another
                    // message has replaced it by then.
                    status.postDelayed({ status.visibility = GONE }, 3000)
                }
            } catch (e: Exception) {
                // A cancelled resolve was replaced by a newer choice; any other failure while
                // resolving or building the source moves on to the next candidate, the same as a
                // playback error.
                if (e is CancellationException) throw e
                tryNext("Stream unavailable, switching…")
            }
        }
    }

    /**
     * Only moves forward. With 3 candidates and cursor 2, 2 + 1 >= 3 shows the fatal error and
     * leaves the cursor at 2. A chip pick sets the cursor to that chip's position, so fallback
     * continues after it rather than from the top.
     */
    private fun tryNext(message: String) {
        if (cursor + 1 >= candidates.size) {
            showFatalError("All streams are unavailable right now.\n\nPress BACK to return.")
            return
        }
        cursor++
        status.text = message
        status.visibility = VISIBLE
        trySource(candidates[cursor], userPicked = false)
    }

    /**
     * Leaves the player and chips as they are; only the overlay text changes.
     */
    private fun showFatalError(msg: String) {
        loading.visibility = GONE
        status.visibility = GONE
        error.text = msg
        error.visibility = VISIBLE
    }

    // ── Controls ─────────────────────────────────────────────────────────────

    private fun buildChips() {
        // Rebuilt each time the controls are shown; without the event in Repository.cachedEvents
        // no chips are drawn, and highlightChip then finds nothing to mark.
        val eventId = intent.getStringExtra(EXTRA_EVENT_ID) ?: return
        val event = Repository.cachedEvents.find { it.id == eventId } ?: return
        chipsRow.removeAllViews()
        candidates.forEach { idx ->
            val src = event.sources[idx]
            val label = src.quality.ifEmpty { "Stream ${idx + 1}" }
            val chip = TextView(this).apply {
                text = label
                textSize = 13f
                setTextColor(if (idx == candidates[cursor]) resources.getColor(R.color.bg, theme) else resources.getColor(R.color.text, theme))
                setPadding(32, 14, 32, 14)
                setBackgroundResource(R.drawable.chip_bg)
                isFocusable = true
                isClickable = true
                isSelected = idx == candidates[cursor]
                // The source index, which highlightChip compares against to mark the playing chip.
                tag = idx
                setOnClickListener {
                    // Turns the source index back into a position in candidates so tryNext
                    // continues from there; coerceAtLeast turns a missing index (-1) into 0.
                    cursor = candidates.indexOf(idx).coerceAtLeast(0)
                    trySource(idx, userPicked = true)
                    scheduleHide()
                }
            }
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            lp.marginEnd = 12
            chipsRow.addView(chip, lp)
        }
    }

    private fun highlightChip(sourceIndex: Int) {
        for (i in 0 until chipsRow.childCount) {
            val chip = chipsRow.getChildAt(i) as? TextView ?: continue
            // The tag holds a boxed Int, and == compares it to sourceIndex by value.
            val selected = chip.tag == sourceIndex
            chip.isSelected = selected
            chip.setTextColor(if (selected) resources.getColor(R.color.bg, theme) else resources.getColor(R.color.text, theme))
        }
    }

    private fun showControls(show: Boolean) {
        controlsVisible = show
        topBar.visibility = if (show) VISIBLE else GONE
        // The chip row only appears when there is more than one candidate to switch between.
        bottomBar.visibility = if (show && candidates.size > 1) VISIBLE else GONE
        if (show) {
            buildChips()
            scheduleHide()
        } else {
            hideHandler.removeCallbacks(hideRunnable)
        }
    }

    private fun scheduleHide() {
        hideHandler.removeCallbacks(hideRunnable)
        hideHandler.postDelayed(hideRunnable, 5000)
    }

    // ── Input ────────────────────────────────────────────────────────────────

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only the first down press is handled; key ups and repeats take the default path.
        if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount != 0) {
            return super.dispatchKeyEvent(event)
        }
        when (event.keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // With the controls hidden, BACK falls through to the default handling.
                if (controlsVisible) { showControls(false); return true }
            }
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (!controlsVisible) showControls(true)
                // Also passed on so focus can move within the shown controls.
                return super.dispatchKeyEvent(event)
            }
            // When the controls are hidden, the first press of center, left or right only reveals
            // them; the next press acts.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                if (!controlsVisible) { showControls(true); return true }
                // Controls visible: toggle play/pause
                player?.let { it.playWhenReady = !it.playWhenReady }
                scheduleHide()
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (!controlsVisible) { showControls(true); return true }
                player?.seekBack()
                scheduleHide()
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (!controlsVisible) { showControls(true); return true }
                player?.seekForward()
                scheduleHide()
                return true
            }
            // Media keys act whether or not the controls are shown, and do not reset the hide
            // timer.
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                player?.let { it.playWhenReady = !it.playWhenReady }
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY -> { player?.play(); return true }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> { player?.pause(); return true }
        }
        return super.dispatchKeyEvent(event)
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    override fun onStart() {
        super.onStart()
        // Back from onStop, which cancelled the resolve and stopped the player: resolve the
        // current stream again.
        if (player?.playbackState == Player.STATE_IDLE && resolveJob?.isActive == false) trySource(candidates[cursor], userPicked = false)
    }
    /**
     * Reapplied on each resume, since a swipe can bring the bars back.
     */
    override fun onResume() { super.onResume(); hideSystemUi() }
    override fun onStop() {
        super.onStop()
        // Cancel the resolve before stopping, so it doesn't go on to start the stopped player.
        resolveJob?.cancel()
        player?.stop()
    }
    override fun onDestroy() {
        super.onDestroy()
        // Detach the view before release.
        playerView.player = null
        player?.release()
        // Cleared so any later player?. call does nothing.
        player = null
    }

    private fun hideSystemUi() {
        // Draws edge to edge and hides the status and navigation bars; a swipe shows them only
        // transiently.
        val c = WindowInsetsControllerCompat(window, window.decorView)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        c.hide(WindowInsetsCompat.Type.systemBars())
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
