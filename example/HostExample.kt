/*
 * Runs the target-ad adapter end to end inside a Robolectric test, with a local MockWebServer
 * standing in for the content host. A dispatcher sends a generated PNG for every ".png" path and a
 * short text body for any other path. kit builds settings whose icon, promo and video URLs point
 * at that server. The provider is initialised once. A banner, an interstitial and a rewarded agent
 * are then, one after another, joined to an ad type and the shared ContextService, requested,
 * awaited through their events list, shown and closed. Finally it prints the CASAnalytics log
 * lines and every path the server received.
 */
package com.cleversolutions.targetad.example

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.targetad.R
import com.cleversolutions.targetad.TargetAdProvider
import com.cleversolutions.targetad.views.InterstitialAdActivity
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start: plays the mediation SDK's part under Robolectric, Android's host here, and prints what
 * the adapter gives back. It asserts nothing. Run it with `mvn -B -Pexample test`.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * run starts it on the loopback address with port 0, so a free port is picked. This happens
     * before the first kit call reads server.url.
     */
    private val server = MockWebServer()
    /**
     * A fully set-up activity hosts the banner view and starts the interstitial screens. open
     * reads each started intent back from this activity's shadow.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * A single ContextService is given to the provider and to every agent passed through join.
     */
    private val service = ContextService(activity.application, activity)

    @Test
    fun run() {
        // A 64×64 ARGB bitmap is PNG-encoded in memory, so icon and promo downloads decode as real
        // images.
        val image = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // The body is chosen by path rather than by arrival order, so the adapter may fetch icon,
        // promo and video in any order.
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = if (request.path.endsWith(".png"))
                MockResponse().setBody(Buffer().write(image))
            else MockResponse().setBody("a short video")
        })
        // Raises the server's log level to WARNING so its per-request lines do not mix into the
        // printed output.
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // With collection on, the adapter's events reach the CASAnalytics log tag, which is
        // printed near the end.
        CAS.settings.analyticsCollectionEnabled = true

        val provider = TargetAdProvider()
        provider.contextService = service
        provider.initMain()
        println("init: initialized = ${provider.initialized}")

        // These settings have no icon. If initInterstitial throws, its message is printed and the
        // run continues.
        try {
            provider.initInterstitial(MediationInfo("inter", """{"alias":"com.example.noicon","title":"No icon"}"""))
        } catch (e: Exception) {
            println("settings without icon refused: ${e.message}")
        }

        val banner = provider.initBanner(MediationInfo("banner", kit("com.example.banner")))
        // join sets the ad type and the ContextService before requestAd runs, because the load
        // needs both.
        join(banner, AdType.Banner).requestAd()
        await(banner, "loaded")
        // After the size change, a second requestAd reloads the same agent. getView is read only
        // after that reload.
        banner.size = AdSize.MEDIUM_RECTANGLE
        banner.requestAd()
        val view = banner.getView()!!
        activity.setContentView(view)
        banner.showAd()
        // Runs the main-thread work posted by showAd before the title is read from the view.
        idle()
        println("banner shown on screen: \"${view.findViewById<TextView>(R.id.AppNameView).text}\" as a medium rectangle")
        // A refresh followed by disposeAd follows the SDK's own order for a banner that refreshed
        // and was then closed.
        banner.onRefreshed()
        banner.disposeAd()
        println("banner closed: disposed by the SDK")
        report("banner", banner)

        val interstitial = provider.initInterstitial(MediationInfo("inter", kit("com.example.inter")))
        join(interstitial, AdType.Interstitial).requestAd()
        await(interstitial, "loaded")
        val screen = open(interstitial)
        // Advances six seconds of main-looper time so the screen's one-second progress ticks run
        // before the first click on the close control.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        screen.findViewById<View>(R.id.CloseBtn).performClick()
        println("interstitial: close during the video after its countdown, end screen shown: ${screen.staticMode}")
        screen.findViewById<View>(R.id.CloseBtn).performClick()
        await(interstitial, "closed")
        report("interstitial", interstitial)

        val rewarded = provider.initRewarded(MediationInfo("reward", kit("com.example.reward")))
        join(rewarded, AdType.Rewarded).requestAd()
        await(rewarded, "loaded")
        val rewardScreen = open(rewarded)
        // Calls the completion callback directly, as the video player does at the end of playback.
        rewardScreen.onCompletion(null)
        println("rewarded: video played to its end")
        rewardScreen.findViewById<View>(R.id.CloseBtn).performClick()
        await(rewarded, "closed")
        report("rewarded", rewarded)

        println("analytics events:")
        ShadowLog.getLogsForTag("CASAnalytics").forEach { println("  ${it.msg}") }
        println("server was asked for:")
        // Takes recorded requests until none arrives within 100 ms. The elvis branch breaks the
        // loop on that null.
        while (true) println("  " + (server.takeRequest(100, TimeUnit.MILLISECONDS)?.path ?: break))
        server.shutdown()
    }

    private fun kit(alias: String): String {
        val url = server.url("/$alias").toString()
        return """{"alias":"$alias","title":"Game $alias","icon":"$url/icon.png","promo":"$url/promo.png",""" +
                """"video":"$url/video.mp4","hits":2}"""
    }

    /**
     * Returns the same agent with its own type, so a call such as requestAd can be chained.
     */
    private fun <T : MediationAgent> join(agent: T, type: AdType): T {
        agent.adType = type
        agent.contextService = service
        return agent
    }

    /** Shows the ad, then creates the activity it started, as Android would. */
    private fun open(agent: MediationAgent): InterstitialAdActivity {
        // Under Robolectric, showAd only records the intent and creates no screen. The screen is
        // therefore built and set up from nextStartedActivity.
        agent.showAd()
        val intent = shadowOf(activity).nextStartedActivity
        return Robolectric.buildActivity(InterstitialAdActivity::class.java, intent).setup().get()
    }

    /**
     * Polls for up to 10 seconds until an event starts with the given word or with "failed". Each
     * pass idles the main looper so posted callbacks can add their events. The events list is read
     * under its own lock. A last idle runs work posted by the matching event.
     */
    private fun await(agent: MediationAgent, event: String) {
        val end = System.currentTimeMillis() + 10_000
        while (synchronized(agent.events) { agent.events.none { it.startsWith(event) || it.startsWith("failed") } }
            && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(5)
        }
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun report(name: String, agent: MediationAgent) {
        // Joins the events under the list's lock, as await reads them.
        println("$name callbacks: ${synchronized(agent.events) { agent.events.joinToString() }}")
    }
}
