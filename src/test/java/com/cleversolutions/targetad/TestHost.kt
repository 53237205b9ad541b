package com.cleversolutions.targetad

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Plays the mediation SDK's part for the tests: an activity, a local server and the adapter. */
internal class TestHost {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Creating the context service also sets CASHandler.appContext.
     */
    val contextService = ContextService(activity.application, activity)
    val server = MockWebServer()
    val provider = TargetAdProvider().also { it.contextService = contextService }

    /** Paths the server answers with 404. */
    val missing = HashSet<String>()

    init {
        server.setDispatcher(object : Dispatcher() {
            // The 404 check comes first, so a missing path is refused even when it ends in .png.
            override fun dispatch(request: RecordedRequest) = when {
                request.path in missing -> MockResponse().setResponseCode(404)
                // Images get a real PNG body, because image paths must decode as a bitmap.
                // Anything else gets a text body.
                request.path.endsWith(".png") -> image()
                else -> MockResponse().setBody("video of ${request.path}")
            }
        })
        // The adapter's state lives in one object for the whole process: each test starts empty.
        TargetAds.instance.store.apps = arrayListOf()
        // Store links carry the referrer unless a test turns it off. The click test expects it.
        TargetAds.instance.setReferrerDisabled(false)
        CAS.settings.analyticsCollectionEnabled = false
    }

    fun url(path: String) = server.url(path).toString()

    /** Kit settings with the given alias whose content lies on the local server. */
    fun kit(alias: String, extra: String = "") =
        """{"alias":"$alias","title":"Game $alias","icon":"${url("/$alias/icon.png")}",""" +
                """"promo":"${url("/$alias/promo.png")}","video":"${url("/$alias/video.mp4")}"$extra}"""

    fun banner(settings: String): MediationBannerAgent =
        provider.initBanner(MediationInfo("test", settings)).also { join(it, AdType.Banner) }

    fun interstitial(settings: String) = join(provider.initInterstitial(MediationInfo("test", settings)), AdType.Interstitial)

    fun rewarded(settings: String) = join(provider.initRewarded(MediationInfo("test", settings)), AdType.Rewarded)

    /**
     * This sets what the SDK sets after the adapter creates an agent. It must happen before
     * requestAd.
     */
    private fun <T : MediationAgent> join(agent: T, type: AdType): T {
        agent.adType = type
        agent.contextService = contextService
        return agent
    }

    /** Runs the main looper until the agent reports an event starting with [event]. */
    fun await(agent: MediationAgent, event: String): String {
        var found: String? = null
        until("$event in ${agent.events}") {
            // Events are added from other threads under a lock on the list, so they are read under
            // the same lock.
            found = synchronized(agent.events) { agent.events.firstOrNull { it.startsWith(event) } }
            found != null
        }
        // until returns only once found is set.
        return found!!
    }

    /** Requests the agent's ad and waits for its failure. */
    fun failure(agent: MediationAgent): String {
        agent.requestAd()
        return await(agent, "failed")
    }

    /** Runs the main looper until [done] holds, for ten seconds at most. */
    fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("No $what")
            // idle runs the main-looper tasks that are due now, without moving the clock. The
            // sleep lets the background threads go on.
            idle()
            Thread.sleep(5)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits until the background work posted so far, such as a save of the cache state, is done. */
    fun drainIO() {
        val done = CountDownLatch(1)
        // The IO executor has one thread and runs tasks in order, so this task runs after the
        // undelayed work posted before it.
        CASHandler.postIO { done.countDown() }
        done.await(10, TimeUnit.SECONDS)
    }

    /** A small PNG image, as the server answers for icons and promos. */
    private fun image(): MockResponse {
        val out = ByteArrayOutputStream()
        // A real 4x4 PNG, so that decoding the icon or promo succeeds.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return MockResponse().setBody(Buffer().write(out.toByteArray()))
    }
}
