// Stand-in for the mediation SDK, which no registry serves here: written from this adapter's calls
// alone, with only the members it calls, so that its code runs under a host (the example, the tests).
package com.cleversolutions.ads.mediation

import android.view.View
import com.cleversolutions.ads.AdSize

/** A banner agent: the SDK sets [size] before requestAd and shows [getView]. */
open class MediationBannerAgent(smartBanner: Boolean, priority: Int) : MediationAgent() {
    var size = AdSize(320, 50)
    private var loaded: AdSize? = null

    val loadedSize: AdSize?
        get() = loaded

    fun setLoadedSize(size: AdSize) {
        loaded = size
    }

    open fun getView(): View? = null

    /** Called by the SDK when it refreshes the banner on screen; no delay of its own. */
    open fun onRefreshed(): Float {
        log("Refreshed")
        return 0f
    }
}
