/*
 * Keeps process-wide state for target ads in one shared instance: the context service, an
 * in-memory `AppCache`, a lazily built HTTP client, and the debug and referrer flags.
 * `restoreCache` reads the serialized kit list from the app cache directory. It ages each kit,
 * drops stale ones, marks kits whose package is already installed, and publishes the result to
 * `store.apps`. The remaining helpers do three jobs: they open URLs and store listings with
 * install-referrer parameters, build tracking names, map error codes to text, and send analytics
 * events. Anything needing a `Context` reads it from `contextService` and does nothing, or returns
 * false or empty, when there is none.
 */
package com.cleversolutions.targetad

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.basement.CASAnalytics
import java.io.File
import java.io.FileInputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

@SuppressLint("StaticFieldLeak")
internal class TargetAds private constructor() {
    /**
     * Set from outside. While it is null or has no context, the cache restore, package checks and
     * installed-app lookup all quietly return.
     */
    private var contextService: ContextService? = null
    val store = AppCache()
    private var httpClient: OkHttpClient? = null
    private var debug = false
    /**
     * When true, no referrer parameters are added to store links and `logEvent` sends nothing.
     */
    private var referrerDisabled = false

    fun getContextService() = contextService
    fun setContextService(contextService: ContextService?) {
        this.contextService = contextService
    }

    fun isDebug() = debug
    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    fun setReferrerDisabled(referrerDisabled: Boolean) {
        this.referrerDisabled = referrerDisabled
    }

    /**
     * Restores at most once: the restore is skipped whenever `store.apps` already holds entries.
     */
    fun restoreCache() {
        if (store.apps.isNotEmpty()) {
            log("You call initialization when sdk ready")
            return
        }
        val cacheDir = contextService?.contextOrNull?.cacheDir ?: return
        val cacheFile = File(cacheDir, "TargetAdCacheData")
        try {
            if (!cacheFile.exists()) return
            val deserialize = FileInputStream(cacheFile).use {
                // A file whose root object is not an `ArrayList` yields null, and the restore
                // stops without touching the store.
                ObjectInputStream(it).readObject() as? ArrayList<*>
            } ?: return
            val kits = ArrayList<KitCache>()
            // Only `KitCache` elements are kept; any other element type is silently dropped.
            for (i in deserialize) if (i is KitCache) kits += i

            // Compact list
            var removedIndex = 0
            // Compacts in place: `removedIndex` is the next write slot, so kept kits slide forward
            // and keep their order.
            for (i in kits.indices) {
                val app = kits[i]
                // Each restore ages a kit by one. Saved states [0, 2, 1] become [1, 3, 2]; the
                // middle kit passes 2 and is dropped, leaving two kits.
                app.state++
                if (app.hasInstalledEntry()) {
                    app.setAllCodes(0)
                }
                // A dropped kit still gets `replaceWithCode(-1)` before it leaves the list.
                if (app.state > 2) {
                    log("Too old cache deleted: ${app.alias + app.suffix}")
                    app.replaceWithCode(-1)
                } else {
                    if (removedIndex != i) {
                        kits[removedIndex] = app
                    }
                    removedIndex++
                }
            }
            // We changed state and remove all obsolete apps
            // Now check on installed apps
            if (kits.size >= removedIndex) {
                // Truncates the slots past the last kept kit, removing from the end so indices
                // stay valid.
                for (i in kits.lastIndex downTo removedIndex) kits.removeAt(i)
            }
            val names = ArrayList<String>(kits.size)
            for (i in kits.indices) names += kits[i].alias

            // The indices refer to positions in the compacted `kits` list, because `names` was
            // built from it in the same order.
            val installed = findInstalledIndices(names)
            // Kits matching an installed package get `replaceWithCode(-2)` but stay in the list
            // that is stored.
            for (i in installed.lastIndex downTo 0) {
                if (installed[i] in kits.indices) {
                    kits[installed[i]].let {
                        log("App already installed and skipped: ${it.alias + it.suffix}")
                        kits[installed[i]].replaceWithCode(-2)
                    }
                } else {
                    Log.e("TargetAds", "FilterInstalledApps bundle out of range " + installed[i])
                }
            }
            // The store is assigned only when the whole read succeeds; any exception leaves it
            // unchanged.
            store.apps = kits
        } catch (t: InvalidClassException) {
            Log.e("TargetAds", "Load local data " + t.localizedMessage)
        } catch (t: Throwable) {
            catchLog("load local data", t)
            cacheFile.delete()
        }
    }

    /**
     * Returns the positions in `packages` whose name matches an installed package, sorted
     * ascending. A name listed twice reports only its first position. Any failure or a missing
     * context gives an empty array.
     */
    private fun findInstalledIndices(packages: List<String>): IntArray {
        if (packages.isEmpty()) return IntArray(0)
        try {
            val context = contextService?.contextOrNull ?: return IntArray(0)
            val manager = context.packageManager ?: return IntArray(0)
            val installedApps = manager.getInstalledPackages(PackageManager.GET_META_DATA) ?: return IntArray(0)
            val installed = ArrayList<Int>()
            for (i in installedApps.indices) {
                // An error on one package entry skips only that entry.
                try {
                    val packageName = installedApps[i].packageName
                    for (packageIndex in packages.indices) {
                        if (packageName == packages[packageIndex]) {
                            installed += packageIndex
                            break
                        }
                    }
                } catch (ignored: Throwable) {
                }
            }
            // The sort lets callers walk the result from the highest index down.
            return installed.toIntArray().apply { sort() }
        } catch (t: Throwable) {
            catchLog("filterInstalledApps", t)
        }
        return IntArray(0)
    }

