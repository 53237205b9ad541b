// Stand-in for the mediation SDK, which no registry serves here: written from this adapter's calls
// alone, with only the members it calls, so that its code runs under a host (the example, the tests).
package com.cleversolutions.basement

import android.os.Bundle
import android.util.Log

object CASAnalytics {
    fun log(event: String, params: Bundle) {
        val values = params.keySet().sorted().joinToString { "$it=${params.getString(it)}" }
        Log.i("CASAnalytics", "$event: $values")
    }
}
