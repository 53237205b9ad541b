/*
 * Tests playable ads, whose settings carry a page URL in place of a promo. A request polls until
 * the app's cache entry has an observer, then takes the WebView that the entry loads.
 * Robolectric's WebView renders nothing, so tests call its WebViewClient callbacks by hand. A
 * finished page gives loaded, while errors, SSL failures and a crashed renderer give failed
 * messages that are checked by their exact text. Shown ads open PlayableAdActivity with that same
 * WebView. UrlHandler is also tested on its own, sorting URLs into store links, actions, plain
 * pages and blocked schemes.
 */
package com.cleversolutions.targetad

import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.targetad.views.InterstitialAdActivity
import com.cleversolutions.targetad.views.PlayableAdActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayableAdTest {
    private val host = TestHost()

    /**
     * The extra text is placed before the closing brace, so it must begin with a comma.
     */
    private fun playable(alias: String, extra: String = "") =
        """{"alias":"$alias","title":"Play","icon":"${host.url("/icon.png")}","playable":"${host.url("/$alias.html")}"$extra}"""

    /** Requests the ad and hands back the WebView its playable entry loads the page into. */
    private fun request(agent: MediationAgent, alias: String): WebView {
        agent.requestAd()
        // Polls for up to ten seconds, idling the main looper between passes, until findEntry(8)
        // gives an entry whose observers have a root.
        val end = System.currentTimeMillis() + 10_000
        var entry: CacheTarget? = null
        while (entry?.observers?.root == null && System.currentTimeMillis() < end) {
            host.idle()
            Thread.sleep(5)
            // single() needs exactly one app with this alias in the store from the first pass on.
            entry = TargetAds.instance.store.apps.single { it.alias == alias }.findEntry(8)
        }
        // If the poll timed out, a !! throws here. The lastLoadedUrl check shows the WebView was
        // pointed at this alias's playable URL.
        val page = entry!!.load(entry.observers!!.root as InterstitialController) as WebView
        assertEquals(host.url("/$alias.html"), shadowOf(page).lastLoadedUrl)
        return page
    }

    /**
     * Replays the start and finish that a real page load would report, in that order.
     */
    private fun WebView.finishPage() {
        webViewClient.onPageStarted(this, url, null)
        webViewClient.onPageFinished(this, url)
    }

    /**
     * The error cases pass the page's own URL, so the error counts as a failure of the main page.
     */
    private fun mainFrame(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "error $code"
    }

    /**
     * When another activity is given, that screen must already have started the playable, so
     * showAd is skipped and only its recorded intent is read.
     */
    private fun showPlayable(agent: MediationAgent, from: android.app.Activity = host.activity): PlayableAdActivity {
        if (from == host.activity) agent.showAd()
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(PlayableAdActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(PlayableAdActivity::class.java, intent).setup().get()
    }

    @Test
    fun playableLoadsShowsAndCountsClickedAction() {
        host.provider.initMain()
        val agent = host.interstitial(playable("com.example.play"))
        val page = request(agent, "com.example.play")
        page.finishPage()
        host.await(agent, "loaded")
        val screen = showPlayable(agent)
        // The activity hosts the very WebView loaded during the request, as the first child of its
        // root layout.
        assertSame(page, screen.findViewById<RelativeLayout>(R.id.RootLayout).getChildAt(0))
        // The mraid Clicked URL is consumed. The ad reports a click, closes and opens the store
        // listing for its alias.
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(page, "mraid://Clicked"))
        host.await(agent, "closed")
        assertEquals(listOf("loaded", "shown", "clicked", "closed"), agent.events)
        assertTrue(shadowOf(host.activity).nextStartedActivity.dataString!!.startsWith("market://details?id=com.example.play&"))
    }

    @Test
    fun rewardedPlayableCountsDownCompletesAndResetsOnClose() {
        host.provider.initMain()
        val agent = host.rewarded(playable("com.example.reward"))
        request(agent, "com.example.reward").finishPage()
        host.await(agent, "loaded")
        val screen = showPlayable(agent)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.MuteBtn).visibility)
        // After 14 seconds close is still ignored; one more second lets it work. So close becomes
        // active between 14 and 15 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14))
        screen.findViewById<View>(R.id.CloseBtn).performClick()
        host.idle()
        assertFalse(screen.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        screen.findViewById<View>(R.id.CloseBtn).performClick()
        host.await(agent, "closed")
        assertEquals(listOf("loaded", "shown", "completed", "closed"), agent.events)
        // After the close, the entry's state is back to 0.
        assertEquals(0, TargetAds.instance.store.apps.single().findEntry(8)!!.state)
    }

    @Test
    fun videoPlaysBeforeThePlayablePage() {
        host.provider.initMain()
        // A video field as well makes showAd start the video activity first.
        val agent = host.interstitial(playable("com.example.both", ""","video":"${host.url("/both.mp4")}""""))
        request(agent, "com.example.both").finishPage()
        host.await(agent, "loaded")
        agent.showAd()
        val intent = shadowOf(host.activity).nextStartedActivity
        val video = Robolectric.buildActivity(InterstitialAdActivity::class.java, intent).setup().get()
        video.onCompletion(null)
        // Completing the video starts the playable from the video screen, which then finishes.
        showPlayable(agent, video)
        assertTrue(video.isFinishing)
    }

    @Test
    fun failedPagesReportNetworkErrorOrNoFill() {
        host.provider.initMain()
        // Each case pairs the message expected after "failed: " with the action that fails the
        // page. The exact comparison includes the double space before "code" and the trailing
        // space after "No Fill".
        val cases = listOf<Pair<String, (WebView, WebViewClient) -> Unit>>(
            "Network error Playable Connect" to { page, client ->
                client.onReceivedError(page, mainFrame(page.url!!), error(WebViewClient.ERROR_CONNECT))
            },
            "Network error Playable Error  code : 500" to { page, client ->
                client.onReceivedHttpError(page, mainFrame(page.url!!), WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null))
            },
            "No Fill " to { page, client ->
                client.onReceivedError(page, mainFrame(page.url!!), error(WebViewClient.ERROR_FILE_NOT_FOUND))
            },
            "No Fill " to { page, client ->
                client.onPageStarted(page, page.url, null)
                // The SSL error arrives between start and finish, and the finish must then give
                // failed rather than loaded.
                client.onReceivedSslError(page, object : SslErrorHandler() {}, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, page.url))
                client.onPageFinished(page, page.url!!)
            },
        )
        // A new alias for each case gives it its own app and entry, so no earlier failure carries
        // over.
        for ((i, case) in cases.withIndex()) {
            val agent = host.interstitial(playable("com.example.fail$i"))
            val page = request(agent, "com.example.fail$i")
            case.second(page, page.webViewClient)
            assertEquals("failed: ${case.first} (retry -1.0 s)", host.await(agent, "failed"))
        }
    }

    @Test
    fun loadWithoutActivityOrRemovedInFlightLeavesRoomForTheNext() {
        host.provider.initMain()
        val agent = host.interstitial(playable("com.example.again"))
        host.contextService.activityOrNull = null
        // With no activity the failure asks for a retry after 0.0 s, unlike the -1.0 s of the page
        // failures.
        assertEquals("failed: The Ad expired. Please load another ad CASWeakActivity empty (retry 0.0 s)", host.failure(agent))
        host.contextService.activityOrNull = host.activity
        val first = request(agent, "com.example.again")
        // Deleting the entry during the load makes the next request build a new WebView.
        TargetAds.instance.store.apps.single().findEntry(8)!!.delete()
        assertNotSame(first, request(agent, "com.example.again"))
    }

    @Test
    fun crashedPageFailsItsLoadAndIsNotReused() {
        host.provider.initMain()
        val agent = host.interstitial(playable("com.example.crash"))
        val page = request(agent, "com.example.crash")
        val crash = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // Returning true tells Android the app dealt with the renderer's death, so the app process
        // is not killed. The load then fails and the page is not used again.
        assertTrue(page.webViewClient.onRenderProcessGone(page, crash))
        assertEquals("failed: Network error Playable Error Render process gone code : -1 (retry -1.0 s)", host.await(agent, "failed"))
        assertNotSame(page, request(agent, "com.example.crash"))
    }

    @Test
    fun pageUrlsAreSortedByUrlHandler() {
        host.provider.initMain()
        val page = WebView(host.activity)
        // The sorting happens in the constructor: a store link is opened at once and isHandled is
        // set.
        val store = UrlHandler(page, "market://details?id=com.example.game")
        assertTrue(store.isHandled)
        assertEquals("market://details?id=com.example.game", shadowOf(host.activity).nextStartedActivity.dataString)
        assertTrue(UrlHandler(page, "https://play.google.com/store/apps/details?id=x").isHandled)
        assertEquals("https://play.google.com/store/apps/details?id=x", shadowOf(host.activity).nextStartedActivity.dataString)
        val action = UrlHandler(page, "mraid://Clicked")
        assertTrue(action.isAction && !action.isHandled && !action.isBlocked)
        val web = UrlHandler(page, "https://example.com/level2.html")
        // A plain page is left to the WebView: no flag is set and no activity is started.
        assertFalse(web.isAction || web.isHandled || web.isBlocked)
        assertNull(shadowOf(host.activity).nextStartedActivity)
        // checkActivities(true) makes startActivity throw when nothing can handle the intent, so
        // the unknown scheme ends up blocked rather than handled.
        shadowOf(host.activity.application).checkActivities(true)
        val nowhere = UrlHandler(page, "noapp://open")
        assertTrue(nowhere.isBlocked && !nowhere.isHandled)
    }
}
