/*
 * Drives one interstitial or rewarded ad slot through load, show and close. Loading asks the
 * shared store for a cached app and picks a bit mask of allowed show types. It then observes the
 * app's caches in a chain: video first, then content or playable, and onStateChanged reports the
 * outcome to the adapter. Showing tries each type in turn, publishes this controller through
 * InterstitialBaseActivity.currentController and starts an ad activity, which calls back
 * bindActivity, onShown, onClick and close. close reports completion, releases the view and
 * observers and saves the impression.
 */
package com.cleversolutions.targetad

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.annotation.MainThread

import com.cleversolutions.ads.AdType
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.targetad.views.InterstitialAdActivity
import com.cleversolutions.targetad.views.InterstitialBaseActivity
import com.cleversolutions.targetad.views.PlayableAdActivity

internal class AdController(
    private val adapter: TargetAdAgent,
    private val modelName: String,
    private val adType: AdType
) : InterstitialController {
    /**
     * Bit mask of allowed show types, recomputed by every resolveShowMode call and read by tryShow
     * and onStateChanged.
     */
    private var showMode: Int = 0
    /**
     * Type last passed to a started ad activity; bindActivity uses it to pick the cache entry and
     * the close delay.
     */
    private var lastShowType: Int = 0
    private var viewHandler: InterstitialBaseActivity? = null
    private var cacheApp: KitCache? = null
    private var muted = false
    /**
     * Set when a rewarded load resolves its show mode and cleared by dispatchCompleted, so
     * onAdCompleted fires once per load.
     */
    private var rewardEarned = false
    /**
     * True when the requested kit used the any alias; it makes retryNextRequest load again and
     * makes onShown skip the counter updates.
     */
    private var anyAlias = false
    /**
     * Set by show and consumed by onShown, so the shown event, counters and onAdShown happen once
     * per show request.
     */
    private var showRequested = false
    /**
     * Alias plus suffix of the first app accepted after reload; later loads continue only with an
     * app whose key differs.
     */
    private var lastCacheKey: String? = null

    private fun loadAd(kit: TargetAdKit) {
        if (adType != AdType.Interstitial && adType != AdType.Rewarded) {
            adapter.notifyLoadFailed(0, "Banner restriction impracticable for Interstitial")
            return
        }
        val noVideoSupport = Build.VERSION.SDK_INT < 19
        anyAlias = kit.alias == "any"

        // Drops the observers on the previous app before it is replaced, so its callbacks stop
        // reaching this controller.
        getApp()?.unobserveAll(this)

        // The first pass uses the requested kit; on failure resolveShowMode has already reported
        // the error.
        if (!resolveShowMode(kit, anyAlias, noVideoSupport)) {
            return // Show mode does not fit the ad type
        }
        val result = TargetAds.instance.store.requestApp(kit, adType, showMode, adapter)
        cacheApp = result.app
        val config = getApp()
        // After reload the key is null, so app A is accepted and its key stored. A retry that gets
        // A again skips this block and reports the store's code, while a different app B passes
        // but leaves the stored key at A.
        if (config != null && (config.alias + config.suffix) != lastCacheKey) {
            if (lastCacheKey == null) {
                lastCacheKey = config.alias + config.suffix
            }
            val cacheKit = config.kit
            if (cacheKit != null) {
                // The second pass recomputes showMode from the cached app's own kit, never as any,
                // so the mask matches what that app carries.
                if (!resolveShowMode(cacheKit, false, noVideoSupport)) {
                    return // Show mode does not fit the ad type
                }
                try {
                    // Mask 3 starts with content, and masks 8 and 9 start with playable when the
                    // kit has one. All others start with video, whose readiness in onStateChanged
                    // chains to the next cache.
                    when (showMode) {
                        3 -> config.observe(CacheTarget.TYPE_PROMO, this)
                        8, 9 -> config.observe(
                            if (cacheKit.playable.isNullOrEmpty()) CacheTarget.TYPE_VIDEO
                            else CacheTarget.TYPE_PLAYABLE, this
                        )
                        else -> config.observe(CacheTarget.TYPE_VIDEO, this)
                    }
                } catch (e: Throwable) {
                    // A failed observer registration counts as a load failure with code 0, after
                    // detaching from every cache.
                    config.unobserveAll(this)
                    TargetAds.instance.catchLog(e)
                    adapter.notifyLoadFailed(0, e.localizedMessage)
                }
                return
            }
        }
        // New App Cache is null, has no kit or is the same as the last one. Reporting error.
        adapter.notifyLoadFailed(result.code, result.message)
    }

    /**
     * Mask per kit: no video support gives icon plus content (3), an any kit all four (15), no
     * playable 7, no video 9, and both 13. It returns false only for a rewarded ad on such a
     * device, after reporting failure code 3.
     */
    private fun resolveShowMode(kit: TargetAdKit, isAnyKit: Boolean, noVideoSupport: Boolean) : Boolean {
        // Bit mask of allowed show types: 1 icon, 2 content, 4 video, 8 playable
        showMode = when {
            noVideoSupport -> 3
            isAnyKit -> 15
            kit.playable.isNullOrEmpty() -> 7
            kit.video.isNullOrEmpty() -> 9
            else -> 13
        }
        if (adType == AdType.Rewarded) {
            rewardEarned = true
            if (showMode == 3) {
                adapter.notifyLoadFailed(3, "Inappropriate device for video ads")
                return false
            }
            // Rewarded ads never show plain content
            showMode = showMode or 2 and 2.inv()
        }
        return true
    }

    private fun loadContentCache() {
        loadCache(CacheTarget.TYPE_PROMO)
    }

    private fun loadPlayableCache() {
        loadCache(CacheTarget.TYPE_PLAYABLE)
    }

    private fun loadCache(cacheType: Int) {
        // Load Content Cache or Playable Cache
        CASHandler.selft {
            val config = getApp()
            if (config == null) {
                adapter.notifyLoadFailed(0, "Cache $cacheType load failed AdApp is null")
            } else try {
                config.observe(cacheType, this)
            } catch (e: Throwable) {
                TargetAds.instance.catchLog(e)
                config.unobserveAll(this)
                adapter.notifyLoadFailed(0, "Cache $cacheType load failed ${e.localizedMessage}")
            }
        }
    }

    /**
     * Called when a video or playable cache ends not ready. With the any alias a fresh load is
     * posted, which loadAd accepts only if the store hands out an app with a new key; otherwise
     * failure code 3 is reported.
     */
    private fun retryNextRequest() {
        if (anyAlias) {
            adapter.onError("load cache failed and call next request")
            CASHandler.post { loadAd(TargetAdKit.any) }
        } else {
            getApp()?.unobserveAll(this)
            adapter.notifyLoadFailed(3, "")
        }
    }

    override fun getApp(): KitCache? {
        return cacheApp
    }

    fun reload(kit: TargetAdKit) {
        // Clearing the key lets the next app returned by the store be accepted, even one seen
        // before.
        lastCacheKey = null
        loadAd(kit)
    }

    @MainThread
    fun show(muted: Boolean, activity: Activity) {
        this.muted = muted
        if (getApp() == null) {
            throw TargetAdException(adType.name + " show failed because App cache is NULL")
        } else {
            showRequested = true

            // Try the available show types in order: video, playable, then video or content
            val kit = getApp()?.kit
                ?: throw TargetAdException(adType.name + " show failed cache App or Kit is Null!")
            // Show types are tried in a fixed order: video, then playable, then video again or
            // content. tryShow returns false when a type is not allowed or not ready.
            if (!kit.video.isNullOrEmpty()) {
                if (tryShow(CacheTarget.TYPE_VIDEO, activity)) {
                    return
                }
            }
            if (!kit.playable.isNullOrEmpty()) {
                if (tryShow(CacheTarget.TYPE_PLAYABLE, activity)) {
                    return
                }
            }
            // The final fallback tries video again, even if it was attempted above, and then
            // content; the caller gets an exception only when none of them starts.
            if (!tryShow(CacheTarget.TYPE_VIDEO, activity) && !tryShow(
                    CacheTarget.TYPE_PROMO,
                    activity
                )
            ) throw TargetAdException(adType.name + " show failed any ready cache not found!")
        }
    }

    @MainThread
    override fun tryShow(type: Int, activity: Activity): Boolean {
        // Starts the ad activity when the show type is allowed and its cache is ready.
        val config = getApp() ?: return false
        // The type acts as bit flags and is allowed only when all its bits are set in showMode,
        // and also only when the app reports that entry ready.
        if (showMode and type == type && config.isEntryReady(type)) {
            // The previous type and controller are kept so that a failed startActivity can restore
            // them.
            val lastType = lastShowType
            lastShowType = type
            val lastController =
                InterstitialBaseActivity.currentController // Set Current Controller to Companion Object
            // The ad activity finds its controller through this static field, so it must be set
            // before startActivity.
            InterstitialBaseActivity.currentController = this

            try {
                // Create start intent.
                val intent = if (type == CacheTarget.TYPE_PLAYABLE) {
                    Intent(activity, PlayableAdActivity::class.java)
                } else {
                    Intent(activity, InterstitialAdActivity::class.java)
                }

                // Destroy previous view if exist before show new Intent.
                try {
                    viewHandler?.destroy()
                } catch (e: Throwable) {
                    TargetAds.instance.catchLog("Destroy previous View", e)
                }
                viewHandler = null

                // Start Ad Activity
                intent.putExtra("extraOrientation", activity.requestedOrientation)
                activity.startActivity(intent)
                return true

            } catch (e: Throwable) {
                TargetAds.instance.catchLog("Start activity", e)
                // Fail to start Activity -> restore previous state.
                lastShowType = lastType
                InterstitialBaseActivity.currentController = lastController
            }
        }
        return false
    }

    fun release() {
        // The static controller is cleared only if it still points here, so a newer controller's
        // show is left alone.
        if (InterstitialBaseActivity.currentController == this) {
            InterstitialBaseActivity.currentController = null
        }
        viewHandler?.destroy()
        viewHandler = null
        adapter.resetController()
        getApp()?.unobserveAll(this)
    }

    /**
     * Cache callbacks drive the load chain: wait and none states fail with codes 2 and 4, a ready
     * video leads to content or playable, and finished content or playable reports the ad as
     * loaded.
     */
    override fun onStateChanged(cache: CacheTarget, message: String?) {
        val config = getApp()
        if (config == null) {
            adapter.warning("Cache state change received but cache app is NULL.")
        }
        else if (cache.state == CacheTarget.STATE_WAIT) {
            config.unobserveAll(this)
            adapter.notifyLoadFailed(2, cache.getTypeName() + " " + message)
        }
        else if (cache.state == CacheTarget.STATE_NONE) {
            config.unobserveAll(this)
            adapter.notifyLoadFailed(4, message)
        }
        else when (cache.type) {
            CacheTarget.TYPE_ICON -> {
                viewHandler?.onIconLoaded(cache, adapter)
            }
            CacheTarget.TYPE_PROMO -> {
                // Content is the only source in mode 3, so only there does an unready content
                // cache fail the load; in other modes content is requested only after video turned
                // ready.
                if (showMode == 3 && !cache.isReady()) {
                    config.unobserveAll(this)
                    adapter.notifyLoadFailed(3, "Content load " + cache.state + " " + message)
                } else {
                    adapter.onAdLoaded()
                }
            }
            CacheTarget.TYPE_PLAYABLE -> if (!cache.isReady()) retryNextRequest() else adapter.onAdLoaded()
            CacheTarget.TYPE_VIDEO -> if (cache.isReady()) {
                val kit = config.kit
                if (kit?.playable.isNullOrEmpty()) loadContentCache() else loadPlayableCache()
            } else retryNextRequest()
        }
    }

    override fun onError(message: String) {
        adapter.onError(message)
    }

    @MainThread
    override fun bindActivity(handler: InterstitialBaseActivity) {
        viewHandler = handler
        val config = getApp()
        if (config == null) {
            adapter.warning("View create received but cache app is NULL.")
            // Without an app the ad activity is closed at once.
            close()
        } else try {
            // Rewarded shows get 15 seconds for playable and 60 for other types, interstitials get
            // 5; the value goes to createView with the entry for lastShowType.
            val delaySeconds = if (rewardEarned && adType == AdType.Rewarded) {
                if (lastShowType == CacheTarget.TYPE_PLAYABLE)
                    15
                else 60
            } else 5
            handler.createView(this, config.findEntry(lastShowType), delaySeconds, muted)
        } catch (e: Throwable) {
            // Close the ad if the View failed to build
            TargetAds.instance.catchLog("Create View Failed", e)
            close()
        }
    }

    override fun onShown() {
        val newShow: Boolean = showRequested
        showRequested = false
        val config = getApp()
        if (config == null) {
            adapter.warning("Open received but cache app is NULL.")
        } else {
            if (newShow) {
                // Ad shown: log the event, update the counters and save the store.
                TargetAds.instance.logEvent(modelName, adType.name, "Shown", config.alias + config.suffix)
                // Counters are not decremented for the any alias or a plug kit; Short minus Int
                // yields Int, hence toShort.
                if (!anyAlias && adapter.kit.suffix != "plug") {
                    if (adType == AdType.Rewarded) {
                        config.thirdLoadCode = (config.thirdLoadCode - 1).toShort()
                    } else {
                        config.firstLoadCode = (config.firstLoadCode - 1).toShort()
                    }
                }
                TargetAds.instance.store.saveAsync()
            }
            // Observing type 1 delivers the icon to the bound view through onStateChanged.
            config.observe(CacheTarget.TYPE_ICON, this)
        }
        // onAdShown fires only for the first onShown after show, while the icon observer is added
        // on every call.
        if (newShow) {
            adapter.onAdShown()
        }
    }

    override fun onRestart() {
        TargetAds.instance.logEvent(modelName, adType.name, "Restart")
    }

    @MainThread
    override fun onClick(context: Context) {
        val config = getApp()
        if (config == null) {
            adapter.warning("Click received but cache app is NULL.")
        } else {
            TargetAds.instance.logEvent(
                modelName,
                adType.name,
                "Click",
                config.alias + config.suffix
            )
            adapter.handleClick(config, context)
        }
        // The ad closes after every click, even when the app is missing.
        close()
    }

    /**
     * Fires onAdCompleted at most once per rewarded load, because only resolveShowMode sets the
     * flag.
     */
    fun dispatchCompleted() {
        if (rewardEarned) {
            rewardEarned = false
            adapter.onAdCompleted()
        }
    }

    override fun close() {
        // Completion is dispatched before release, and onAdClosed is sent even if release or
        // saving the impression throws; release keeps cacheApp, so the impression is still saved.
        CASHandler.selft {
            dispatchCompleted()
            try {
                // Close InterstitialActivity
                release()

                // Save Impression
                val config = getApp()
                if (config != null) TargetAds.instance.store.updateImpression(config)

            } catch (t: Throwable) {
                TargetAds.instance.catchLog(t)
            }
            adapter.onAdClosed()
        }
    }
}
