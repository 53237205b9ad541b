/*
 * Shows a full-screen interstitial ad from a cached entry, either as a static promo image or as a
 * local video followed by an end screen. createView builds and stacks the views according to the
 * cache type, then hands control to the base activity. From then on the MediaPlayer callbacks for
 * prepared, completion and error drive the switch from video to end screen. The staticMode flag,
 * shared with the base class, records that video playback is over or never started, and onResume,
 * onViewClosed, updateProgress and onVideoCompleted all branch on it. The play button's
 * restartVideo reverses that state.
 */
package com.cleversolutions.targetad.views

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.VideoView

import androidx.annotation.Keep
import androidx.annotation.MainThread

import com.cleversolutions.basement.CASHandler
import com.cleversolutions.targetad.InterstitialController
import com.cleversolutions.targetad.CacheTarget
import com.cleversolutions.targetad.R
import com.cleversolutions.targetad.TargetAdException

import java.io.File
import java.io.FileInputStream
import kotlin.math.min

/**
 * The activity is its own listener for the VideoView's error, completion and prepared events, so
 * one instance handles the whole player lifecycle.
 */
@Keep
class InterstitialAdActivity : InterstitialBaseActivity(), MediaPlayer.OnErrorListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    /**
     * Set only for a video cache; stays null in promo mode, so every use is null-safe.
     */
    private var videoView: VideoView? = null
    /**
     * Captured in onPrepared and null until then; setMute needs it to change the volume of the
     * running player.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var promoView: ImageView? = null
    /**
     * Play button laid over the video; visible only on the end screen.
     */
    private var restartBtn: Button? = null
    /**
     * Kept after createView because onError reopens this file for its retry.
     */
    private var videoPath: File? = null

    /**
     * Uses volume 0 or 1 on both channels. A failure is only logged, because setVolume can throw
     * when the player is in an invalid state.
     */
    private fun setMute(player: MediaPlayer, mute: Boolean) {
        val volume = if (mute) 0f else 1f
        try {
            player.setVolume(volume, volume)
        } catch (t: Throwable) {
            Log.e("TargetAds", "Catched ", t)
        }
    }

    @MainThread
    private fun onVideoCompleted() {
        // This guard makes the method run once: completion, error and close requests can all reach
        // it, and only the first one switches the screen.
        if (staticMode) return
        staticMode = true
        // Sets the same secondsLeft and updateTimer pair used after a restart and after an error.
        secondsLeft = -1
        updateTimer()
        val controller = currentController
        val playable = controller?.app?.kit?.playable
        // When the kit has playable content and the controller can show type 8, that content takes
        // over the end of the video and the static promo below is not shown.
        if (controller != null && playable != null && playable.isNotEmpty()
            && controller.tryShow(CacheTarget.TYPE_PLAYABLE, this)
        ) {
            return
        }

        // A failure here is logged and ignored, so the end screen is still built.
        try {
            videoView?.stopPlayback()
        } catch (t: Throwable) {
            Log.e("TargetAds", "Catched Video StopPlayback", t)
        }

        muteBtn?.visibility = View.GONE
        videoView?.visibility = View.GONE
        progressBar?.progress = 0
        promoView?.visibility = View.VISIBLE
        restartBtn?.visibility = View.VISIBLE
        showInfoGroup()
        // The install button pulses with a repeating scale animation until restartVideo clears it.
        findViewById<View>(R.id.InstallBtn)?.startAnimation(
            AnimationUtils.loadAnimation(
                this,
                R.anim.endless_scalling
            )
        )
    }

    @MainThread
    private fun restartVideo() {
        // Undoes onVideoCompleted step by step. staticMode is cleared first so that updateProgress
        // and onResume treat the video as live again.
        restartBtn?.visibility = View.GONE
        staticMode = false
        muteBtn?.visibility = View.VISIBLE
        videoView?.visibility = View.VISIBLE
        videoView?.start()
        findViewById<View>(R.id.InstallBtn)?.clearAnimation()
        // Replaying is reported to the controller, and the close timer and countdown are reset so
        // the user can close at once.
        currentController?.onRestart()
        allowCloseTimer = 1
        secondsLeft = -1
        updateTimer()
        beginHidePanelDelay()
        promoView?.visibility = View.GONE
        // Gives the video view focus again after it was hidden.
        videoView?.requestFocus()
    }

    @MainThread
    private fun setPromoToImage(
        content: InterstitialController,
        image: ImageView,
        blurred: Boolean
    ): Unit? {
        // Returns Unit when a Bitmap was set, and null when the app, the entry or a Bitmap result
        // is missing. The callers in this file ignore the value.
        val promo = content.app?.getOrCreateEntry(CacheTarget.TYPE_PROMO)?.load(content) as? Bitmap
        if (promo != null) {
            image.setImageBitmap(if (blurred) blurRenderScript(promo) else promo)
            return Unit
        }
        return null
    }

    /**
     * Returns a new 5-pixel-radius blur of the image. On any failure it logs and returns the input
     * unblurred, and the RenderScript context is destroyed in the finally block either way.
     */
    private fun blurRenderScript(smallBitmap: Bitmap): Bitmap {
        try {
            // The intrinsic is created for U8_4, which needs four-byte pixels, so the source is
            // first copied into ARGB_8888.
            val smallBitmap2RGB = convertRGB565toARGB888(smallBitmap)
            val bitmap = Bitmap.createBitmap(
                smallBitmap2RGB.width,
                smallBitmap2RGB.height, Bitmap.Config.ARGB_8888
            )
            val renderScript = RenderScript.create(this)
            try {
                val blurInput = Allocation.createFromBitmap(renderScript, smallBitmap2RGB)
                val blurOutput = Allocation.createFromBitmap(renderScript, bitmap)
                val blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))
                blur.setInput(blurInput)
                blur.setRadius(5f)
                blur.forEach(blurOutput)
                blurOutput.copyTo(bitmap)
            } finally {
                renderScript.destroy()
            }
            return bitmap
        } catch (t: Throwable) {
            Log.e("TargetAds", "Catched Create blur failed", t)
        }

        return smallBitmap
    }

    private fun convertRGB565toARGB888(img: Bitmap): Bitmap {
        // getPixels yields packed ARGB ints for any source config, so one int per pixel is needed;
        // a 320x480 image takes 153600 ints.
        val numPixels = img.width * img.height
        val pixels = IntArray(numPixels)
        img.getPixels(pixels, 0, img.width, 0, 0, img.width, img.height)
        val result = Bitmap.createBitmap(img.width, img.height, Bitmap.Config.ARGB_8888)
        result.setPixels(pixels, 0, result.width, 0, 0, result.width, result.height)
        return result
    }

    @MainThread
    override fun createView(
        content: InterstitialController,
        cache: CacheTarget?,
        delaySeconds: Int,
        muted: Boolean
    ) {
        // createView may run only once per instance; after dispose it fails at once.
        if (disposed) throw TargetAdException("InterstitialView create failed because view already disposed")
        // In portrait, a blurred full-bleed copy of the promo image is laid behind the content and
        // the touch toggle goes on that copy instead of the video.
        val portrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // Toggles the bottom panel on ACTION_DOWN. It returns false so the touch is not consumed
        // and other handlers still see it.
        val videoPanelTouch = View.OnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val info = bottomPanelView
                if (info != null && info.visibility == View.VISIBLE) {
                    hideInfoGroup()
                } else {
                    showInfoGroup()
                }
            }
            view.performClick()
            false
        }

        if (cache != null) {
            val root: RelativeLayout? = findViewById(R.id.RootLayout)
            // The cover fits the whole promo image inside the screen and sends clicks to this
            // activity's click handler.
            val cover = ImageView(this).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setOnClickListener(this@InterstitialAdActivity)
                setPromoToImage(content, this, false)
            }
            if (root != null) {
                root.addView(cover, 0, RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            } else
                Log.e("TargetAds", "Root Layout is NULL")
            promoView = cover; when (cache.type) {
                CacheTarget.TYPE_PROMO -> {
                    // In promo mode there is no video, so the end-screen state applies from the
                    // start and the progress and mute controls are hidden.
                    staticMode = true
                    updateTimer()
                    progressBar?.visibility = View.GONE
                    muteBtn?.visibility = View.GONE
                    findViewById<ImageView>(R.id.InstallBtn)?.startAnimation(
                        AnimationUtils.loadAnimation(
                            this,
                            R.anim.endless_scalling
                        )
                    )
                }
                CacheTarget.TYPE_VIDEO -> {
                    // A video cache without a file is a hard failure.
                    videoPath = cache.getCacheFile() ?: throw TargetAdException("Video cache path is NULL")
                    val video = VideoView(this).apply {
                        setOnErrorListener(this@InterstitialAdActivity)
                        setOnCompletionListener(this@InterstitialAdActivity)
                        setOnPreparedListener(this@InterstitialAdActivity)
                        setVideoURI(videoPath?.let { Uri.fromFile(it) })
                        // In landscape the video itself takes the panel toggle, because no blurred
                        // background exists there.
                        if (!portrait) setOnTouchListener(videoPanelTouch)
                    }
                    videoView = video
                    // Converts 60 dp to pixels with system metrics; at density 2.0 this gives 120
                    // px.
                    val px = (60 * Resources.getSystem().displayMetrics.density).toInt()
                    val params = RelativeLayout.LayoutParams(px, px).apply {
                        addRule(RelativeLayout.CENTER_HORIZONTAL)
                        addRule(RelativeLayout.CENTER_VERTICAL)
                    }
                    val playBtn = Button(this).apply {
                        setBackgroundResource(R.drawable.btn_play)
                        setOnClickListener { restartVideo() }
                        restartBtn = this
                    }
                    // Here a missing root throws, while the cover step above only logs it.
                    if (root == null) throw TargetAdException("Root Layout is NULL")
                    // Stacking order ends as: blurred background (portrait only), video, cover,
                    // play button. The cover sits above the video, so hiding the cover reveals the
                    // video.
                    root.addView(playBtn, 1, params)
                    val paramsVideo = RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply {
                        addRule(RelativeLayout.CENTER_VERTICAL)
                        addRule(RelativeLayout.CENTER_HORIZONTAL)
                    }
                    root.addView(video, 0, paramsVideo)
                    // Called before the video is prepared; the playback settings needing the
                    // prepared player are applied in onPrepared.
                    videoView?.start()
                    restartBtn?.visibility = View.GONE
                    promoView?.visibility = View.GONE
                    progressBar?.progress = 0
                }
                else -> {
                    throw TargetAdException("InterstitialView create failed because target cache is not supported "
                                + cache.getTypeName())
                }
            }
            if (cache != null) {
                // The blurred copy is inserted at index 0, below every other view.
                if (portrait) {
                    ImageView(this).apply {
                        setPromoToImage(content, this, true)
                        setOnTouchListener(videoPanelTouch)
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        this@InterstitialAdActivity.findViewById<RelativeLayout>(R.id.RootLayout)?.addView(
                            this,
                            0,
                            RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                        )
                    }
                }
                findViewById<View>(R.id.InstallBtn)?.setOnClickListener(this)
                // The base class is set up last, once all the views it finds exist.
                super.createView(content, cache, delaySeconds, muted)
                return
            } else
                throw TargetAdException("InterstitialView create failed because target cache is NULL")
        } else
            throw TargetAdException("InterstitialView create failed because target cache is NULL")
    }

    override fun onResume() {
        super.onResume()
        // Resumes the video only while it is still the active content; the end screen stays as it
        // is.
        if (!staticMode) {
            try {
                videoView?.start()
            } catch (t: Throwable) {
                Log.e("TargetAds", "Catched ", t)
            }
        }
    }

    override fun onViewClosed(forceClose: Boolean) {
        // A non-forced close during the video does not close the ad. It switches to the end screen
        // on the main thread and lets the next close go through, because staticMode is now true.
        if (staticMode || forceClose) super.onViewClosed(forceClose) else CASHandler.main {
            onVideoCompleted()
            allowCloseTimer = 1
            secondsLeft = -1
            updateTimer()
        }
    }

    override fun onPrepared(mp: MediaPlayer?) {
        mediaPlayer = mp
        if (mp != null) {
            setMute(mp, muted)
            // Caps the countdown at the video length in whole seconds. For a 15500 ms video and 30
            // seconds left, secondsLeft becomes 15.
            secondsLeft = min(secondsLeft, mp.duration / 1000)
        }
    }

    @MainThread
    override fun setMute(mute: Boolean) {
        // The player's volume changes only while the video plays; otherwise the player is left as
        // it is.
        super.setMute(mute)
        val video = videoView
        val mp = mediaPlayer
        if (video != null && video.isPlaying && mp != null) {
            setMute(mp, mute)
        }
    }

    override fun onCompletion(mp: MediaPlayer?) {
        onVideoCompleted()
    }

    /**
     * Returning true in every path tells VideoView the error is handled, so it shows no error
     * dialog of its own and does not call onCompletion.
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        // On older platforms retry playback through a file descriptor; the player in its error
        // state is reset first and prepared again, and the stream is closed once the player holds
        // the descriptor.
        if (Build.VERSION.SDK_INT < 19 && what == MediaPlayer.MEDIA_ERROR_UNKNOWN
            && extra == MediaPlayer.MEDIA_ERROR_SYSTEM && videoPath != null
        ) {
            videoPath?.let { FileInputStream(it) }?.use { fis ->
                mp?.reset()
                mp?.setDataSource(fis.fd)
                mp?.prepareAsync()
            }
            return true
        }
        // Any other error makes the ad closable at once.
        allowCloseTimer = 1
        secondsLeft = -1
        Log.e("TargetAds", "Video show failed What: $what Extra $extra")
        CASHandler.main {
            try {
                // If the end screen is already up, the error closes the ad outright; otherwise it
                // moves to the end screen.
                if (staticMode) {
                    onViewClosed(true)
                } else {
                    onVideoCompleted()
                }
                // The play button is hidden because the video cannot be replayed after an error.
                restartBtn?.visibility = View.GONE
            } catch (t: Throwable) {
                Log.e("TargetAds", "Catched ", t)
                onViewClosed(true)
            }
        }
        return true
    }

    @MainThread
    override fun updateProgress() {
        super.updateProgress()
        if (disposed || staticMode) return
        val v = videoView
        val bar = progressBar
        if (v != null && v.isPlaying && bar != null) {
            // Progress is a percentage of the duration; 7500 ms played of 30000 ms gives 25.
            bar.progress = (v.currentPosition.toFloat() / v.duration * 100f).toInt()
        }
    }
}
