// Stand-in for the mediation SDK, which no registry serves here: written from this adapter's calls
// alone, with only the members it calls, so that its code runs under a host (the example, the tests).
package com.cleversolutions.ads.android

/** The SDK's settings, shared by the adapter and its agents; the host sets them. */
class AdsSettings {
    var debugMode = false
    var analyticsCollectionEnabled = false
    var mutedAdSounds = false
}

object CAS {
    @JvmField
    val settings = AdsSettings()
}
