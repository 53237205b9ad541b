// Stand-in for the mediation SDK, which no registry serves here: written from this adapter's calls
// alone, with only the members it calls, so that its code runs under a host (the example, the tests).
package com.cleversolutions.basement

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Runs work on the main looper or on one background thread. */
object CASHandler {
    private val io = Executors.newSingleThreadScheduledExecutor { Thread(it, "CASHandlerIO").apply { isDaemon = true } }

    /** The application context, set when the SDK creates its context service. */
    @Volatile
    var appContext: Context? = null

    /** At once on the main thread, else posted to it. */
    fun main(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action() else post(action)
    }

    /** Posted to the main looper, to run after the current work. */
    fun post(action: () -> Unit) = post(0L, action)

    fun post(delayMillis: Long, action: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed(Runnable(action), delayMillis)
    }

    fun selft(action: () -> Unit) = post(action)

    fun postIO(action: () -> Unit) = postIO(0L, action)

    fun postIO(delayMillis: Long, action: () -> Unit) = CASJob(io.schedule(Runnable(action), delayMillis, TimeUnit.MILLISECONDS))

    @Suppress("DEPRECATION")
    fun isNetworkConnected(): Boolean {
        val manager = appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return manager.activeNetworkInfo?.isConnected == true
    }
}
