/*
 * Robolectric tests of the banner agent, driven through TestHost and its local server, with the
 * provider initialised at the start of each test. Loading a kit fetches the icon and the promo,
 * fills the view's title and images, and logs a Shown event on show. A size change reloads into
 * the same view without new downloads, and a refresh spends the kit's hit. A click opens either
 * banner_url or a store listing with a referrer, a "plug" banner uses bundled content, and an icon
 * the server lacks fails the load.
 */
package com.cleversolutions.targetad

import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BannerAdTest {
    /**
     * JUnit makes a new test instance per method, so every test gets its own TestHost.
     */
    private val host = TestHost()

    @Test
    fun loadsShowsResizesAndRefreshesBanner() {
        host.provider.initMain()
        CAS.settings.analyticsCollectionEnabled = true
        val agent = host.banner(host.kit("com.example.banner"))
        agent.requestAd()
        host.await(agent, "loaded")
        val view = agent.getView() as ViewGroup
        assertEquals("Game com.example.banner", view.findViewById<TextView>(R.id.AppNameView).text.toString())
        assertNotNull(view.findViewById<ImageView>(R.id.AppIconView).drawable)
        assertNotNull(view.findViewById<ImageView>(R.id.BackgroundView).drawable)
        // A banner load asks the server for exactly the icon and then the promo. takeRequest pops
        // them in arrival order.
        assertEquals(listOf("/com.example.banner/icon.png", "/com.example.banner/promo.png"),
            List(host.server.requestCount) { host.server.takeRequest().path })

        host.activity.setContentView(view)
        agent.showAd()
        // Needs analytics collection, enabled at the top of the test, for the Shown line to be
        // logged.
        assertTrue(ShadowLog.getLogsForTag("CASAnalytics").any { it.msg.contains("state=Shown") })

        agent.size = AdSize.MEDIUM_RECTANGLE
        agent.requestAd()
        host.idle()
        // The events list accumulates, so the medium-rectangle reload adds a second "loaded". A
        // request count still at 2 shows the reload reused the icon and promo already fetched.
        assertEquals(listOf("loaded", "loaded"), agent.events)
        assertEquals(2, host.server.requestCount)
        val mrecBackground = view.findViewById<ImageView>(R.id.BackgroundView)
        // A positive height shows the background was laid out for the medium rectangle.
        assertTrue(mrecBackground.layoutParams.height > 0)
        assertNotNull(mrecBackground.drawable)

        // One hit: the refresh spends it, so the kit is refused from then on.
        agent.onRefreshed()
        assertEquals("failed: No Fill Already been shown (retry 300.0 s)", host.failure(host.banner(host.kit("com.example.banner"))))
    }

    @Test
    fun plugBannerShowsTitleAndPlugIconWithoutDownloads() {
        host.provider.initMain()
        val agent = host.banner("plug")
        agent.requestAd()
        host.await(agent, "loaded")
        val view = agent.getView() as ViewGroup
        assertEquals("Sample Adventure Game", view.findViewById<TextView>(R.id.AppNameView).text.toString())
        // The "plug" settings load bundled content: the icon comes from the plug_icon resource and
        // the server receives no request.
        assertEquals(R.drawable.plug_icon, shadowOf(view.findViewById<ImageView>(R.id.AppIconView).drawable).createdFromResId)
        assertEquals(0, host.server.requestCount)
    }

    @Test
    fun promoOfLaterContentIsShownOnTheSameView() {
        host.provider.initMain()
        val agent = host.banner("plug") as TargetBannerAgent
        agent.requestAd()
        host.await(agent, "loaded")
        // The third argument passes a promo bitmap. The background shows it on the view the agent
        // already returned, after the looper idles.
        agent.changeContent("Game", null, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        host.idle()
        val background = agent.getView()!!.findViewById<ImageView>(R.id.BackgroundView)
        assertEquals(View.VISIBLE, background.visibility)
        assertNotNull(background.drawable)
    }

    @Test
    fun clickOpensBannerUrlOrStoreListingWithReferrer() {
        host.provider.initMain()
        // The extra JSON fragment adds a banner_url to this kit only, while the second kit has
        // none.
        val withUrl = host.banner(host.kit("com.example.url", ""","banner_url":"https://example.com/promo""""))
        val store = host.banner(host.kit("com.example.store"))
        for (agent in listOf(withUrl, store)) {
            agent.requestAd()
            host.await(agent, "loaded")
            agent.getView()!!.performClick()
        }
        val shadow = shadowOf(host.activity)
        // Robolectric hands back the most recently started intent first. The store click came
        // second, so its listing is popped before the URL intent.
        val listing = shadow.nextStartedActivity
        assertEquals("https://example.com/promo", shadow.nextStartedActivity.dataString)
        assertEquals(Intent.ACTION_VIEW, listing.action)
        assertEquals("market://details?id=com.example.store&referrer=utm_source%3DPSVTargetAd" +
                "%26utm_medium%3Dpsv_test_B_%252B0%26utm_campaign%3D${host.activity.packageName}", listing.dataString)
    }

    @Test
    fun missingIconFailsAfterOneRetry() {
        host.provider.initMain()
        host.missing += "/com.example.noicon/icon.png"
        assertEquals("failed: No Fill  Icon Invalid| (retry -1.0 s)", host.failure(host.banner(host.kit("com.example.noicon"))))
        // The server saw only the icon request, so the load ended without fetching the promo.
        assertEquals(1, host.server.requestCount)
    }
}
