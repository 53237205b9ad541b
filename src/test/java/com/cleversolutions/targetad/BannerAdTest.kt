package com.cleversolutions.targetad

import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BannerAdTest {
    private val host = TestHost()

    @Test
    fun loadsShowsAndRefreshesBanner() {
        host.provider.initMain()
        val agent = host.banner(host.kit("com.example.banner"))
        agent.requestAd()
        host.await(agent, "loaded")
        val view = agent.getView() as ViewGroup
        assertEquals("Game com.example.banner", view.findViewById<TextView>(R.id.AppNameView).text.toString())
        assertNotNull(host.server.takeRequest())
    }
}
