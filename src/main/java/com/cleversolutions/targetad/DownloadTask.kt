/*
 * Downloads a URL into a cache file and reports the result to a CacheTarget, resuming a partial
 * file with an HTTP Range request when the saved response headers allow it. start runs on the
 * calling thread: it creates the parent directory, then download loops over attempts. Each attempt
 * sends a request, checks the response, streams the body to disk and keeps a sidecar ".casMeta"
 * file holding ETag, Last-Modified, Content-Encoding, Accept-Ranges and a "Complete" flag. Results
 * go through notifyResult, which posts to CASHandler with code 1 on success, 2 when there is no
 * network and -1 on failure.
 */
package com.cleversolutions.targetad

import android.util.Log
import com.cleversolutions.basement.CASHandler
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import okhttp3.Call
import okhttp3.Headers
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.http.HttpHeaders
import okhttp3.internal.http.RealResponseBody
import okio.BufferedSink
import okio.BufferedSource
import okio.GzipSource
import okio.Okio

/**
 * @param logger Logger for debug.
 * @param cacheFile File the content is downloaded to.
 */
internal class DownloadTask(
    private val url: String,
    private val cacheFile: File,
    private val target: CacheTarget,
    private val logger: ErrorListener
) : () -> Unit {

    /**
     * This is set only inside the block posted by notifyResult, so isFinished turns true once
     * CASHandler runs that block, not when download returns.
     */
    private var finished = false
    val isFinished: Boolean
        get() = finished

    /**
     * Lets the task be passed wherever a () -> Unit is expected; the whole download runs
     * synchronously inside this call.
     */
    override fun invoke() {
        start()
    }

    fun start() {
        logger.onError("Download > Init $url\nto: $cacheFile")
        try {
            // A false return from mkdirs is not handled here; only a thrown exception ends the
            // task with code -1.
            cacheFile.parentFile?.mkdirs()
        } catch (e: Throwable) {
            Log.e("TargetAds", "Catched Create cache: $url", e)
            notifyResult(-1, "Create cache" + e.localizedMessage)
            return
        }

        download()
    }

    /**
     * Every outcome of the task passes through here, and the third argument to finish is always
     * null.
     */
    private fun notifyResult(code: Int, message: String?) {
        CASHandler.post {
            finished = true
            target.finish(code, message, null)
        }
    }

    private fun download() {
        // Same path rule as in storeResponseHeaders; both must build the sidecar name the same
        // way.
        val casMeta = File("${cacheFile.path}.casMeta")
        // Shared by the bad-response and timeout paths, so at most five retries in total (values 0
        // to 4 pass the check) before the sixth failure is reported.
        var retries = 0
        while (true) {
            var buffer: BufferedSink? = null
            var bodySource: BufferedSource? = null
            var call: Call? = null
            var response: Response? = null
            try {
                if (!CASHandler.isNetworkConnected()) {
                    logger.onError("Download > Request is not connected to required network")
                    notifyResult(
                        2,
                        "Bad internet connection"
                    )
                    return
                }
                val client = TargetAds.instance.getHttpClient()
                // The existing file length is the resume point; for a 1000-byte partial file the
                // request asks for "bytes=1000-".
                var offset = if (cacheFile.exists()) cacheFile.length() else 0L
                var meta = CacheTarget.readMeta(casMeta)

                // The network check above runs first, so even a complete cache reports code 2
                // while offline.
                if (offset > 0L && meta["Complete"] == "1") {
                    logger.onError("Download > Using cache dispatch existing file")
                    notifyResult(1, "")
                    return
                }

                logger.onError("Download > Connect begin")
                val requestBuilder = Request.Builder()
                    .url(url)
                applyResumeHeaders(offset, requestBuilder, meta)

                call = client.newCall(requestBuilder.build())
                response = call.execute()
                val code = response.code()
                logger.onError("Download > Connect done with code: $code, Start download from bytes: $offset")

                // 404 is reported at once with no retry.
                if (code == 404) {
                    notifyResult(
                        -1,
                        "Not Found content"
                    )
                    return
                }
                // A 206 that does not start at offset, or a 416, means the partial file cannot be
                // resumed. Deleting both files makes the next pass send no Range or If-Range
                // headers and start from zero.
                if (isBadResponse(offset, code, response)) {
                    if (retries++ < 5) {
                        logger.onError("Download > Wrong response retry download #$retries")
                        cacheFile.delete()
                        casMeta.delete()
                        continue
                    }
                    throw TargetAdException("Wrong response Code: $code")
                }
                if (!response.isSuccessful) {
                    throw TargetAdException("Response not Successful Code: $code")
                }
                // A 200 to a resume request means the server sent the whole body (Range ignored or
                // If-Range mismatch), so the old bytes are dropped.
                if (code != 206) {
                    offset = 0L
                    cacheFile.delete()
                }
                // An interrupted body then leaves no stale Complete flag; storeResponseHeaders
                // writes a new sidecar without it.
                casMeta.delete()
                val headers = response.headers()
                val encoding = headers["Content-Encoding"]
                // Only gzip, identity or no Content-Encoding are accepted; anything else discards
                // the cache.
                if (encoding != null && !encoding.equals("gzip", true) && !encoding.equals("identity", true)) {
                    cacheFile.delete()
                    casMeta.delete()
                    throw IOException("Unknown Content Encoding: $encoding")
                }
                meta = storeResponseHeaders(headers)
                if (!HttpHeaders.hasBody(response)) {
                    throw IOException("Response body is null")
                }
                val body = decodeBody(response)
                bodySource = body.source()
                logger.onError("Download > final offset = $offset")
                // Offset 0 truncates the file; otherwise new bytes are appended after the partial
                // data.
                val sink = if (offset == 0L) Okio.sink(cacheFile) else Okio.appendingSink(cacheFile)
                buffer = Okio.buffer(sink)
                while (true) {
                    // Reads up to 2048 bytes per pass, and emit writes each chunk out so a cut-off
                    // download leaves usable bytes for a later resume.
                    val read = bodySource.read(buffer.buffer(), 2048L)
                    if (read == -1L) break
                    // Aborts if the cache file is deleted while the body is being written.
                    if (!cacheFile.exists()) throw TargetAdException("Cache file removed")
                    buffer.emit()
                    offset += read
                }
                buffer.flush()
                logger.onError("Download > Complete $offset byte $url")
                // meta is the map from storeResponseHeaders; writing it again with Complete set
                // lets the next start reuse the file without downloading.
                meta["Complete"] = "1"
                CacheTarget.writeMeta(casMeta, meta)
                notifyResult(1, "")
                return
            } catch (e: Throwable) {
                // Timeouts keep the partial file, so the retry resumes from its current length.
                if (e is SocketTimeoutException && retries++ < 5) {
                    logger.onError("Download > SocketTimeoutException retry download #$retries")
                    continue
                }
                // An I/O error that coincides with lost connectivity is reported as code 2 instead
                // of -1.
                if (e is IOException && !CASHandler.isNetworkConnected()) {
                    logger.onError("Download > Connection to required network lost")
                    notifyResult(
                        2,
                        "Bad internet connection"
                    )
                    return
                }
                logger.onError("Download > ${e.javaClass.name} ${e.localizedMessage}")
                notifyResult(-1, e.localizedMessage)
                return
            } finally {
                // Each close sits in its own try so one failure cannot skip the rest; this also
                // runs before every continue.
                try {
                    response?.body()?.close()
                } catch (ignore: Throwable) {
                }
                try {
                    call?.cancel()
                } catch (ignore: Throwable) {
                }
                try {
                    buffer?.close()
                } catch (ignore: Throwable) {
                }
                try {
                    bodySource?.close()
                } catch (ignore: Throwable) {
                }
            }
        }
    }

    /**
     * Asking for identity encoding keeps byte offsets equal to file length. A Range is added only
     * when the file exists, the stored Accept-Ranges is absent or "bytes" and the stored encoding
     * is absent or identity.
     */
    private fun applyResumeHeaders(
        offset: Long,
        requestBuilder: Request.Builder,
        meta: HashMap<String, String?>
    ) {
        requestBuilder.addHeader("Accept-Encoding", "identity")
        if (!cacheFile.exists()) return
        val acceptRanges = meta["Accept-Ranges"]
        if (acceptRanges != null && !acceptRanges.equals("bytes", true)) return
        val encoding = meta["Content-Encoding"]
        if (encoding != null && !encoding.equals("identity", true)) return
        // An empty existing file gets no Range header, but If-Range may still be added below.
        if (offset > 0L) requestBuilder.addHeader("Range", "bytes=$offset-")
        val eTag = meta["ETag"]
        // ETag is preferred over Last-Modified as the If-Range validator, so the server answers
        // 206 only when the validator matches and sends the full body otherwise.
        if (!eTag.isNullOrEmpty()) {
            requestBuilder.addHeader("If-Range", eTag)
        } else {
            val lastModified = meta["Last-Modified"]
            if (!lastModified.isNullOrEmpty()) {
                requestBuilder.addHeader("If-Range", lastModified)
            }
        }
    }

    /**
     * Saves the response headers needed to resume a download to the metadata
     * file and returns them.
     */
    private fun storeResponseHeaders(headers: Headers): HashMap<String, String?> {
        val hash = HashMap<String, String?>()
        hash["ETag"] = headers["ETag"]
        hash["Last-Modified"] = headers["Last-Modified"]
        hash["Content-Encoding"] = headers["Content-Encoding"]
        hash["Accept-Ranges"] = headers["Accept-Ranges"]
        val casMetaFile = File("${cacheFile.path}.casMeta")
        CacheTarget.writeMeta(casMetaFile, hash)
        return hash
    }

    /**
     * With offset 1000, a 206 reading "bytes 500-4999/5000" counts as bad, and so does any 416.
     */
    private fun isBadResponse(offset: Long, code: Int, response: Response) =
        (code == 206 && !satisfiesPartialRange(response, offset))
                || code == 416

    /**
     * Returns true if `response` is a partial response in bytes that starts
     * at `offset`.
     */
    private fun satisfiesPartialRange(response: Response, offset: Long): Boolean {
        // For "bytes 1000-4999/5000" and offset 1000 the unit is bytes and rangeStart is 1000, so
        // the check is true; a missing header leaves rangeStart at -1, which fails it.
        val contentRange = ContentRange(response.headers()["Content-Range"])
        val isSatisfied = response.code() == 206 && "bytes".equals(contentRange.unit, true)
                && contentRange.rangeStart >= 0L && offset == contentRange.rangeStart

        logger.onError("Download > satisfies partial download: $isSatisfied")
        return isSatisfied
    }

    /**
     * A gzip body is wrapped in GzipSource with length -1 because the decompressed size is
     * unknown; other bodies are returned unchanged.
     */
    private fun decodeBody(response: Response): ResponseBody {
        val body = response.body()
        if ("gzip".equals(response.header("Content-Encoding"), true)
            && HttpHeaders.hasBody(response) && body != null
        ) {
            val gzipSource = GzipSource(body.source())
            val contentType = response.header("Content-Type")
            return RealResponseBody(contentType, -1L, Okio.buffer(gzipSource))
        } else {
            return response.body()!!
        }
    }

    /* Parsed value of a Content-Range header, e.g. "bytes 0-99/100". */
    private class ContentRange(header: String?) {
        /**
         * First whitespace-separated token of the header, such as "bytes".
         */
        val unit: String?
        val rangeStart: Long
        init {
            var unitTmp: String? = null
            var rangeStartTmp: Long = -1
            if (header != null && header.isNotEmpty()) {
                // At least two tokens are needed: the unit and then "start-end/length".
                val value = header.trim().split("\\s+".toRegex())
                if (value.size >= 2) {
                    if (value.isNotEmpty()) unitTmp = value[0]
                    if (value.size > 1 && value[1].isNotEmpty()) {
                        val rangeAndLength = value[1].split("/")
                        if (rangeAndLength.size == 2) {
                            if (rangeAndLength[0].isNotEmpty()) {
                                val bounds = rangeAndLength[0].split("-")
                                if (bounds.size == 2 && bounds[0].isNotEmpty() && bounds[1].isNotEmpty()) {
                                    try { rangeStartTmp = bounds[0].toLong() } catch (ignore: Throwable) { }
                                    try { bounds[1].toLong() } catch (ignore: Throwable) { }
                                }
                            }
                            if (rangeAndLength[1].isNotEmpty()) {
                                try { rangeAndLength[1].toLong() } catch (ignore: Throwable) { }
                            }
                        }
                    }
                }
            }
            rangeStart = rangeStartTmp
            unit = unitTmp
        }
    }
}
