/*
 * Loads a banner app from the shared store, waits for its icon cache and then its promo cache, and
 * passes the title, icon bitmap and optional promo bitmap to the adapter. Failures reach the
 * adapter as numeric codes. The loader is also a no-argument function, so it can post itself to
 * CASHandler and run requestNext again. The currentApp, lastApp and isAny fields carry state
 * between calls. Observers on an app are removed when another app replaces it, after a show ends
 * and on release.
 */
package com.cleversolutions.targetad

import android.graphics.Bitmap

import com.cleversolutions.ads.AdType
import com.cleversolutions.basement.CASHandler

/**
 * Implementing () -> Unit lets postRetry pass this loader to CASHandler, where invoke calls
 * requestNext.
 */
internal class AdLoader(
    private val adapter: TargetBannerAgent,
    private val model: String
) : CacheObserver, () -> Unit {

    /**
     * Changes only when the store returns a non-null app, so it keeps the previous app after a
     * failed request.
     */
    var currentApp: KitCache? = null
        private set
    /**
     * Set only while null, so after reload it records the first app returned. If a later result
     * equals it, nothing is observed and the request falls through to the failure report below.
     */
    private var lastApp: KitCache? = null
    private var isAny: Boolean = false

    private fun loadKit(kit: TargetAdKit) {
        // With the "any" alias, requestNext asks for TargetAdKit.any again instead of reusing
        // currentApp's kit.
        isAny = kit.alias == "any"
        val result = TargetAds.instance.store.requestApp(kit, AdType.Banner, 3, adapter)
        val oldApp = currentApp
        val newApp = result.app
        if (newApp != null) {
            currentApp = newApp
            // A "plug" kit shows only its title. No image cache is observed, and this return comes
            // before the old app's observers are removed.
            if (kit.suffix == "plug") {
                adapter.changeContent(kit.getRealTitle(), null, null)
                return
            }
            // Drops the previous app's observers so its cache events no longer reach this loader.
            if (oldApp != null && newApp != oldApp) {
                oldApp.unobserveAll(this)
            }
            if (newApp != lastApp) {
                if (lastApp == null) {
                    lastApp = newApp
                }
                try {
                    // Only the icon is watched here; onStateChanged adds the promo observer once
                    // the icon is ready.
                    newApp.observe(CacheTarget.TYPE_ICON, this)
                }catch (e: Throwable){
                    newApp.unobserve(CacheTarget.TYPE_ICON, this)
                    TargetAds.instance.catchLog("", e)
                    adapter.failWithCode(0, e.localizedMessage ?: e.javaClass.simpleName)
                }
                return
            }
        }
        // Result code 1 is reported as code 3 with an empty message; any other code and its
        // message pass through unchanged.
        if (result.code == 1) {
            adapter.failWithCode(3, "")
        } else {
            adapter.failWithCode(result.code, result.message)
        }
    }

    private fun postRetry(){
        // A zero delay still defers requestNext to the handler instead of running it inside the
        // current cache callback.
        CASHandler.post(0L, this)
    }

    fun requestNext() {
        onError("Banner content request next. Is Any $isAny")
        if (isAny) {
            loadKit(TargetAdKit.any)
        } else {
            val kit = currentApp?.kit
            if (kit != null) {
                loadKit(kit)
            } else {
                currentApp?.unobserveAll(this)
                adapter.failWithCode(3, "")
            }
        }
    }

    override fun invoke() {
        requestNext()
    }

    fun reload(kit: TargetAdKit) {
        // Clearing lastApp lets the next result be observed even when it is the same app as
        // before.
        lastApp = null
        loadKit(kit)
    }

    fun onClick() {
        val app = currentApp
        if (app != null)
            TargetAds.instance.logEvent(model, "Banner", "Click", "${app.alias}${app.suffix}")
        else
            adapter.warning("Click received but cache app is NULL.")
    }

    fun onShown() {
        val app = currentApp
        if (app != null)
            TargetAds.instance.logEvent(model, "Banner", "Shown", "${app.alias}${app.suffix}")
        else
            adapter.warning("First Show received but cache app is NULL.")
    }

    fun onShowDone() {
        val app = currentApp
        if (app != null) {
            // The Short counter drops by one per finished show, for example 3 to 2, except for
            // "any" requests and "plug" adapter kits.
            if (!isAny && adapter.kit.suffix != "plug"){
                app.secondLoadCode = (app.secondLoadCode - 1).toShort()
            }
            app.unobserveAll(this)
            val store = TargetAds.instance.store
            store.updateImpression(app)
            store.saveAsync()
        } else
            adapter.warning("Show Done received but cache app is NULL.")
    }

    override fun onStateChanged(cache: CacheTarget, message: String?) {
        val app = currentApp
        if (app != null) {
            val kit = app.kit
            if (kit != null) {
                // WAIT maps to code 2 and NONE to code 4. Both are checked before the entry type,
                // so they stop either entry.
                if (cache.state == CacheTarget.STATE_WAIT) {
                    app.unobserveAll(this)
                    adapter.failWithCode(2, "${cache.getTypeName()} $message")
                } else if (cache.state == CacheTarget.STATE_NONE) {
                    app.unobserveAll(this)
                    adapter.failWithCode(4, "${cache.getTypeName()} $message")
                } else when (cache.type) {
                    // Icon entry
                    CacheTarget.TYPE_ICON -> {
                        if (cache.isReady()) {
                            app.observe(CacheTarget.TYPE_PROMO, this)
                        } else {
                            onError("Banner Icon load failed: ${app.alias}${app.suffix} $message")
                            postRetry()
                        }
                    }
                    // Promo entry
                    CacheTarget.TYPE_PROMO -> {
                        // Content needs a ready icon Bitmap, while the promo may be null. Only a
                        // changeContent call that does not throw returns early.
                        val iconEntry = app.getOrCreateEntry(CacheTarget.TYPE_ICON)
                        if (iconEntry.isReady()) {
                            val iconImage = iconEntry.load(adapter)
                            if (iconImage != null && iconImage is Bitmap) {
                                val promo = if (cache.isReady())
                                    cache.load(adapter) as? Bitmap
                                else {
                                    onError("Banner Promo loaded code: ${cache.state} alias ${app.alias}${app.suffix} $message")
                                    null
                                }
                                if (promo == null)
                                    onError("Banner Promo load failed at path: ${cache.getCacheFile()}")
                                try {
                                    adapter.changeContent(kit.getRealTitle(), iconImage, promo)
                                    return
                                }catch (e: Throwable){
                                    TargetAds.instance.catchLog("", e)
                                }
                            } else {
                                onError("Banner Icon load failed at path: ${iconEntry.getCacheFile()}")
                            }
                        } else {
                            onError("Banner Icon cache not found or not Ready for: ${app.alias}${app.suffix}")
                        }
                        // Every promo path that did not return, including a missing icon and a
                        // changeContent exception, schedules another request.
                        postRetry()
                    }
                    else -> return
                }
            } else
                adapter.warning("Cache state change received but cache app Title is NULL.")
        } else
            adapter.warning("Cache state change received but cache app is NULL.")
    }

    override fun onError(message: String) {
        adapter.onError(message)
    }

    fun release(){
        currentApp?.unobserveAll(this)
    }
}
