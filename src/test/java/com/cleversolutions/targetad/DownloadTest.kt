/*
 * Robolectric tests of one app's cached entries and their downloads from TestHost's server. Each
 * request builds a fresh KitCache, so entries are read back from files on disk, and observe
 * reports the state and message that request returns. The tests cover reuse of a complete file and
 * resuming a cut video with Range and If-Range. They also cover restarting from zero on a full or
 * wrong answer, giving up after repeated 416 answers, gzip decoding and the offline result. The
 * install-referrer broadcast log and the switches that silence analytics events are checked too.
 * queue swaps in a QueueDispatcher so answers come in the given order.
 */
package com.cleversolutions.targetad

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import com.cleversolutions.ads.android.CAS
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.QueueDispatcher
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import okio.GzipSink
import okio.Okio
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val host = TestHost()
    /**
     * 10,000 bytes of the repeating pattern i mod 251, so a chunk written at the wrong offset
     * changes the bytes compared.
     */
    private val video = ByteArray(10_000) { (it % 251).toByte() }

    init {
        // The constructor runs once per test method, so every test starts with the provider
        // initialised.
        host.provider.initMain()
    }

    /** The app's cache as a new run of the app sees it: entries are read from the files on disk. */
    private fun app() = KitCache(TargetAdKit("com.example.dl", icon = host.url("/icon.png"), title = "Dl", video = host.url("/video.mp4")))

    /** Requests the entry as an ad does and waits for its result: "state message". */
    private fun request(app: KitCache, type: Int = 4): String {
        var result: String? = null
        // result holds the latest report. until returns once any report has arrived.
        app.observe(type, object : CacheObserver {
            override fun onStateChanged(target: CacheTarget, message: String?) {
                result = "${target.state} $message"
            }

            override fun onError(message: String) {
            }
        })
        host.until("cache result") { result != null }
        return result!!
    }

    /**
     * Entry 4 is the video. A new KitCache gives the path a later request reads.
     */
    private fun videoFile() = app().getOrCreateEntry(4).getCacheFile()!!

    private fun queue(vararg responses: MockResponse) {
        host.server.setDispatcher(QueueDispatcher())
        responses.forEach { host.server.enqueue(it) }
    }

    /** A download cut off after 4000 bytes, with the validator the server gave. */
    private fun partial(validator: Pair<String, String>) {
        val file = videoFile()
        file.writeBytes(video.copyOf(4000))
        // The meta file holds only the validator and no Complete mark, so the next request treats
        // the 4000 bytes as a partial download.
        CacheTarget.writeMeta(File(file.path + ".casMeta"), hashMapOf(validator))
    }

    private fun body(bytes: ByteArray) = Buffer().write(bytes)

    @Test
    fun downloadsOnceThenReusesTheCompleteFile() {
        val first = app()
        // The first request downloads the video. A second KitCache then finds the complete file,
        // and the icon adds one request, so the count of 2 shows the video was fetched once.
        assertEquals("1 ", request(first))
        val file = videoFile()
        assertEquals("video of /video.mp4", file.readText())
        assertEquals("1", CacheTarget.readMeta(File(file.path + ".casMeta"))["Complete"])
        assertEquals("1 null", request(app()))
        val icon = app()
        request(icon, 1)
        assertTrue(icon.findEntry(1)!!.load(ErrorListener { }) is Bitmap)
        assertEquals(2, host.server.requestCount)

        // A deleted file is not ready again, and a new request within 20 s is refused.
        file.delete()
        assertEquals("5 Request cannot be so often. Please wait.", request(first))
        assertEquals(2, host.server.requestCount)
    }

    @Test
    fun cutDownloadResumesFromItsEnd() {
        // The server sends the ETag and then drops the connection partway through the body.
        queue(MockResponse().setBody(body(video)).setHeader("ETag", "\"v1\"")
            .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        assertTrue(request(app()).startsWith("-1 "))
        val length = videoFile().length().toInt()
        // Some bytes were kept but not all.
        assertTrue(length in 1 until video.size)

        // The answer resumes from the kept length. For example, with 4096 bytes kept, it is "bytes
        // 4096-9999/10000" with the rest of the body.
        queue(MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes $length-9999/10000")
            .setBody(body(video.copyOfRange(length, video.size))))
        assertEquals("1 ", request(app()))
        assertArrayEquals(video, videoFile().readBytes())
        // The first recorded request is the cut download. The second is the resume, carrying the
        // kept length as Range and the ETag as If-Range.
        host.server.takeRequest()
        val resume = host.server.takeRequest()
        assertEquals("bytes=$length-", resume.getHeader("Range"))
        assertEquals("\"v1\"", resume.getHeader("If-Range"))
    }

    @Test
    fun fullAnswerOrWrongRangeRestartsFromZero() {
        partial("Last-Modified" to "Mon, 07 Dec 2026 10:00:00 GMT")
        queue(MockResponse().setBody(body(video)))
        // A 200 answer to the resume replaces the partial file. Its length equals the video, not
        // 4000 plus 10,000.
        assertEquals("1 ", request(app()))
        assertArrayEquals(video, videoFile().readBytes())
        // With no ETag saved, If-Range carries the Last-Modified value.
        assertEquals("Mon, 07 Dec 2026 10:00:00 GMT", host.server.takeRequest().getHeader("If-Range"))

        videoFile().delete()
        partial("ETag" to "\"v2\"")
        // The 206 range starts at 0 rather than 4000, so it is refused. A second request without
        // Range fetches the whole file.
        queue(MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 0-9999/10000").setBody(body(video)),
            MockResponse().setBody(body(video)))
        assertEquals("1 ", request(app()))
        assertArrayEquals(video, videoFile().readBytes())
        assertEquals("bytes=4000-", host.server.takeRequest().getHeader("Range"))
        assertNull(host.server.takeRequest().getHeader("Range"))
    }

    @Test
    fun refusedRangeIsRetriedFiveTimesThenFails() {
        partial("ETag" to "\"v3\"")
        // Six 416 answers: the first try plus five retries make six requests, after which the load
        // fails and the partial file is deleted.
        queue(*Array(6) { MockResponse().setResponseCode(416) })
        assertEquals("-1 TargetAdsWrong response Code: 416", request(app()))
        assertEquals(6, host.server.requestCount)
        assertTrue(!videoFile().exists())
    }

    @Test
    fun missingEncodedOrOfflineContent() {
        // This path is added to host.missing, and the request reports a "Not Found" failure.
        host.missing += "/video.mp4"
        assertEquals("-1 Not Found content", request(app()))
        videoFile().delete()

        val gzip = Buffer()
        // The video is gzip-compressed into the buffer. It is sent with Content-Encoding gzip and
        // must be stored decoded.
        Okio.buffer(GzipSink(gzip)).use { it.write(video) }
        queue(MockResponse().setHeader("Content-Encoding", "gzip").setBody(gzip),
            MockResponse().setHeader("Content-Encoding", "br").setBody("brotli"))
        assertEquals("1 ", request(app()))
        assertArrayEquals(video, videoFile().readBytes())
        videoFile().delete()
        // A "br" encoding is not accepted, so the request fails with the encoding named.
        assertEquals("-1 Unknown Content Encoding: br", request(app()))

        val connectivity = host.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Removing the active network makes the next request report state 2 with "No net".
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals("2 No net", request(app()))
    }

    @Test
    fun installReferrerBroadcastIsLogged() {
        // The first broadcast carries a referrer extra and the second carries none, giving the
        // four log lines in that order.
        host.activity.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER")
            .setPackage(host.activity.packageName).putExtra("referrer", "utm_source=cross"))
        host.activity.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").setPackage(host.activity.packageName))
        host.idle()
        val logs = ShadowLog.getLogsForTag("CASInstallReferrer").map { it.msg }
        assertEquals(listOf("onReceive", "referrer : utm_source=cross", "onReceive", "Intent or Extras are empty"), logs)
    }

    @Test
    fun showAndClickEventsFollowAnalyticsAndReferrerSwitches() {
        val agent = host.banner("plug")
        agent.requestAd()
        host.await(agent, "loaded")
        fun showAndClick() {
            // Each round refreshes, shows and clicks the plug banner loaded above.
            agent.onRefreshed()
            agent.showAd()
            agent.getView()!!.performClick()
        }
        CAS.settings.analyticsCollectionEnabled = true
        showAndClick()
        assertEquals(listOf("Shown", "Click").map { "PSVTargetAd: ad=Banner, content=com.example.demogameplug, model=test, state=$it" },
            ShadowLog.getLogsForTag("CASAnalytics").map { it.msg })
        ShadowLog.clear()
        TargetAds.instance.setReferrerDisabled(true)
        showAndClick()
        CAS.settings.analyticsCollectionEnabled = false
        TargetAds.instance.setReferrerDisabled(false)
        showAndClick()
        // Neither round logs a CASAnalytics line: not with the referrer disabled while analytics
        // is on, and not with analytics off.
        assertEquals(0, ShadowLog.getLogsForTag("CASAnalytics").size)
    }
}
