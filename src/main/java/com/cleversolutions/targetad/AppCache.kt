/*
 * Keeps an in-memory list of cached kit entries and picks which one serves an ad request. register
 * adds one entry per alias and suffix pair and sets a per-type counter the first time that type is
 * seen. requestApp either returns one named entry or, for alias any, walks the list round-robin
 * from the last chosen position; banners keep their own position and every other type shares one.
 * updateImpression moves the shown entry to the end of the list and trims surplus ready entries.
 * saveAsync writes a copy of the list to the cache directory on an IO job.
 */
package com.cleversolutions.targetad

import android.util.Log
import com.cleversolutions.ads.AdType
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import java.io.File
import java.io.FileOutputStream
import java.io.ObjectOutputStream

class AppCache {
    /**
     * Order matters: selection is index based, and updateImpression moves shown entries to the
     * end.
     */
    var apps = arrayListOf<KitCache>()
    /**
     * Pending save job, kept so that a newer save can cancel it.
     */
    private var saveJob: CASJob? = null
    /**
     * Starts at -1 so the first search begins at (-1 + 1) % size = 0.
     */
    private var lastIndex = -1
    private var lastBannerIndex = -1

    private fun findApp(kit: TargetAdKit): KitCache? {
        for (app in apps) {
            if (app.suffix == kit.suffix && app.alias == kit.alias) return app
        }
        return null
    }

    private fun getNextReadyApp(
        type: AdType,
        demandSize: Int,
        logger: ErrorListener,
        readyOnly: Boolean
    ): CacheResult {
        // An empty list returns code 3 with no app.
        if (apps.size == 0) return CacheResult(null, 3, "Cache is empty")
        // Example: with 4 entries and lastIndex 3, the search begins at (3 + 1) % 4 = 0.
        val beginIndex =
            ((if (type == AdType.Banner) lastBannerIndex else lastIndex) + 1) % apps.size
        logger.onError("GetNextReadyApp: beginIndex $beginIndex, type ${type.name}, readyOnly $readyOnly")

        var selectedResult: CacheResult? = null
        var selectedApp: KitCache? = null
        var selectedIndex = 0
        for ((index, app) in apps.withIndex()) {
            // Short.MIN_VALUE means this entry was never registered for the requested type, so it
            // is skipped.
            if (
                if (type == AdType.Banner) app.secondLoadCode == Short.MIN_VALUE
                else if (type == AdType.Rewarded) app.thirdLoadCode == Short.MIN_VALUE
                else type == AdType.Interstitial && app.firstLoadCode == Short.MIN_VALUE
            ) continue

            val result = app.resolveRequest(demandSize, readyOnly)
            // Keeps the latest result so its code and message can be returned when nothing is
            // ready.
            selectedResult = result
            // Example: with beginIndex 2 and ready entries at 0 and 3, index 3 wins; with only 0
            // ready, index 0 is used.
            if (result.app != null) {
                // Take the first ready app from the begin index, otherwise fall back to the first ready app before it
                if (index >= beginIndex) {
                    selectedApp = app
                    selectedIndex = index
                    break
                } else if (selectedApp == null) {
                    selectedApp = app
                    selectedIndex = index
                }
            }
        }

        if (selectedApp != null) {
            logger.onError("GetNextReadyApp: selected index $selectedIndex is ${selectedApp.alias + selectedApp.suffix}")
        } else if (readyOnly) {
            // The ready-only pass found nothing, so the search runs once more with readyOnly
            // false; that second call cannot recurse again.
            return getNextReadyApp(type, demandSize, logger, false)
        } else if (selectedResult != null) {
            // This is the last resolveRequest result, and its app is null.
            return selectedResult
        }

        // If every entry was skipped, selectedIndex stays 0 and a code 1 result with a null app is
        // returned.
        if (type == AdType.Banner) lastBannerIndex = selectedIndex
        else lastIndex = selectedIndex
        return CacheResult(selectedApp, 1, "")
    }

    /**
     * Registers the kit's application in the cache and sets its hit counter for the given ad type.
     * Only Banner, Rewarded and Interstitial types set a counter.
     * Applications already installed on the device are marked and skipped.
     */
    fun register(kit: TargetAdKit, type: AdType) {
        if (kit.alias.isEmpty() || kit.alias == "any" || kit.suffix == "plug") return

        // A new entry is added before the install check, so an installed app stays in the list,
        // marked with -2.
        val app = findApp(kit) ?: KitCache(kit).also { app ->
            apps.add(app)
            if (TargetAds.instance.isPackageInstalled(kit.alias)) {
                app.replaceWithCode(-2)
                if (TargetAds.instance.isDebug())
                    Log.d("TargetAds", "App already installed and skipped: ${kit.alias}")
                // This returns from register, so no counter is set for that entry.
                return
            }
        }
        app.attachKit(kit)
        if (type == AdType.Banner) {
            // Each counter is set only once and stores hits minus one; for example, 3 hits store
            // 2.
            if (app.secondLoadCode == Short.MIN_VALUE)
                app.secondLoadCode = (kit.hits - 1).toShort()
        } else if (type == AdType.Rewarded) {
            if (app.thirdLoadCode == Short.MIN_VALUE)
                app.thirdLoadCode = (kit.hits - 1).toShort()
        } else if (type == AdType.Interstitial) {
            if (app.firstLoadCode == Short.MIN_VALUE)
                app.firstLoadCode = (kit.hits - 1).toShort()
        }
    }

