/*
 * Keeps a MediaController for one chosen session and redraws the card whenever that session's
 * state or metadata changes, or the set of active sessions changes. onResume registers for session
 * changes, picks a session and binds the card. A ticker posted on the main handler then advances
 * the position once a second while playing. addOverlay wires the card's buttons and seek bar to
 * the controller's transport controls, then calls onResume. onPaused stops only the ticker, while
 * release unregisters everything and drops both the card and the controller.
 */
package com.welrovan.smart.android.screenlock.ui

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import com.welrovan.smart.android.R
import com.welrovan.smart.android.screenlock.NLService

/**
 * The lock screen's music card: follows the active media session (seen through the notification
 * listener's access) and binds its track, position and transport buttons to the card views
 * handed to [addOverlay]. Equality stays identity, as list rows compare overlays.
 */
class MusicOverlay(private val service: Service) {

    /**
     * The controller callback, the session listener and the ticker all run on the main looper, so
     * the card views are only touched there.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val sessionManager = service.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager?
    private val listenerComponent = ComponentName(service, NLService::class.java)
    private var controller: MediaController? = null
    private var card: ViewGroup? = null
    private var listening = false

    private val callback = object : MediaController.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackState?) = bind()
        override fun onMetadataChanged(metadata: MediaMetadata?) = bind()
        override fun onSessionDestroyed() {
            setController(null)
            bind()
        }
    }

    private val sessionsListener = MediaSessionManager.OnActiveSessionsChangedListener {
        setController(pick(it))
        bind()
    }

    private val ticker = object : Runnable {
        override fun run() {
            bindPosition()
            // Reposts itself only while playing. A pause or stop ends the one-second loop after
            // one last position update.
            if (controller?.playbackState?.state == PlaybackState.STATE_PLAYING) handler.postDelayed(this, 1000)
        }
    }

    /** Playing first, else any session with a track. */
    private fun pick(sessions: List<MediaController>?): MediaController? {
        val list = sessions ?: return null
        // Example: sessions [paused with track, playing] give the playing one. Sessions [no track,
        // paused with track] give the second. A null or empty list gives null.
        return list.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
            ?: list.firstOrNull { it.metadata != null }
    }

    private fun activeSessions(): List<MediaController>? = try {
        sessionManager?.getActiveSessions(listenerComponent)
    } catch (e: SecurityException) {
        // No notification access, so no sessions can be seen.
        null
    }

    private fun setController(newController: MediaController?) {
        // The same session token, or both null, keeps the current controller and its callback, so
        // repeated picks never register the callback twice.
        if (newController?.sessionToken == controller?.sessionToken) return
        controller?.unregisterCallback(callback)
        controller = newController
        newController?.registerCallback(callback, handler)
    }

    fun isMusicActive(): Boolean {
        // Without the session listener the controller may be out of date, so the active sessions
        // are read again here.
        if (!listening) setController(pick(activeSessions()))
        val c = controller ?: return false
        val state = c.playbackState?.state
        // The card counts as active only when there is a track and the state is playing, paused or
        // buffering. A stopped session or one without metadata hides the card.
        return c.metadata != null && (state == PlaybackState.STATE_PLAYING || state == PlaybackState.STATE_PAUSED
                || state == PlaybackState.STATE_BUFFERING)
    }

    fun addOverlay(view: ViewGroup) {
        card = view
        view.findViewById<ImageButton?>(R.id.prev_button)?.setOnClickListener {
            controller?.transportControls?.skipToPrevious()
        }
        view.findViewById<ImageButton?>(R.id.next_button)?.setOnClickListener {
            controller?.transportControls?.skipToNext()
        }
        view.findViewById<ImageButton?>(R.id.play_pause_button)?.setOnClickListener {
            val controls = controller?.transportControls ?: return@setOnClickListener
            if (controller?.playbackState?.state == PlaybackState.STATE_PLAYING) controls.pause() else controls.play()
        }
        view.findViewById<SeekBar?>(R.id.seek_bar)?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags seek. Progress set from bindPosition reports fromUser as false,
                // so it sends no seek.
                if (fromUser) controller?.transportControls?.seekTo(progress.toLong())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // Starts listening and binds the new card at once.
        onResume()
    }

    private fun bind() {
        val view = card ?: return
        val c = controller
        val metadata = c?.metadata
        view.visibility = if (isMusicActive()) View.VISIBLE else View.GONE
        view.findViewById<TextView?>(R.id.track_title)?.text = metadata?.getString(MediaMetadata.METADATA_KEY_TITLE)
        view.findViewById<TextView?>(R.id.artist_name)?.text = metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST)
        // Shows the app label from the package manager, or the raw package name when the app
        // cannot be looked up.
        view.findViewById<TextView?>(R.id.noti_appname)?.text = c?.packageName?.let { pack ->
            try {
                service.packageManager.let { it.getApplicationLabel(it.getApplicationInfo(pack, 0)) }
            } catch (e: Exception) {
                pack
            }
        }
        val playing = c?.playbackState?.state == PlaybackState.STATE_PLAYING
        view.findViewById<ImageButton?>(R.id.play_pause_button)
            ?.setImageResource(if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
        // The duration in milliseconds becomes the seek bar's range, so progress and seekTo also
        // work in milliseconds. With no duration the range is 0.
        view.findViewById<SeekBar?>(R.id.seek_bar)?.max =
            (metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L).toInt()
        view.findViewById<TextView?>(R.id.time_end)?.text =
            DateUtils.formatElapsedTime((metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L) / 1000)
        bindPosition()
        // Removing the ticker before posting it keeps at most one tick pending, however often bind
        // runs.
        handler.removeCallbacks(ticker)
        if (playing && listening) handler.postDelayed(ticker, 1000)
    }

    private fun bindPosition() {
        val view = card ?: return
        val state = controller?.playbackState
        var position = state?.position ?: 0L
        if (state != null && state.state == PlaybackState.STATE_PLAYING) {
            // The session reports its position as of its last update time, so the time elapsed
            // since then, scaled by speed, is added. Example: 30000 ms reported 2000 ms ago at
            // speed 1.0 shows 32000 ms.
            position += ((SystemClock.elapsedRealtime() - state.lastPositionUpdateTime) * state.playbackSpeed).toLong()
        }
        view.findViewById<SeekBar?>(R.id.seek_bar)?.progress = position.toInt()
        view.findViewById<TextView?>(R.id.time_start)?.text = DateUtils.formatElapsedTime(position / 1000)
    }

    /** The screen is on: follow session changes and the track position again. */
    fun onResume() {
        if (!listening) {
            // Registering needs notification access. A SecurityException leaves listening false,
            // so isMusicActive reads the sessions itself instead.
            try {
                sessionManager?.addOnActiveSessionsChangedListener(sessionsListener, listenerComponent, handler)
                listening = true
            } catch (e: SecurityException) {
            }
        }
        setController(pick(activeSessions()))
        bind()
    }

    /** The screen is off: the position stops updating. */
    fun onPaused() {
        handler.removeCallbacks(ticker)
    }

    fun release() {
        handler.removeCallbacks(ticker)
        if (listening) sessionManager?.removeOnActiveSessionsChangedListener(sessionsListener)
        listening = false
        setController(null)
        card = null
    }
}