    /**
     * Scans the full installed-package list on every call; any failure is logged and reported as
     * not installed.
     */
    fun isPackageInstalled(bundle: String): Boolean {
        try {
            val packageManager = contextService?.contextOrNull?.packageManager ?: return false
            val packages = packageManager.getInstalledPackages(PackageManager.GET_META_DATA) ?: return false
            for (info in packages) {
                if (info.packageName == bundle) return true
            }
        } catch (t: Throwable) {
            catchLog("filterInstalledApps", t)
        }
        return false
    }

    fun getHttpClient(): OkHttpClient {
        // Built once and reused, so the `debug` flag matters only at the first call. Later
        // `setDebug` calls do not add or remove header logging.
        httpClient?.let { return it }

        val builder = OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .cache(null)
                .followRedirects(true)
                .followSslRedirects(true)
        if (debug) builder.addNetworkInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.HEADERS))

        return builder.build().also {
            httpClient = it
        }
    }

    /**
     * Code 3 and every unlisted code map to "No Fill".
     */
    fun errorMessage(code: Int) = when (code) {
        0 -> "Internal error"
        1 -> "OK"
        2 -> "Network error"
        4 -> "The Ad expired. Please load another ad"
        5 -> "Fail"
        else -> "No Fill"
    }

    fun logEvent(modelName: String, type: String, state: String, contentID: String? = null) {
        // Events are dropped when referrers are disabled or CAS analytics collection is off.
        if (referrerDisabled || !CAS.settings.analyticsCollectionEnabled) return
        val event = Bundle()
        event.putString("model", modelName)
        event.putString("ad", type)
        event.putString("state", state)
        if (!contentID.isNullOrEmpty()) event.putString("content", contentID)
        CASAnalytics.log("PSVTargetAd", event)
    }

    /**
     * With model "home", a banner and an empty suffix, the result is "psv_home_B_+0".
     */
    fun buildTrackingName(model: String, type: AdType, app: KitCache): String {
        val adType: String = when (type) {
            AdType.Interstitial -> "_I"
            AdType.Rewarded -> "_R"
            AdType.Banner -> "_B"
            AdType.Native -> "_N"
            else -> "_U"
        }
        val suffix = app.suffix.ifEmpty { "+0" }
        return "psv_$model$adType" + "_" + suffix
    }

    fun openUrl(context: Context, url: String): Boolean {
        try {
            val fullUrl = if (url.startsWith("http")) url else "https://$url"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent, null)
            return true
        } catch (t: Throwable) {
            catchLog(t)
        }
        return false
    }

    /**
     * `alias` serves as the store package id. When referrers are enabled, the tracking parameters
     * are appended to it already percent-encoded.
     */
    fun openStoreListing(context: Context, alias: String, subID: String?) {
        val myPackage = context.packageName
        val link = StringBuilder(alias)

        // Append referrer for install attribution
        if (!referrerDisabled) {
            // The separators inside the referrer value are written pre-encoded ("%3D", "%26")
            // because the whole referrer is a single query parameter.
            link.append("&referrer=utm_source%3D").append("PSVTargetAd")
            if (!subID.isNullOrEmpty()) {
                // Encoded twice: once as a value inside the referrer, once more as part of the
                // referrer value, so "+" and reserved characters survive both decodings.
                link.append("%26utm_medium%3D").append(Uri.encode(Uri.encode(subID)))
            }
            if (!myPackage.isNullOrEmpty()) {
                link.append("%26utm_campaign%3D").append(myPackage)
            }
        }

        // The same string is used for the market link and the browser fallback.
        val encodedLink = link.toString()
        try {
            try {
                // Tries the store app first. If no activity handles the market scheme, the web
                // listing is opened instead.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$encodedLink"))
                // A new-task flag is needed when starting an activity from a non-Activity context.
                if (context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent, null)
            } catch (e: ActivityNotFoundException) {
                // Redirect to browser
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$encodedLink"))
                if (context !is Activity) {
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(browserIntent, null)
            }
        } catch (throwable: Throwable) {
            // Failures of the browser fallback are logged and swallowed, so callers get no signal
            // that nothing opened.
            catchLog(throwable)
        }
    }

    /** Debug message, written only in debug mode. */
    fun log(message: String) {
        if (debug) Log.d("TargetAds", message)
    }

    fun logWarning(message: String) {
        Log.w("TargetAds", message)
    }

    fun onError(message: String) {
        Log.e("TargetAds", message)
    }

    fun catchLog(message: String, t: Throwable) {
        Log.e("TargetAds", "Catched $message", t)
    }

    /**
     * Logs with an empty message, so the entry reads "Catched " followed by the stack trace.
     */
    fun catchLog(t: Throwable) = catchLog("", t)

    companion object {
        // Created eagerly with the companion; the private constructor makes this the only
        // instance.
        val instance = TargetAds()
    }
}