    /**
     * Finds a cached application for the kit.
     * Alias `any` selects the next ready application, `plug` kits get a new entry,
     * otherwise the registered application with the same alias and suffix is used.
     */
    fun requestApp(kit: TargetAdKit, type: AdType, demandSize: Int, logger: ErrorListener): CacheResult {
        // Every failure in this method uses code 6.
        if (kit.alias == "") return CacheResult(null, 6, "Empty alias")
        if (kit.alias == "any") {
            logger.onError("Find next valid app")
            return getNextReadyApp(type, demandSize, logger, true)
        }
        if (kit.suffix == "plug") {
            logger.onError("Find plug app ${kit.alias}")
            // Plug entries are built fresh on each call and never added to apps.
            return CacheResult(KitCache(kit), 1, "")
        }
        logger.onError("Find valid cache app ${kit.alias}")
        for (app in apps) {
            if (app.suffix == kit.suffix && app.alias == kit.alias) {
                // Any negative counter, including an unset Short.MIN_VALUE, rejects the request.
                if (type == AdType.Banner && app.secondLoadCode < 0) {
                    return CacheResult(null, 6, "Already been shown")
                }
                if (type == AdType.Rewarded && app.thirdLoadCode < 0) {
                    return CacheResult(null, 6, "Already been shown")
                }
                if (type == AdType.Interstitial && app.firstLoadCode < 0) {
                    return CacheResult(null, 6, "Already been shown")
                }
                return app.resolveRequest(demandSize, false)
            }
        }
        return CacheResult(null, 6, "Not initialized app")
    }

    fun updateImpression(impressionApp: KitCache) {
        // Entries not in the list, such as plug entries, are not appended.
        if (apps.remove(impressionApp)) {
            apps.add(impressionApp)
        }

        var icons = 0
        var promos = 0
        var playables = 0
        var videos = 0

        // Counts ready entries per type flag from the last app backwards and deletes the surplus ones
        for (i in apps.size - 1 downTo 0) {
            val app = apps[i]
            // Entries whose first or third counter is still non-negative are left untouched.
            if (app.firstLoadCode >= 0 || app.thirdLoadCode >= 0) continue
            for (entity in app.entries) {
                if (!entity.isReady()) continue
                // Icons and promos count toward the limit only when the second counter is
                // negative; videos and playables always count. Counting runs from the end, so from
                // the third counted ready entry on, each is deleted if its app is all ready.
                val count = when (entity.type) {
                    CacheTarget.TYPE_ICON -> {
                        icons++
                        if (app.secondLoadCode < 0) icons else 0
                    }
                    CacheTarget.TYPE_PROMO -> {
                        promos++
                        if (app.secondLoadCode < 0) promos else 0
                    }
                    CacheTarget.TYPE_VIDEO -> ++videos
                    CacheTarget.TYPE_PLAYABLE -> ++playables
                    else -> 0
                }
                if (count > 2 && app.isAllReady()) {
                    entity.delete()
                }
            }
        }
    }

    /**
     * Save TargetAds data to disk.
     * Uses Background Thread and Copy Of available KitCache entries as Snapshot.
     */
    fun saveAsync() {
        // Cancels any pending save, so only the latest snapshot gets written.
        saveJob?.cancel()
        // Copies the list so later changes to apps don't affect the written data; the entries
        // themselves are shared.
        val data = ArrayList(apps)
        saveJob = CASHandler.postIO {
            try {
                // Each save overwrites the same file; a null context throws here, and the catch
                // below logs it.
                val file = File(TargetAds.instance.getContextService()?.contextOrNull?.cacheDir!!, "TargetAdCacheData")
                ObjectOutputStream(FileOutputStream(file)).use { os ->
                    os.writeObject(data)
                }
                if (TargetAds.instance.isDebug())
                    Log.d("TargetAds", "Content saved to disk")
            } catch (e: Throwable) {
                Log.e("TargetAds", "Catched save data to disk", e)
            }
        }
    }

}
