/*
 * Draws a banner or MREC ad with an app name, icon and optional background image, inflating one of
 * two layouts chosen by isMrec. setContent and changeSize rebuild the inflated views when the
 * format changes, and changeSize carries the old text and drawables over. On attach, the install
 * button gets an endless scaling animation; for banners with a visible background, a ValueAnimator
 * also pans the image back and forth, and the view posts itself so run can size the icon and
 * background once a height is known. Any click on the view goes to the agent.
 */
package com.cleversolutions.targetad.views

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.Keep
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.targetad.R
import com.cleversolutions.targetad.TargetBannerAgent

@SuppressLint("ViewConstructor")
@Keep
internal class TargetView(
    context: Context?,
    private val agent: TargetBannerAgent
) : RelativeLayout(context), View.OnClickListener, ValueAnimator.AnimatorUpdateListener, Runnable {
    /**
     * Kept so that detaching, or a failing update, can cancel the pan animation.
     */
    private var bgAnim: ValueAnimator? = null
    private var isMrec: Boolean = false

    private var appNameView: TextView? = null
    private var appIconView: ImageView? = null
    private var backgroundView: ImageView? = null
    private var installBtn: ImageView? = null
    private var container: View? = null

    @MainThread
    private fun createContainer() {
        removeAllViews()
        // View.inflate with a root attaches the layout and returns that root, so inside apply this
        // is the TargetView itself: the click listener, the lookups and container all refer to it.
        // removeAllViews first keeps only one inflated layout as a child.
        View.inflate(context, if (isMrec) R.layout.target_mrec_ad else R.layout.target_banner_ad, this).apply {
            setOnClickListener(this@TargetView)
            appNameView = findViewById(R.id.AppNameView)
            appIconView = findViewById(R.id.AppIconView)
            backgroundView = findViewById(R.id.BackgroundView)
            installBtn = findViewById(R.id.InstallBtn)
            container = this
        }
    }

    @WorkerThread
    fun destroy() {
        appNameView = null
        appIconView = null
        val background = backgroundView
        val backgroundAnim = background?.animation
        if (background != null && backgroundAnim != null) {
            CASHandler.main {
                backgroundAnim.cancel()
            }
        }
    }

    @MainThread
    fun changeSize(isMrec: Boolean) {
        if (this.isMrec == isMrec) return
        this.isMrec = isMrec
        // With nothing inflated yet, only the flag is recorded and setContent inflates the right
        // layout later.
        if (container == null) return
        // The old text and drawables are read before createContainer, because it removes the views
        // that hold them.
        val oldTitleText = appNameView?.text
        val oldFavicon = appIconView?.drawable
        val oldBackgroundImage = backgroundView?.drawable
        createContainer()
        appNameView?.text = oldTitleText
        val favicon = appIconView
        if (oldFavicon != null && favicon != null) {
            favicon.setImageDrawable(oldFavicon)
        }
        val image = backgroundView
        if (oldBackgroundImage != null && image != null) {
            image.setImageDrawable(oldBackgroundImage)
        }
    }

    @MainThread
    fun setContent(appName: String, appIcon: Bitmap?, backgroundImage: Bitmap?, isMrec: Boolean) {
        // Inflates on the first call, when appNameView is still null, or when the format differs
        // from the current layout.
        if (appNameView == null || this.isMrec != isMrec) {
            this.isMrec = isMrec
            createContainer()
        }
        appNameView?.text = appName
        appIconView?.apply {
            if (appIcon == null) {
                setImageResource(R.drawable.plug_icon)
                // The placeholder icon is drawn at 220 of 255 alpha.
                imageAlpha = 220
            } else setImageBitmap(appIcon)
        }
        backgroundView?.apply {
            if (backgroundImage == null) {
                // With no background image the view is hidden, and cleared so a resize doesn't
                // bring back an old image; it stays for a later image, and no pan animation
                // starts while it is hidden.
                visibility = View.GONE
                setImageDrawable(null)
            } else {
                visibility = View.VISIBLE
                setImageBitmap(backgroundImage)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        installBtn?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.endless_scalling))
        // MRECs stop here, so they get neither the pan animation nor the posted run that resizes
        // the icon and background.
        if (isMrec) return
        if (backgroundView?.visibility == View.VISIBLE) {
            ValueAnimator.ofFloat(0f, 1f).apply {
                addUpdateListener(this@TargetView)
                // Ten seconds per direction, then REVERSE, so the image pans from one end to the
                // other and back, forever.
                duration = 10000
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                interpolator = LinearInterpolator()
            }.also {
                it.start()
                bgAnim = it
            }
        }
        post(this)
    }

    @MainThread
    override fun onDetachedFromWindow() {
        bgAnim?.cancel()
        bgAnim = null
        super.onDetachedFromWindow()
    }

    @MainThread
    override fun onClick(v: View?) {
        agent.onClick(context)
    }

    @MainThread
    override fun onAnimationUpdate(animation: ValueAnimator) {
        try {
            backgroundView?.apply {
                val vWidth = width - paddingLeft - paddingRight
                val vHeight = height - paddingTop - paddingBottom
                val iWidth = drawable.intrinsicWidth
                val iHeight = drawable.intrinsicHeight
                var scale: Float
                var dx = 0f
                var dy = 0f
                // Compares aspect ratios by cross-multiplying: a wider image is scaled to the view
                // height and panned along x, otherwise it is scaled to the width and panned along
                // y. Example: a 400x100 image in a 200x100 view gives scale 1, and dx runs from 0
                // to -200 as the animated value goes from 0 to 1.
                if (iWidth * vHeight > vWidth * iHeight) {
                    scale = vHeight / iHeight.toFloat()
                    dx = Math.round((vWidth.toFloat() - iWidth * scale) * animation.animatedValue as Float).toFloat()
                } else {
                    scale = vWidth / iWidth.toFloat()
                    dy = Math.round((vHeight.toFloat() - iHeight * scale) * animation.animatedValue as Float).toFloat()
                }
                imageMatrix = Matrix().apply {
                    postScale(scale, scale)
                    postTranslate(dx, dy)
                }
            }
        } catch (e: Throwable) {
            // Any failure, such as a null drawable, is logged and stops the animator so it doesn't
            // fail again on every frame.
            Log.e("TargetAds", "Catched ", e)
            bgAnim?.cancel()
            bgAnim = null
        }
    }

    /**
     * Runs from the post in onAttachedToWindow; if the height is still 0 at that point, nothing is
     * resized.
     */
    override fun run() {

        // Check Height of View
        val height = height
        if (height == 0) {
            Log.e("TargetAds", "Banner icon size change failed cause Height still 0")
            return
        }

        // Update root view width
        val maxWidth = (728 * resources.displayMetrics.density).toInt()
        if (width > maxWidth) {
            container?.apply {
                layoutParams.width = maxWidth
                requestLayout()
            }
        }

        // Set max square size of icon
        appIconView?.apply {
            // The icon width is set to the view height, making it square.
            layoutParams.width = height
            requestLayout()
        }

        // Set start margin of the background view by view height
        val backgroundViewLayoutParams = backgroundView?.layoutParams
        if (backgroundView != null && backgroundViewLayoutParams is LayoutParams) {
            // The background starts one view height from the start edge, which is right where the
            // square icon ends.
            backgroundViewLayoutParams.marginStart = height
            backgroundView?.requestLayout()
        }
    }
}
