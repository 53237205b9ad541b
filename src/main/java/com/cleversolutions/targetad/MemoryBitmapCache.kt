/*
 * Extends the file cache by keeping the decoded image in a weak reference. The reference is filled
 * from downloaded bytes when a load finishes READY, or by decoding the cached file on demand.
 * Removal drops the reference before deleting the file.
 */
package com.cleversolutions.targetad

import android.graphics.BitmapFactory
import java.io.FileInputStream
import java.lang.ref.WeakReference

internal class MemoryBitmapCache : FileCache() {
    /**
     * Weak, so the garbage collector may reclaim the bitmap, and load then decodes the file again.
     */
    private var bitmapRef: WeakReference<Any>? = null

    override fun load(target: CacheTarget, logger: ErrorListener): Any? {
        // Returns the in-memory bitmap while it is still alive, skipping file access.
        var result = bitmapRef?.get()
        if (result != null)
            return result
        val file = getFile(target) ?: return null
        if (file.exists()) {
            val path = file.absolutePath
            try {
                FileInputStream(file).use {
                    result = BitmapFactory.decodeStream(it, null, BitmapFactory.Options())
                    if (result != null) {
                        // Success is also reported through the logger's onError channel.
                        logger.onError("${target.getTypeName()} Bitmap load in memory successes $path")
                        bitmapRef = WeakReference(result!!)
                    } else {
                        logger.onError("${target.getTypeName()} Bitmap load in memory failed $path")
                    }
                }
            } catch (t: Throwable) {
                TargetAds.instance.catchLog("Create ${target.getTypeName()} bitmap $path", t)
                result = null
            }
        }
        return result
    }

    override fun remove(target: CacheTarget) {
        bitmapRef = null
        super.remove(target)
    }

    override fun saveBytes(target: CacheTarget, bytes: ByteArray?) {
        // Only a READY finish with bytes decodes anything; super still clears the loader in every
        // case.
        if (target.isReady() && bytes != null) {
            try {
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                if (bitmap != null) {
                    bitmapRef = WeakReference(bitmap)
                }
            } catch (t: Throwable) {
                TargetAds.instance.catchLog("Create ${target.getTypeName()} bitmap", t)
            }
        }
        super.saveBytes(target, bytes)
    }
}
