/*
 * Tracks one cached ad content item: its type, its load state and the observers waiting on it.
 * Content work is delegated to a strategy picked by type. The strategy reports back through
 * finish, which updates state, notifies observers and saves the store. The companion reads and
 * writes the meta marker files that record whether a download completed.
 */
package com.cleversolutions.targetad

import com.cleversolutions.basement.CASEvent
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * Cache target of a single content type.
 * Only type and state are serialized.
 */
class CacheTarget : Serializable {

    var type = 0

    var state = STATE_NONE

    /**
     * Transient, so it is null after deserialization and must be set again before a file path can
     * be resolved.
     */
    @Transient
    var app: KitCache? = null

    @Transient
    private var strategy: AdCache? = null

    @Transient
    var observers: CASEvent<CacheObserver>? = null
        private set

    /**
     * Created lazily because the field is transient, so a restored target rebuilds it from type.
     * Icon and promo use the bitmap cache, playable uses its own strategy, and any other type uses
     * FileCache.
     */
    private fun getStrategy(): AdCache {
        var result = strategy
        if (result == null) {
            result = when (type) {
                TYPE_ICON, TYPE_PROMO -> MemoryBitmapCache()
                TYPE_PLAYABLE -> PlayableCacheStrategy()
                else -> FileCache()
            }
            strategy = result
        }
        return result!!
    }

    /**
     * Retrieves the file for this target by app alias, suffix and type.
     * @return [File] path regardless of the existence of file/folder.
     * Null if the type is not defined or the path cannot be resolved.
     */
    fun getCacheFile(): File? {
        return getStrategy().getFile(this)
    }

    fun getTypeName(): String {
        return when (type) {
            TYPE_ICON -> "Icon"
            TYPE_PROMO -> "Promo"
            TYPE_VIDEO -> "Video"
            TYPE_PLAYABLE -> "Playable"
            else -> type.toString()
        }
    }

    /**
     * Loads the content of this target through its strategy.
     * @return loaded object (e.g. bitmap) or null if not loaded.
     */
    fun load(logger: ErrorListener): Any? {
        return getStrategy().load(this, logger)
    }

    fun isReady(): Boolean {
        return state == STATE_READY
    }

    fun validate(): String? {
        return getStrategy().validate(this)
    }

    fun delete() {
        getStrategy().remove(this)
    }

    /**
     * The observer joins the list first so that finish reaches it too. NONE, WAIT and LIMIT start
     * a load; any other state gets an immediate onStateChanged with a null message.
     */
    fun subscribe(observer: CacheObserver) {
        val observers = observers
        if (observers != null) {
            observers.add(observer)
        } else {
            this.observers = CASEvent<CacheObserver>() + observer
        }
        if (state == STATE_NONE || state == STATE_WAIT || state == STATE_LIMIT) {
            observer.onError("Begin load cache ${getTypeName()} with state $state")
            getStrategy().startLoad(this, observer)
        } else {
            observer.onError("No need to load Cache ${getTypeName()} with state $state")
            observer.onStateChanged(this, null)
        }
    }

    fun finish(newState: Int, message: String?, bytes: ByteArray?) {
        // Set before saveBytes, since the bitmap strategy decodes bytes only when the new state is
        // READY.
        state = newState
        getStrategy().saveBytes(this, bytes)
        observers?.invoke { it.onStateChanged(this, message) }
        TargetAds.instance.store.saveAsync()
    }

    companion object CacheMetaIO {
        const val STATE_ERROR = -1
        const val STATE_NONE = 0
        const val STATE_READY = 1
        const val STATE_WAIT = 2
        const val STATE_LIMIT = 5

        const val TYPE_ICON = 1
        const val TYPE_PROMO = 2
        const val TYPE_VIDEO = 4
        const val TYPE_PLAYABLE = 8

        fun isComplete(file: File): Boolean {
            try {
                // The marker sits beside the content, so video.mp4 pairs with video.mp4.casMeta. A
                // missing or empty content file drops a stale marker and counts as incomplete.
                val meta = File(file.path + ".casMeta")
                if (!file.exists() || file.length() <= 0) {
                    if (meta.exists())
                        meta.delete()
                    return false
                }
                val map = readMeta(meta)
                return map["Complete"] == "1"
            } catch (t: Throwable) {
                TargetAds.instance.catchLog("", t)
                return false
            }
        }

        @Suppress("UNCHECKED_CAST")
        fun readMeta(file: File): HashMap<String, String?> {
            try {
                if (file.exists())
                    FileInputStream(file).use {
                        return ObjectInputStream(it).readObject() as HashMap<String, String?>
                    }
            } catch (t: Throwable) {
                TargetAds.instance.catchLog("Read Meta file cache", t)
            }
            return HashMap()
        }

        fun writeMeta(file: File, map: HashMap<String, String?>) {
            // An empty map writes nothing, leaving any earlier marker untouched.
            if (map.isEmpty()) return
            try {
                ObjectOutputStream(FileOutputStream(file)).use {
                    it.writeObject(map)
                }
            } catch (t: Throwable) {
                TargetAds.instance.catchLog("Write Meta file cache", t)
            }
        }
    }

    /**
     * A ready video renders as Video:1.
     */
    override fun toString(): String {
        return getTypeName() + ':' + state
    }
}
