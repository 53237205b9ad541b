// Stand-in for the mediation SDK, which no registry serves here: written from this adapter's calls
// alone, with only the members it calls, so that its code runs under a host (the example, the tests).
package com.cleversolutions.ads.mediation

import android.util.Log
import com.cleversolutions.ads.android.AdsSettings
import com.cleversolutions.ads.android.CAS

/** The SDK loads one adapter per network, hands it the context service and calls initMain. */
abstract class MediationAdapter(val net: String) {
    lateinit var contextService: ContextService
    var isDemoAdMode = false

    /** Null until the adapter reports its initialisation. */
    var initialized: Boolean? = null
        private set

    val settings: AdsSettings
        get() = CAS.settings

    abstract fun getVersionAndVerify(): String
    abstract fun getRequiredVersion(): String
    abstract fun prepareSettings(info: MediationInfo)
    abstract fun initMain()
    abstract fun initBanner(info: MediationInfo): MediationBannerAgent
    abstract fun initInterstitial(info: MediationInfo): MediationAgent
    abstract fun initRewarded(info: MediationInfo): MediationAgent

    open fun onDebugModeChanged(debug: Boolean) {
    }

    fun onInitialized(success: Boolean, error: String) {
        initialized = success
        Log.i("CASMediation", "$net initialized: $success $error")
    }
}
