// Stand-in for the mediation SDK, which no registry serves here: written from this adapter's calls
// alone, with only the members it calls, so that its code runs under a host (the example, the tests).
package com.cleversolutions.ads.mediation

import android.app.Activity
import android.util.Log
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.AdsSettings
import com.cleversolutions.ads.android.CAS

/**
 * One ad of one placement. The SDK sets [adType] and [contextService] after the adapter creates it;
 * each callback the agent gives is logged and kept in [events], in order.
 */
open class MediationAgent {
    var adType = AdType.None
    lateinit var contextService: ContextService
    val events = ArrayList<String>()
    private var loaded = false

    val adSettings: AdsSettings
        get() = CAS.settings

    open fun getVersionInfo() = ""

    open fun requestAd() {
        log("Request ad")
    }

    open fun showAd() {
        log("Show ad")
    }

    open fun disposeAd() {
        loaded = false
    }

    /** Answers from the last load: true after loaded, false after a failure or dispose. */
    open fun isAdCached() = loaded

    fun findActivity(): Activity = contextService.activityOrNull ?: throw IllegalStateException("No activity")

    fun setFooterECPM() {
        log("Footer eCPM")
    }

    fun onAdLoaded() {
        loaded = true
        report("loaded")
    }

    fun onAdFailedToLoad(message: String) = onAdFailedToLoad(message, -1f)

    fun onAdFailedToLoad(message: String, delaySeconds: Float) {
        loaded = false
        report("failed: $message (retry $delaySeconds s)")
    }

    fun onAdShown() = report("shown")
    fun onAdClicked() = report("clicked")
    fun onAdCompleted() = report("completed")
    fun onAdClosed() = report("closed")

    private fun report(event: String) {
        synchronized(events) { events += event }
        log(event)
    }

    fun log(message: String) {
        Log.d("CASMediation", "[$adType] $message")
    }

    fun warning(message: String) {
        Log.w("CASMediation", "[$adType] $message")
    }

    fun catchLog(throwable: Throwable) {
        Log.e("CASMediation", "[$adType] Catched", throwable)
    }
}
