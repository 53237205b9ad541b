package com.cleversolutions.targetad

import android.content.Context
import androidx.annotation.MainThread
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo

internal class TargetAdAgent(info: MediationInfo, private val targetType: AdType)
    : MediationAgent(), ErrorListener {

    val kit: TargetAdKit = TargetAdKit.fromMediationInfo(info)
    private val label = info.label
    private var controller: AdController? = null
    private var isNamedAlias = false

    override fun getVersionInfo(): String = "2.1.2"

    init {
        // Construction fails here, so an agent never exists without an alias.
        if (kit.alias.isEmpty())
            throw Exception("Empty settings")

        if (kit.alias == "any")
            setFooterECPM()

        TargetAds.instance.store.register(kit, targetType)
    }

    fun resetController() {
        // Does nothing when no controller exists, so it never disposes twice.
        controller?.let {
            controller = null
            super.disposeAd()
        }
    }

    override fun requestAd() {
        // Recomputed on each request, so the retry rule follows the alias at request time.
        isNamedAlias = kit.alias != "any"
        (controller ?: AdController(this, label, targetType).also {
            controller = it
        }).reload(kit)
    }

    override fun showAd() {
        controller!!.show(adSettings.mutedAdSounds, findActivity())
    }

    fun notifyLoadFailed(code: Int, message: String?) {
        // Disposing first clears the controller, so the next requestAd builds a fresh AdController.
        disposeAd()
        val errorText = "${TargetAds.instance.errorMessage(code)} $message"
        // Retry delay in seconds; negative means no automatic retry
        val delayInSeconds = when {
            code == 4 -> 0f
            code == 5 -> 5f
            // Only a named alias retries after five minutes on code 6; the "any" alias gets no
            // automatic retry for that code.
            isNamedAlias && code == 6 -> 300f
            else -> -1f
        }
        onAdFailedToLoad(errorText, delayInSeconds)
    }

    @MainThread
    fun handleClick(app: KitCache, context: Context) {
        onAdClicked()

        val interUrl = if (adType == AdType.Interstitial) app.kit?.inter_url
        else app.kit?.reward_url

        // Try open customized URL adress
        if (!interUrl.isNullOrEmpty() && TargetAds.instance.openUrl(context, interUrl))
            return

        // Open Alias listing page
        TargetAds.instance.openStoreListing(
            context, app.alias, TargetAds.instance.buildTrackingName(label, adType, app)
        )
    }

    override fun disposeAd() {
        super.disposeAd()

        controller?.let {
            // Cleared before release so any callback during release sees no controller.
            controller = null
            it.release()
        }
    }

    override fun onError(message: String) {
        log(message)
    }
}
