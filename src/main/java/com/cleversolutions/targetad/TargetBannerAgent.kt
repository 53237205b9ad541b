/*
 * Adapts target-ad content to the CAS banner mediation agent. `requestAd` either reuses already
 * cached content, resizing the view when needed, or asks a lazily created `AdLoader` to reload the
 * kit. The loader reports back through `changeContent` or `failWithCode`. `changeContent` builds
 * the `TargetView` on first use and fills it on the main thread, while `failWithCode` turns result
 * codes into failure messages and retry delays. The `loaded` flag makes sure `onShown` reaches the
 * loader once per delivered content. Clicks open the app's banner URL or its store listing.
 */
package com.cleversolutions.targetad

import android.content.Context
import android.graphics.Bitmap
import androidx.annotation.MainThread
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.targetad.views.TargetView

internal class TargetBannerAgent(
    val kit: TargetAdKit,
    private val label: String,
    smartBanner: Boolean
) : MediationBannerAgent(smartBanner, 3), ErrorListener {

    /**
     * Created on the first request that needs loading, and released and cleared in `disposeAd`, so
     * the next request gets a fresh loader.
     */
    private var adLoader: AdLoader? = null
    var targetView: TargetView? = null
    private var mediumRectangle = false
    /**
     * True from content delivery until the next `showAd`, so each piece of content reports one
     * impression to the loader.
     */
    private var loaded = false

    init {
        if (kit.alias == "any") {
            setFooterECPM()
        }
    }

    override fun getView() = targetView

    override fun getVersionInfo(): String {
        return "2.1.2"
    }

    /**
     * Only the load-through-loader path and the already-cached path reach `super.requestAd()`. The
     * resize path returns before it.
     */
    override fun requestAd() {
        if (isAdCached()) {
            // already cached here
            onAdLoaded()
        } else {
            // Records the size and whether it is a medium rectangle, so `isAdCached` can later
            // reject content laid out for the other shape.
            setLoadedSize(size)
            mediumRectangle = loadedSize == AdSize.MEDIUM_RECTANGLE
            // start loading process
            val banner = targetView
            // The base class still holds content but in the other shape, so only the view's layout
            // is switched, on the main thread.
            if (super.isAdCached() && banner != null) {
                CASHandler.main {
                    try {
                        banner.changeSize(mediumRectangle)
                        onAdLoaded()
                    } catch (t: Throwable) {
                        onAdFailedToLoad(t.toString())
                    }
                }
                return
            } else {
                try {
                    // The loader gets this agent as its error listener and `label` as the model
                    // name used in tracking.
                    val loader = adLoader
                            ?: AdLoader(this, label).also { adLoader = it }
                    loader.reload(kit)
                } catch (throwable: Throwable) {
                    catchLog(throwable)
                    onAdFailedToLoad(throwable.toString())
                }
            }
        }
        super.requestAd()
    }

    /**
     * Content is reused only when the requested size matches the shape it was laid out for. A
     * switch between medium rectangle and any other size reports not cached, forcing a new
     * request.
     */
    override fun isAdCached(): Boolean {
        val size = size
        // Check current ad size
        if ((size == AdSize.MEDIUM_RECTANGLE) != mediumRectangle) return false

        // Mark ad as loaded by this size and return ad state
        setLoadedSize(size)
        return super.isAdCached()
    }

    override fun onError(message: String) {
        log(message)
    }

    /**
     * Entry point for loaded content; every failure, here or on the main thread, becomes
     * `onAdFailedToLoad`.
     */
    fun changeContent(appName: String, icon: Bitmap?, banner: Bitmap?) {
        try {
            loaded = true
            // The view is created only once and reused for later content until `disposeAd` clears
            // it.
            if (targetView == null) {
                targetView = TargetView(contextService.context, this)
            }
            CASHandler.main {
                try {
                    targetView!!.setContent(appName, icon, banner, mediumRectangle)
                    onAdLoaded()
                } catch (throwable: Throwable) {
                    catchLog(throwable)
                    onAdFailedToLoad(throwable.toString())
                }
            }
        } catch (throwable: Throwable) {
            catchLog(throwable)
            onAdFailedToLoad(throwable.toString())
        }
    }

    /**
     * Code 6 on a kit whose alias is not "any" disposes the agent and sets a 300-second delay.
     * Code 4 gives 0 and code 5 gives 5. Any other code gives -1, which goes to `onAdFailedToLoad`
     * unchanged.
     */
    fun failWithCode(code: Int, message: String) {
        val destroy = kit.alias != "any" && code == 6
        if (destroy) {
            disposeAd()
        }
        var disableSeconds = -1f
        when (code) {
            4 -> disableSeconds = 0f
            5 -> disableSeconds = 5f
        }
        if (destroy) {
            disableSeconds = 300f
        }
        val errorMessage = TargetAds.instance.errorMessage(code)
        onAdFailedToLoad("$errorMessage $message", disableSeconds)
    }

    /**
     * Tells the loader the previous content was shown, and marks the refreshed content for a new
     * `onShown`.
     */
    override fun onRefreshed(): Float {
        adLoader?.onShowDone()
        loaded = true
        return super.onRefreshed()
    }

    /**
     * Drops the view and the loader; a failing loader release is only logged.
     */
    override fun disposeAd() {
        super.disposeAd()
        targetView?.destroy()
        targetView = null
        try {
            adLoader?.release()
        } catch (t: Throwable) {
            catchLog(t)
        }
        adLoader = null
    }

    /**
     * Reports to the loader only for content not yet counted, then resets the flag.
     */
    override fun showAd() {
        super.showAd()
        if (loaded) {
            loaded = false // Reset flag
            adLoader?.onShown()
        }
    }

    /**
     * Needs the main thread because it may start an activity.
     */
    @MainThread
    fun onClick(context: Context) {
        val loader = adLoader
        if (loader != null) {
            loader.onClick()
            val app = loader.currentApp
            if (app != null) {
                // A non-empty banner URL wins. If opening it fails, the click falls through to the
                // store listing.
                val bannerUrl = app.kit?.banner_url
                if (!bannerUrl.isNullOrEmpty()) {
                    if (TargetAds.instance.openUrl(context, bannerUrl)) return
                }
                // The tracking name becomes the referrer sub-id, for example "psv_<label>_B_+0"
                // when the app has no suffix.
                TargetAds.instance.openStoreListing(findActivity(), app.alias, TargetAds.instance.buildTrackingName(label, AdType.Banner, app))
                return
            }
        }
        warning("Click action received but content is NULL.")
    }

}
