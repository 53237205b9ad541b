// Stand-in for the mediation SDK, which no registry serves here: written from this adapter's calls
// alone, with only the members it calls, so that its code runs under a host (the example, the tests).
package com.cleversolutions.ads.mediation

/** One placement's settings as the SDK hands them to the adapter. */
class MediationInfo(val label: String, val settings: String, private val demo: Boolean = false) {
    fun isDemo() = demo
}
