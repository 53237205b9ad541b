/*
 * Keeps per-kit cache state for a TargetAdKit as a list of CacheTarget entries, one per content
 * type bit, and decides whether a request for some set of types can be served. The kit is
 * transient, so a deserialized cache has no kit until attachKit runs, and attachKit is also where
 * time-based resets happen. Each entry gets its app back-reference to this cache before it is
 * inspected or changed. resolveRequest, observe and the code setters all work through findEntry
 * and the same entry list.
 */
package com.cleversolutions.targetad

import android.util.Log
import java.io.Serializable

class KitCache(
    val alias: String = "",
    val suffix: String = ""
) : Serializable {

    /**
     * Marked transient, so Java serialization leaves it out and it comes back null; resolveRequest
     * answers code 5 until a kit is attached again.
     */
    @Transient
    var kit: TargetAdKit? = null
        private set

    constructor(kit: TargetAdKit) : this(kit.alias, kit.suffix) {
        attachKit(kit)
    }

    var state = 0

    /**
     * Short.MIN_VALUE serves as the "no code yet" value, restored whenever attachKit refreshes the
     * cache.
     */
    var firstLoadCode = Short.MIN_VALUE
    var secondLoadCode = Short.MIN_VALUE
    var thirdLoadCode = Short.MIN_VALUE

    // Time of the last cache reset (in minutes)
    private var lastUpdateMinute = 0L
    val entries = ArrayList<CacheTarget>()

    /**
     * Runs only for the first kit attached. A refresh happens when the cache was never refreshed
     * (minute 0), or when delay is non-negative and more than delay minutes have passed. For
     * example, with the default delay of 1440 it happens at most once a day. A negative delay
     * stops refreshes after the first one.
     */
    fun attachKit(kit: TargetAdKit) {
        if (this.kit == null) {
            this.kit = kit
            state = 0

            // If need update cache
            val currentMinute = System.currentTimeMillis() / 60000L
            if (lastUpdateMinute == 0L ||
                kit.delay >= 0 && lastUpdateMinute + kit.delay < currentMinute
            ) {
                // Entry codes are reset to 0 only when no entry is marked installed (state -2), so
                // the installed mark survives a refresh.
                if (!hasInstalledEntry()) {
                    setAllCodes(0)
                }
                lastUpdateMinute = currentMinute
                // Reset codes
                firstLoadCode = Short.MIN_VALUE
                secondLoadCode = Short.MIN_VALUE
                thirdLoadCode = Short.MIN_VALUE
            }
        }
    }

    /**
     * Returns false as soon as any entry still has an observer root, and returns true for an empty
     * list.
     */
    fun isAllReady(): Boolean {
        for (it in entries) {
            if (it.observers?.root != null) return false
        }
        return true
    }

    /**
     * An empty cache gets an icon entry first, so the code is always recorded somewhere. Entries
     * that already hold setCode are not deleted.
     */
    fun replaceWithCode(setCode: Int) {
        if (TargetAds.instance.isDebug()) {
            Log.d("TargetAds", "Cache deleted and set code $setCode for $alias$suffix")
        }
        if (entries.isEmpty()) {
            entries.add(CacheTarget().apply { type = CacheTarget.TYPE_ICON })
        }
        for (it in entries) {
            it.app = this
            if (it.state != setCode) {
                it.delete()
                it.state = setCode
            }
        }
    }

    /**
     * requestType is a bit mask using the same bits as getContent: 1 icon, 2 promo, 4 video, 8
     * playable. Result codes are 5 for no kit, 6 for a missing icon or an installed entry, 3 for
     * not ready or invalid, and 1 for success.
     */
    fun resolveRequest(requestType: Int, allowedLong: Boolean): CacheResult {
        val kit = kit
            ?: return CacheResult(null, 5, "Not initialized kit")
        if (kit.icon.isNullOrEmpty()) {
            return CacheResult(null, 6, "Invalid Icon")
        }
        var requestType = requestType
        var message = " "
        for (target in entries) {
            target.app = this
            // Checked before the type filter, so an installed entry of any type rejects the whole
            // request.
            if (target.state == -2) {
                return CacheResult(null, 6, "Already installed")
            }
            // Skips entries whose type bit is not part of the request.
            if (requestType and target.type != target.type) continue

            // An empty or null message means the entry is valid. With allowedLong, a valid entry
            // that is not ready yet fails the whole request.
            val errorMsg = target.validate()
            if (errorMsg.isNullOrEmpty()) {
                if (allowedLong && !target.isReady()) {
                    return CacheResult(null, 3, "${target.getTypeName()} Not ready")
                }
                continue
            } else {
                message = message + target.getTypeName() + ' ' + errorMsg + '|'
            }
            // An invalid icon cannot be dropped, so it ends the request.
            if (target.type == CacheTarget.TYPE_ICON) {
                return CacheResult(null, 3, message)
            }
            // Clears this entry's bit from the request. For example, with request 7 and a failed
            // promo entry, (7 or 2) xor 2 gives 5.
            requestType = (requestType or target.type) xor target.type
        }
        // Content besides the icon is still available
        if (requestType != 0 && requestType != 1) {
            return CacheResult(this, 1, "")
        }
        if (TargetAds.instance.isDebug()) {
            Log.d("TargetAds", "Invalid cache for $alias$suffix")
        }
        return CacheResult(null, 3, message)
    }

    fun observe(type: Int, observer: CacheObserver) {
        getOrCreateEntry(type).subscribe(observer)
    }

    fun unobserve(type: Int, observer: CacheObserver) {
        findEntry(type)?.observers?.remove(observer)
    }

    fun unobserveAll(observer: CacheObserver) {
        for (target in entries) {
            target.observers?.remove(observer)
        }
    }

    /**
     * Validates the entry before asking if it is ready; a missing type gives false.
     */
    fun isEntryReady(type: Int): Boolean {
        return findEntry(type)?.apply {
            app = this@KitCache
            validate()
        }?.isReady() ?: false
    }

    fun findEntry(type: Int): CacheTarget? {
        for (target in entries) {
            if (target.type == type) return target
        }
        return null
    }

    /**
     * A new entry is appended to the list, and every returned entry has been validated against
     * this cache.
     */
    fun getOrCreateEntry(type: Int): CacheTarget {
        val entry = findEntry(type)
            ?: CacheTarget().apply {
                this.type = type
                entries.add(this)
            }
        entry.app = this
        entry.validate()
        return entry
    }

    /**
     * State -2 marks an entry as installed, the same value resolveRequest rejects.
     */
    fun hasInstalledEntry(): Boolean {
        for (item in entries) {
            item.app = this
            if (item.state == -2) {
                return true
            }
        }
        return false
    }

    fun setAllCodes(setCode: Int) {
        if (TargetAds.instance.isDebug()) {
            Log.d("TargetAds", "Cache state set to code $setCode for $alias$suffix")
        }
        for (target in entries) {
            target.state = setCode
            target.app = this
        }
    }

}
