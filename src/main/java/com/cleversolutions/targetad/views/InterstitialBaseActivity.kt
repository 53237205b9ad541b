package com.cleversolutions.targetad.views

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.MainThread
import com.cleversolutions.targetad.InterstitialController
import com.cleversolutions.targetad.CacheTarget
import com.cleversolutions.targetad.ErrorListener
import com.cleversolutions.targetad.R

/**
 * Full-screen ad screen shared by video, promo and playable ads. The controller in
 * [currentController] is bound on create and builds the content through [createView]; the screen
 * keeps the close countdown, the mute state and the info panel, and hands clicks and the close back
 * to the controller.
 */
open class InterstitialBaseActivity : Activity(), View.OnClickListener {
    private var content: InterstitialController? = null
    private var closeBtn: TextView? = null
    private var iconView: ImageView? = null
    private val progressTick = Runnable { updateProgress() }
    /**
     * Leaves the panel up while still content shows, even if the hide delay runs out.
     */
    private val hidePanel = Runnable { if (!staticMode) hideInfoGroup() }

    /** True while the screen shows still content: no video plays. */
    var staticMode = false

    /** Seconds of the close countdown still to run; -1 when there is none. */
    var secondsLeft = -1

    /** Positive once closing is allowed. */
    var allowCloseTimer = 0
    var muted = false
    var disposed = false
    var muteBtn: View? = null
    var progressBar: ProgressBar? = null
    var bottomPanelView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the extra, the orientation stays unspecified.
        requestedOrientation = intent.getIntExtra("extraOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        setContentView(R.layout.target_interstitial_ad)
        closeBtn = findViewById<TextView>(R.id.CloseBtn)?.apply { setOnClickListener { requestClose() } }
        muteBtn = findViewById<View>(R.id.MuteBtn)?.apply { setOnClickListener { setMute(!muted) } }
        progressBar = findViewById(R.id.ProgressBar)
        bottomPanelView = findViewById(R.id.InfoPanel)
        iconView = findViewById(R.id.AppIconView)
        // The controller lives only in a static field. A screen started without one, as in a fresh
        // process, has nothing to show and finishes.
        val controller = currentController
        if (controller == null) {
            finish()
            return
        }
        controller.bindActivity(this)
    }

    /**
     * Keeps the content, starts the countdown of [delaySeconds] and the periodic progress, and
     * reports the screen opened.
     */
    @MainThread
    open fun createView(content: InterstitialController, cache: CacheTarget?, delaySeconds: Int, muted: Boolean) {
        this.content = content
        secondsLeft = delaySeconds
        // Reset so the new countdown applies. updateTimer sets it back to 1 at once when
        // delaySeconds is 0 or less.
        allowCloseTimer = 0
        updateTimer()
        setMute(muted)
        showInfoGroup()
        beginHidePanelDelay()
        // The first tick comes a second later. Each tick then posts the next one until the screen
        // is destroyed.
        window.decorView.postDelayed(progressTick, 1000)
        content.onShown()
    }

    @MainThread
    fun onIconLoaded(cache: CacheTarget, logger: ErrorListener) {
        // A result that is null or not a Bitmap leaves the icon as it was.
        val icon = cache.load(logger) as? Bitmap ?: return
        iconView?.setImageBitmap(icon)
    }

    /** Counts the close countdown down by one second and runs again a second later. */
    @MainThread
    open fun updateProgress() {
        // Ends the tick chain after destroy, in case a tick was already posted.
        if (disposed) return
        if (secondsLeft > 0) {
            secondsLeft--
            updateTimer()
        }
        // Reposts even after the countdown ends. For example, a delay of 5 allows closing after 5
        // ticks, about 5 s.
        window.decorView.postDelayed(progressTick, 1000)
    }

    /** Shows the countdown on the close control, or the close mark once it has run out. */
    @MainThread
    fun updateTimer() {
        // Nothing here lowers it again, so once closing is allowed it stays allowed.
        if (secondsLeft <= 0) allowCloseTimer = 1
        closeBtn?.apply {
            text = if (allowCloseTimer > 0) "\u2715" else secondsLeft.toString()
            isEnabled = allowCloseTimer > 0
        }
    }

    @MainThread
    open fun setMute(mute: Boolean) {
        muted = mute
        muteBtn?.isSelected = mute
    }

    fun showInfoGroup() {
        bottomPanelView?.visibility = View.VISIBLE
    }

    fun hideInfoGroup() {
        bottomPanelView?.visibility = View.GONE
    }

    fun beginHidePanelDelay() {
        bottomPanelView?.apply {
            // Removing first makes a repeated call restart the 3 s delay instead of stacking a
            // second hide.
            removeCallbacks(hidePanel)
            postDelayed(hidePanel, 3000)
        }
    }

    /** A click on the ad: the install button or the promo. */
    override fun onClick(v: View) {
        content?.onClick(this)
    }

    private fun requestClose() {
        // A close before the countdown ends is ignored. The button is disabled then too, but the
        // back key still comes here.
        if (allowCloseTimer > 0) onViewClosed(false)
    }

    @Deprecated("Still called for the back key")
    override fun onBackPressed() {
        requestClose()
    }

    /** Asks the content to close the ad, once the countdown allows it or when forced. */
    open fun onViewClosed(forceClose: Boolean) {
        // forceClose skips the countdown check. A null content ignores the close.
        if (forceClose || allowCloseTimer > 0) content?.close()
    }

    override fun destroy() {
        disposed = true
        // Removes the pending tick. disposed stops one that already runs.
        window.decorView.removeCallbacks(progressTick)
        finish()
    }

    /**
     * One controller for all screens: it is set before the screen starts and read in onCreate.
     */
    companion object {
        /** The controller whose ad the next started screen shows. */
        var currentController: InterstitialController? = null
    }
}
