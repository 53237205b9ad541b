// Stand-in for the mediation SDK, which no registry serves here: written from this adapter's calls
// alone, with only the members it calls, so that its code runs under a host (the example, the tests).
package com.cleversolutions.ads.mediation

import android.app.Activity
import android.content.Context
import com.cleversolutions.basement.CASHandler

/** The host's application context and, while one is on screen, its activity. */
class ContextService(private val application: Context, var activityOrNull: Activity? = null) {
    init {
        CASHandler.appContext = application.applicationContext
    }

    val context: Context
        get() = activityOrNull ?: application

    val contextOrNull: Context?
        get() = context
}
