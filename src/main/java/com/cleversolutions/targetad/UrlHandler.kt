package com.cleversolutions.targetad

import android.content.Intent
import android.net.Uri
import android.webkit.WebView

/**
 * Sorts a URL that a playable page goes to. A `mraid:` URL is the page's own signal to the ad
 * ([isAction]); a store link, or a link to another app's scheme, is opened outside the page
 * ([isHandled]); another scheme that no app opens may neither load nor be opened ([isBlocked]); a
 * plain web page is none of them and loads inside the view.
 */
internal class UrlHandler(view: WebView, url: String) {
    val isAction: Boolean
    val isHandled: Boolean
    val isBlocked: Boolean

    init {
        val uri = Uri.parse(url)
        // A URL with no scheme yields "", which matches no case below, so it ends up blocked
        // unless an app opens it.
        val scheme = uri.scheme?.lowercase() ?: ""
        val isWeb = scheme == "http" || scheme == "https"
        // A Play link over http or https counts as a store link. It is opened outside the page,
        // not loaded in the view.
        val isStore = scheme == "market" || isWeb && uri.host == "play.google.com"
        isAction = scheme == "mraid"
        // open runs only when the terms before it hold, so `mraid:` and plain web pages never
        // start an activity.
        isHandled = !isAction && (isStore || !isWeb) && open(view, uri)
        // A failed store link over the web is not blocked and loads in the view. A failed other
        // scheme is blocked.
        isBlocked = !isAction && !isWeb && !isHandled
    }

    private fun open(view: WebView, uri: Uri): Boolean {
        try {
            // NEW_TASK lets the view's context start the activity even when that context is not an
            // activity.
            view.context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return true
        } catch (t: Throwable) {
            TargetAds.instance.catchLog("Open $uri", t)
        }
        return false
    }
}
