/*
 * Shows a playable ad by taking a WebView from a playable-type cache entry and placing it under
 * the other views of the activity's root layout. createView checks that the activity isn't
 * disposed and that the cache exists and is of playable type before loading, then hands on to the
 * base class. On the install button, a first tap reveals the info group and only a tap while the
 * bottom panel is visible reaches onClick. On close, the current controller is detached from the
 * playable cache entry and the entry is reset before the base close runs; destroy removes the
 * WebView from the layout.
 */
package com.cleversolutions.targetad.views

import android.os.Build
import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.annotation.Keep
import androidx.annotation.MainThread
import androidx.annotation.RequiresApi
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.targetad.InterstitialController
import com.cleversolutions.targetad.CacheTarget
import com.cleversolutions.targetad.R
import com.cleversolutions.targetad.TargetAdException

@Keep
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
internal class PlayableAdActivity : InterstitialBaseActivity() {

    private var view: WebView? = null

    @MainThread
    override fun createView(content: InterstitialController, cache: CacheTarget?, delaySeconds: Int, muted: Boolean) {
        if (disposed) {
            throw TargetAdException("PlayableView create failed because view already disposed!")
        }
        muteBtn?.visibility = View.GONE
        progressBar?.visibility = View.GONE
        if (cache == null) {
            throw TargetAdException("PlayableView create failed because target cache is NULL!")
        }
        if (cache.type != CacheTarget.TYPE_PLAYABLE) {
            throw TargetAdException("PlayableView create failed because target cache is not Playable type: ${cache.getTypeName()}")
        }
        val webView = cache.load(content) as? WebView ?: throw TargetAdException("PlayableView create failed because cache handler have no WebView instance!")
        view = webView

        val layout = findViewById<RelativeLayout>(R.id.RootLayout) ?: throw TargetAdException("Root Layout is NULL")
        // Index 0 puts the WebView behind the layout's existing children, so the buttons and
        // panels from the layout stay drawn on top of the ad.
        layout.addView(webView, 0,
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))

        findViewById<View>(R.id.InstallBtn)?.setOnClickListener {
            if (bottomPanelView?.visibility == View.VISIBLE)
                onClick(it)
            else showInfoGroup()
        }

        super.createView(content, cache, delaySeconds, muted)
    }

    override fun onViewClosed(forceClose: Boolean) {
        if (disposed) return
        CASHandler.selft {
            // Detach the current content from the playable cache and reset it
            val content = InterstitialBaseActivity.currentController
            // The entry is looked up by type on the current controller's app, so closing works
            // even when the activity kept no reference to the cache.
            content?.app?.findEntry(CacheTarget.TYPE_PLAYABLE)?.let { cache ->
                cache.observers?.remove(content)
                cache.finish(CacheTarget.STATE_NONE, "", null)
            }
            // forceClose is always passed as true here, whatever value the caller gave.
            super.onViewClosed(forceClose = true)
        }
    }

    override fun destroy() {
        if (disposed) return
        // The WebView removal is handed to CASHandler.main, while super.destroy runs straight away
        // without waiting for it.
        view?.also { webView ->
            findViewById<RelativeLayout>(R.id.RootLayout)?.also { layout ->
                CASHandler.main { layout.removeView(webView) }
            }
        }
        super.destroy()
    }

}
