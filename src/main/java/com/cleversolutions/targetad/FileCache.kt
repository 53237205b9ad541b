/*
 * Stores downloaded ad content as a file in the app cache directory, named from the app alias, the
 * suffix and a type extension. startLoad checks the path, the network, any running download and a
 * 20-second throttle, then posts a DownloadTask to the IO handler. The target's finish then calls
 * saveBytes, which clears the loader so a later request may start. validate reconciles the target
 * state with the meta marker once no download is running.
 */
package com.cleversolutions.targetad

import android.annotation.SuppressLint
import com.cleversolutions.basement.CASHandler
import java.io.File

internal open class FileCache : AdCache {
    /**
     * Holds at most one download per strategy instance; while it is unfinished, new loads are
     * refused.
     */
    private var loader: DownloadTask? = null
    private var lastRequestTime = 0L

    override fun remove(target: CacheTarget) {
        try {
            val file = target.getCacheFile()
            if (file != null && file.exists()) {
                TargetAds.instance.log("delete cache ${target.getTypeName()} content: $file")
                file.delete()
            }
        } catch (t: Throwable) {
            TargetAds.instance.catchLog("delete cached ${target.getTypeName()}", t)
        }
        // Reset even when deletion fails, so the next subscribe starts a fresh load.
        target.state = CacheTarget.STATE_NONE
    }

    override fun getFile(target: CacheTarget): File? {
        // Playable and unknown types return null here without marking the target as an error.
        val suffix = when (target.type) {
            CacheTarget.TYPE_ICON -> ".icon"
            CacheTarget.TYPE_PROMO -> ".texture"
            CacheTarget.TYPE_VIDEO -> ".mp4"
            else -> return null
        }
        val app = target.app
        if (app != null) {
            try {
                val cacheDir = TargetAds.instance.getContextService()?.contextOrNull?.cacheDir
                val folder = File(cacheDir, "/psvtargetadcache/")
                folder.mkdirs()
                // With alias game, suffix +0 gives game.mp4 for a video, and suffix _2 gives
                // game_2.mp4.
                val extra = if (app.suffix == "+0") "" else app.suffix
                return File(folder, app.alias + extra + suffix)
            } catch (e: SecurityException) {
                TargetAds.instance.onError("Get path" + e.localizedMessage)
            } catch (t: Throwable) {
                TargetAds.instance.catchLog("", t)
            }
        }
        target.state = CacheTarget.STATE_ERROR
        return null
    }

    @SuppressLint("MissingPermission")
    override fun startLoad(target: CacheTarget, logger: ErrorListener) {
        val file = target.getCacheFile()
        if (file == null) {
            target.finish(CacheTarget.STATE_ERROR, "Cache path is NULL", null)
            return
        }
        if (!CASHandler.isNetworkConnected()) {
            target.finish(CacheTarget.STATE_WAIT, "No net", null)
            return
        }
        // Returns without calling finish, so the target keeps its state and its observers wait for
        // the running download.
        if (loader?.isFinished == false) {
            // Still loading and wait are done
            logger.onError("Cache still loading and wait are done.")
            return
        }
        val time = System.currentTimeMillis()
        // A request at 1,000,000 ms sets the limit to 1,020,000. Another at 1,010,000 finishes as
        // LIMIT, which subscribe treats as loadable again.
        if (lastRequestTime > time) {
            target.finish(CacheTarget.STATE_LIMIT, "Request cannot be so often. Please wait.", null)
            return
        }
        val app = target.app
        if (app != null) {
            // Set before the URL is resolved, so even the unsupported-type failure below counts
            // against the throttle.
            lastRequestTime = time + 20_000
            var url = app.kit?.getContent(target.type)
            if (url == null || url.isEmpty() || url == "default") {
                // Unlike getFile, the suffix is used as is. Only promo and video have a fallback
                // URL; an icon ends as ERROR.
                val fileName = app.alias + app.suffix
                url = "https://psdata.psvgamestudio.com/PSVData/HomeVideoAd/$fileName" + when (target.type) {
                    CacheTarget.TYPE_PROMO -> ".jpg"
                    CacheTarget.TYPE_VIDEO -> ".mp4"
                    else -> {
                        target.finish(CacheTarget.STATE_ERROR, "Not supported cache ${target.getTypeName()}", null)
                        return
                    }
                }
            }

            if (!url.startsWith("http"))
                url = "https://$url"

            try {
                // Stored before posting so that isFinished can gate later startLoad and validate
                // calls.
                DownloadTask(url, file, target, logger).also {
                    loader = it
                    CASHandler.postIO(0L, it)
                }
            } catch (t: Throwable) {
                TargetAds.instance.catchLog("", t)
                target.finish(CacheTarget.STATE_ERROR, t.localizedMessage, null)
                loader = null
            }
        } else target.finish(CacheTarget.STATE_ERROR, "Cache App is NULL", null)
    }

    override fun saveBytes(target: CacheTarget, bytes: ByteArray?) {
        // Called from CacheTarget.finish() on every outcome, which frees the next startLoad
        // call to start a download.
        loader = null
    }

    override fun validate(target: CacheTarget): String? {
        if (target.state == CacheTarget.STATE_ERROR) return "Invalid"

        // Checked only while no download runs, so the state is not changed mid-download.
        if (loader?.isFinished != false) {
            val file = getFile(target)
            if (file != null && CacheTarget.isComplete(file)) {
                target.state = CacheTarget.STATE_READY
            } else if (target.isReady()) {
                // Архив пропал в то время как мы считаем что всеже он готов. Сбрасываем статус загрузки
                TargetAds.instance.log("validContent: ${target.getTypeName()} set Ready but file not found $file")
                target.state = CacheTarget.STATE_NONE
            }
        }
        return null
    }

    override fun load(target: CacheTarget, logger: ErrorListener): Any? {
        // Plain file content is not held in memory, so there is nothing to return.
        return null
    }
}
