/*
 * Runs video interstitial and rewarded ads end to end under Robolectric. Each test starts the
 * provider, builds an agent from kit settings served by the local server, loads it, shows it, then
 * drives the ad activity with clicks, looper time and onCompletion calls. Most tests assert on the
 * agent's events list, whose order is the order of callbacks.
 */
package com.cleversolutions.targetad

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.targetad.views.InterstitialAdActivity
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class InterstitialAdTest {
    private val host = TestHost()

    /**
     * Returns the same agent, so load can wrap the factory call; the await fails the test if
     * loaded does not come within ten seconds.
     */
    private fun load(agent: MediationAgent): MediationAgent {
        agent.requestAd()
        host.await(agent, "loaded")
        return agent
    }

    /** Shows the ad and creates the activity it started, as Android would. */
    private fun show(agent: MediationAgent): InterstitialAdActivity {
        agent.showAd()
        // Robolectric only records startActivity, so the intent is read from the host activity's
        // shadow and the screen is built from it by hand.
        val intent = shadowOf(host.activity).nextStartedActivity
        return Robolectric.buildActivity(InterstitialAdActivity::class.java, intent).setup().get()
    }

    private fun InterstitialAdActivity.close() = findViewById<View>(R.id.CloseBtn).performClick()

    /**
     * single() fails the test if the root layout has no direct child of type T, or more than one.
     */
    private inline fun <reified T : View> InterstitialAdActivity.child(): T {
        val root = findViewById<RelativeLayout>(R.id.RootLayout)
        return (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<T>().single()
    }

    private fun InterstitialAdActivity.closeText() = findViewById<TextView>(R.id.CloseBtn).text.toString()

    @Test
    fun interstitialPlaysVideoThenEndScreenAndCloses() {
        host.provider.initMain()
        val agent = load(host.interstitial(host.kit("com.example.inter")))
        // The load fetches exactly the video and then the promo, not the icon. Bounding
        // takeRequest by requestCount keeps it from blocking on a request that never came.
        assertEquals(listOf("/com.example.inter/video.mp4", "/com.example.inter/promo.png"),
            List(host.server.requestCount) { host.server.takeRequest().path })
        val screen = show(agent)
        assertEquals(listOf("loaded", "shown"), agent.events)
        val video = screen.child<VideoView>()
        assertTrue(video.isPlaying)
        assertEquals(View.VISIBLE, screen.findViewById<ProgressBar>(R.id.ProgressBar).visibility)
        assertEquals("5", screen.closeText())
        // Close during the countdown is ignored: the screen stays in video mode and no closed
        // event follows.
        screen.close()
        assertFalse(screen.staticMode)

        screen.findViewById<View>(R.id.MuteBtn).performClick()
        assertTrue(screen.muted)
        // Five seconds of main-looper time use up the countdown of 5, and the text turns into the
        // cross.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("\u2715", screen.closeText())

        // The video ends: the promo end screen with the pulsing install button and replay.
        screen.onCompletion(null)
        assertTrue(screen.staticMode)
        assertEquals(View.GONE, video.visibility)
        assertNotNull(screen.findViewById<View>(R.id.InstallBtn).animation)
        val replay = screen.child<Button>()
        assertEquals(View.VISIBLE, replay.visibility)
        replay.performClick()
        assertFalse(screen.staticMode)
        assertEquals(View.VISIBLE, video.visibility)
        screen.onCompletion(null)

        screen.close()
        host.await(agent, "closed")
        assertEquals(listOf("loaded", "shown", "closed"), agent.events)
        assertTrue(screen.isFinishing)
        // The cache file is written on the IO thread, so the check waits for that work to finish.
        host.drainIO()
        assertTrue(File(host.activity.cacheDir, "TargetAdCacheData").exists())
    }

    @Test
    fun rewardedCompletesBeforeItCloses() {
        host.provider.initMain()
        val agent = load(host.rewarded(host.kit("com.example.reward")))
        val screen = show(agent)
        // Rewarded counts from 60. Close only works after onCompletion, which gives completed
        // before closed.
        assertEquals("60", screen.closeText())
        screen.close()
        assertFalse(screen.staticMode)
        screen.onCompletion(null)
        screen.close()
        host.await(agent, "closed")
        assertEquals(listOf("loaded", "shown", "completed", "closed"), agent.events)
    }

    @Test
    fun installClickOpensKitUrlOrStoreListingThenCloses() {
        host.provider.initMain()
        // The extra text goes inside the kit's JSON object, so it starts with a comma.
        val inter = load(host.interstitial(host.kit("com.example.click", ""","inter_url":"https://example.com/i"""")))
        show(inter).findViewById<View>(R.id.InstallBtn).performClick()
        host.await(inter, "closed")
        assertEquals(listOf("loaded", "shown", "clicked", "closed"), inter.events)
        assertEquals("https://example.com/i", shadowOf(host.activity).nextStartedActivity.dataString)

        // With the same inter_url, the rewarded install click still opens the store listing with a
        // referrer.
        val reward = load(host.rewarded(host.kit("com.example.store", ""","inter_url":"https://example.com/i"""")))
        show(reward).findViewById<View>(R.id.InstallBtn).performClick()
        host.await(reward, "closed")
        assertEquals(listOf("loaded", "shown", "clicked", "completed", "closed"), reward.events)
        assertTrue(shadowOf(host.activity).nextStartedActivity.dataString!!
            .startsWith("market://details?id=com.example.store&referrer=utm_source%3DPSVTargetAd%26utm_medium%3Dpsv_test_R_%252B0"))
    }

    @Test
    fun replayRestartsAndSendsEvent() {
        host.provider.initMain()
        // TestHost turns analytics off for each test; it is turned on here so the restart shows up
        // in the CASAnalytics log.
        com.cleversolutions.ads.android.CAS.settings.analyticsCollectionEnabled = true
        val screen = show(load(host.interstitial(host.kit("com.example.replay"))))
        screen.onCompletion(null)
        screen.child<Button>().performClick()
        assertTrue(ShadowLog.getLogsForTag("CASAnalytics").any { it.msg.contains("state=Restart") })
    }

    @Test
    fun missingVideoFailsWithoutRetry() {
        host.provider.initMain()
        // A 404 on the video fails the whole load.
        host.missing += "/com.example.novideo/video.mp4"
        assertEquals("failed: No Fill  (retry -1.0 s)", host.failure(host.interstitial(host.kit("com.example.novideo"))))
    }
}
