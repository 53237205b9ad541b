/*
 * Robolectric tests of the app store shared through TargetAds.instance and of its saved copy in
 * the TargetAdCacheData file. They show that hit counters survive a provider's initMain, and that
 * a restore refuses installed apps and drops an unused app over later rounds. A damaged save is
 * deleted, while a second initMain keeps the same list. The "any" slot rotates per ad type,
 * preferring ready content, and an impression deletes content of spent apps beyond the newest two.
 * Rotation and trimming use a separate AppCache, so only the apps they register count.
 */
package com.cleversolutions.targetad

import android.content.pm.PackageInfo
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CacheStateTest {
    private val host = TestHost()
    /**
     * A getter, so the file is resolved against the activity's cache dir at each use.
     */
    private val saved get() = File(host.activity.cacheDir, "TargetAdCacheData")

    /** Loads a banner of the alias and spends its hits with refreshes; the state is saved each time. */
    private fun showBanner(alias: String, refreshes: Int = 1) {
        val agent = host.banner(host.kit(alias))
        agent.requestAd()
        host.await(agent, "loaded")
        repeat(refreshes) { agent.onRefreshed() }
        // Runs after the refreshes so the save they trigger reaches disk before a restart or a new
        // provider reads it.
        host.drainIO()
    }

    /** The next run of the app: the process starts with an empty store and restores the saved one. */
    private fun restart() {
        TargetAds.instance.store.apps = arrayListOf()
        TargetAds.instance.restoreCache()
    }

    private fun bannerFailure(alias: String) = host.failure(host.banner(host.kit(alias)))

    @Test
    fun initRestoresSavedHitCounters() {
        host.provider.initMain()
        showBanner("com.example.saved")
        // The store is emptied before the second provider starts, so the one app found afterwards
        // can only come from the saved file.
        TargetAds.instance.store.apps = arrayListOf()
        val next = TargetAdProvider().also { it.contextService = host.contextService }
        next.initMain()
        assertEquals(true, next.initialized)
        assertEquals("com.example.saved", TargetAds.instance.store.apps.single().alias)
        // The restored app still refuses its kit, so its spent counter was read back from disk.
        assertEquals("failed: No Fill Already been shown (retry 300.0 s)", bannerFailure("com.example.saved"))
    }

    @Test
    fun restoreAgesEntriesAndSkipsInstalledApps() {
        host.provider.initMain()
        showBanner("com.example.old", refreshes = 0)
        showBanner("com.example.installed", refreshes = 0)
        // Entry 1 is the icon. Its file is kept to check later that restoring deletes it along
        // with the app.
        val oldIcon = TargetAds.instance.store.apps[0].findEntry(1)!!.getCacheFile()!!
        assertTrue(oldIcon.exists())
        // Marks the package as installed on the shadow package manager, so the next restore and
        // request see the app on the device.
        shadowOf(host.activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.installed" })
        restart()
        assertEquals("failed: No Fill Already installed (retry 300.0 s)", bannerFailure("com.example.installed"))
        shadowOf(host.activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.new" })
        // This alias was never loaded, and only the No Fill prefix of its failure is checked.
        assertTrue(bannerFailure("com.example.new").startsWith("failed: No Fill"))

        // com.example.old survives the first restart above but is gone after two more
        // save-and-restore rounds, together with its icon file.
        repeat(2) {
            TargetAds.instance.store.saveAsync()
            host.drainIO()
            restart()
        }
        assertFalse(TargetAds.instance.store.apps.any { it.alias == "com.example.old" })
        assertFalse(oldIcon.exists())
    }

    @Test
    fun damagedStateIsDeletedAndSecondInitChangesNothing() {
        // Unreadable content: initMain must still succeed and delete the file.
        saved.writeText("not a saved state")
        host.provider.initMain()
        assertEquals(true, host.provider.initialized)
        assertFalse(saved.exists())

        showBanner("com.example.live", refreshes = 0)
        val apps = TargetAds.instance.store.apps
        host.provider.initMain()
        // assertSame shows a second initMain neither reloads nor replaces the store's list.
        assertSame(apps, TargetAds.instance.store.apps)
    }

    @Test
    fun demoModeDropsReferrerAndDebugModeReachesAdapter() {
        host.provider.isDemoAdMode = true
        CAS.settings.debugMode = true
        // TargetAds.instance and CAS.settings outlive the test instance. The finally block
        // therefore resets both switches and runs initMain again for the tests that follow.
        try {
            host.provider.initMain()
            assertTrue(TargetAds.instance.isDebug())
            val agent = host.banner("plug")
            agent.requestAd()
            host.await(agent, "loaded")
            agent.getView()!!.performClick()
            // In demo mode the plug's store link carries no referrer query.
            assertEquals("market://details?id=com.example.demogame", shadowOf(host.activity).nextStartedActivity.dataString)
        } finally {
            CAS.settings.debugMode = false
            host.provider.isDemoAdMode = false
            host.provider.initMain()
        }
    }

    @Test
    fun anySlotRotatesPerTypeReadyContentFirst() {
        host.provider.initMain()
        val store = AppCache()
        val logger = ErrorListener { }
        fun kit(alias: String) = TargetAdKit(alias, icon = "icon", title = alias)
        fun next(type: AdType) = store.requestApp(TargetAdKit.any, type, 7, logger).app?.alias
        store.register(kit("a"), AdType.Interstitial)
        store.register(kit("b"), AdType.Interstitial)
        store.register(kit("c"), AdType.Banner)
        store.register(kit("b"), AdType.Banner)
        // Each type rotates on its own. Interstitial gives a, b, a; Banner gives b, c, b; and the
        // next Interstitial pick continues at b, untouched by the Banner picks.
        assertEquals(listOf("a", "b", "a"), List(3) { next(AdType.Interstitial) })
        assertEquals(listOf("b", "c", "b"), List(3) { next(AdType.Banner) })
        assertEquals("b", next(AdType.Interstitial))
        // "a" has a video still to load, so the ready "b" is offered before it.
        store.apps[0].getOrCreateEntry(4)
        assertEquals("b", next(AdType.Interstitial))

        // The provider's own store holds no apps here, since the registrations went into the local
        // AppCache, so the "any" request fails as empty.
        assertEquals("failed: No Fill Cache is empty (retry -1.0 s)", host.failure(host.interstitial("")))
    }

    @Test
    fun hitsAreCountedPerTypeAndNotForAnyOrPlug() {
        host.provider.initMain()
        // The extra fragment sets two hits, and two refreshes spend both.
        val kit = host.kit("com.example.hits", ""","hits":2""")
        val banner = host.banner(kit)
        banner.requestAd()
        host.await(banner, "loaded")
        repeat(2) { banner.onRefreshed() }
        val app = TargetAds.instance.store.apps.single()
        // After both banner hits, the second counter is -1.
        assertEquals((-1).toShort(), app.secondLoadCode)

        val inter = host.interstitial(kit)
        inter.requestAd()
        host.await(inter, "loaded")
        // The interstitial load moves the first counter to 1 while the banner counter stays -1, so
        // hits are kept per ad type.
        assertEquals(1.toShort(), app.firstLoadCode)

        // An "any" load and a "plug" load, each refreshed, leave the app's banner counter as it
        // was.
        for (settings in listOf("", "plug")) {
            val agent = host.banner(settings)
            agent.requestAd()
            host.await(agent, "loaded")
            agent.onRefreshed()
        }
        assertEquals((-1).toShort(), app.secondLoadCode)
        assertEquals("failed: No Fill Already been shown (retry 300.0 s)", bannerFailure("com.example.hits"))
    }

    @Test
    fun impressionTrimsContentOfSpentAppsBeyondTwoNewest() {
        host.provider.initMain()
        val store = AppCache()
        val icons = listOf("a", "b", "c", "d").map { alias ->
            store.register(TargetAdKit(alias, icon = "icon", title = alias), AdType.Interstitial)
            val app = store.apps.last()
            // All three counters are set to -1, so every app counts as spent for the trim.
            app.firstLoadCode = -1
            app.secondLoadCode = -1
            app.thirdLoadCode = -1
            val file = app.getOrCreateEntry(1).getCacheFile()!!
            file.writeText("icon")
            // The meta file beside the icon marks its download complete. validate then reads it so
            // the entry counts as ready.
            CacheTarget.writeMeta(File(file.path + ".casMeta"), hashMapOf("Complete" to "1"))
            app.findEntry(1)!!.validate()
            file
        }
        // "a" moves to the newest place: "a" and "d" keep their icons, the older "b" and "c" lose them.
        store.updateImpression(store.apps[0])
        assertEquals(listOf(true, false, false, true), icons.map { it.exists() })
    }
}
