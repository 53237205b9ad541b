/*
 * Plugs the target ads into the mediation framework. initMain sets up the shared TargetAds
 * instance before reporting success, and each ad format gets its own agent. Banner kits are built
 * here, while interstitial and rewarded agents receive the raw mediation info.
 */
package com.cleversolutions.targetad

import androidx.annotation.Keep
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo

@Keep
class TargetAdProvider : MediationAdapter("PSVTarget") {

    override fun getVersionAndVerify(): String = "2.1.2"

    override fun getRequiredVersion(): String = ""

    override fun prepareSettings(info: MediationInfo) {
    }

    /**
     * Sets debug mode, the referrer switch and the context service in that order, then restores
     * the cache. onInitialized is reported only after these steps.
     */
    override fun initMain() {
        onDebugModeChanged(settings.debugMode)

        TargetAds.instance.apply {
            setReferrerDisabled(this@TargetAdProvider.isDemoAdMode)
            setContextService(this@TargetAdProvider.contextService)
            restoreCache()
        }
        onInitialized(true, "")
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        val kit = TargetAdKit.fromMediationInfo(info)
        // The shared any kit has a non-empty alias, so only a parsed kit with an empty alias
        // reaches this exception.
        if (kit.alias.isEmpty()) throw Exception("Empty settings")
        // Plug kits skip store registration, and the agent is told which case applies.
        val isStore = !kit.isPlug()
        if (isStore) {
            TargetAds.instance.store.register(kit, AdType.Banner)
        }
        return TargetBannerAgent(kit, info.label, isStore)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return TargetAdAgent(info, AdType.Interstitial)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return TargetAdAgent(info, AdType.Rewarded)
    }

    override fun onDebugModeChanged(debug: Boolean) {
        TargetAds.instance.setDebug(debug)
    }

}
