// Stand-in for the mediation SDK, which no registry serves here: written from this adapter's calls
// alone, with only the members it calls, so that its code runs under a host (the example, the tests).
package com.cleversolutions.ads

enum class AdType { Banner, Interstitial, Rewarded, Native, None }
