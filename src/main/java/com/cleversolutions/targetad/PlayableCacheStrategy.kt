package com.cleversolutions.targetad

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.cleversolutions.basement.CASHandler

import java.io.File

/**
 * Caches a playable ad by loading its page in a WebView rather than storing a file, so getFile
 * always returns null; the state flags below only apply while a load started by startLoad is
 * in flight.
 */
class PlayableCacheStrategy : WebViewClient(), AdCache {

    private var webView: WebView? = null
    private var callback: AdController? = null

    private var loading: Boolean = false
    private var sslError: Boolean = false
    private var operationCancelled: Boolean = false
    private var pageStarted: Boolean = false

    private var target: CacheTarget? = null

    /**
     * Errors outside a load in flight are ignored, so late callbacks from a finished or removed
     * page never finish the target twice.
     */
    private fun onLoadError(errorCode: Int, description: String) {
        if (loading) {
            pageStarted = false
            when (errorCode) {
                ERROR_CONNECT -> target?.finish(CacheTarget.STATE_WAIT, "Connect", null)
                ERROR_FILE_NOT_FOUND -> target?.finish(CacheTarget.STATE_ERROR, "Not Found", null)
                else -> target?.finish(CacheTarget.STATE_WAIT, "Error $description code : $errorCode", null)
            }
        }
    }

    /**
     * WebView teardown is posted to the main thread because destroy must run there, while the
     * reference is cleared at once so later calls build a fresh view, and a load in flight on the
     * removed view no longer blocks them.
     */
    override fun remove(target: CacheTarget) {
        webView?.apply {
            clearCache(true)
            CASHandler.main { destroy() }
        }
        webView = null
        loading = false
        target.state = CacheTarget.STATE_NONE
    }

    override fun getFile(target: CacheTarget): File? = null

    override fun startLoad(target: CacheTarget, logger: ErrorListener) {
        // Only one load may run at a time; a second call is rejected without touching the current
        // target.
        if (loading) {
            logger.onError("Playable cache are still wait previous call load")
            return
        }
        if (Build.VERSION.SDK_INT < 21) {
            val error = "Playable cache are not supported for API version. Min API 21"
            target.state = CacheTarget.STATE_ERROR
            logger.onError(error)
            target.finish(CacheTarget.STATE_ERROR, " Min API 21", null)
            return
        }

        val htmlSource = target.app?.kit?.playable
        if (htmlSource.isNullOrEmpty()) {
            target.finish(CacheTarget.STATE_ERROR, "Playable cache load canceled because URL is empty", null)
            return
        }

        val url = if (htmlSource.startsWith("http")) htmlSource else "https://$htmlSource"
        loading = true
        this.target = target
        // WebView creation and loading must happen on the main thread; the flags above are set
        // first so error callbacks from this load are accepted.
        CASHandler.main {
            var isLoadCalled = false
            val view = webView
            if (view != null) {
                try {
                    (view.parent as? ViewGroup)?.removeView(view)
                } catch (e: Throwable) {
                    TargetAds.instance.catchLog("Playable cache remove view", e)
                }

                view.loadUrl(url)
                logger.onError("Playable cache begin reload: $url")
                isLoadCalled = true
            } else {
                // A new view needs an Activity context; with none available the target is finished
                // with code 0 below and the next call may load again.
                TargetAds.instance.getContextService()?.activityOrNull?.run {
                    val newView = WebView(this).apply {
                        webViewClient = this@PlayableCacheStrategy

                        // Set Setting for load Advertisement
                        settings.javaScriptEnabled = true
                        settings.displayZoomControls = false
                        overScrollMode = View.OVER_SCROLL_NEVER
                        if (Build.VERSION.SDK_INT >= 19) {
                            WebView.setWebContentsDebuggingEnabled(TargetAds.instance.isDebug())
                        }
                        loadUrl(url)
                    }
                    this@PlayableCacheStrategy.webView = newView
                    logger.onError("Playable cache create new View and begin load: $url")
                    isLoadCalled = true
                }
            }
            if (!isLoadCalled) {
                loading = false
                this@PlayableCacheStrategy.target?.finish(CacheTarget.STATE_NONE, "CASWeakActivity empty", null)
            }
        }
    }

    /**
     * Returns null when the playable can be prepared, otherwise a short reason after marking the
     * target invalid where that applies.
     */
    override fun validate(target: CacheTarget): String? {
        val htmlSource = target.app?.kit?.playable
        if (htmlSource.isNullOrEmpty()) {
            target.state = CacheTarget.STATE_ERROR
            TargetAds.instance.logWarning("Playable cache are invalid with empty URL")
            return "URL is empty"
        }
        if (Build.VERSION.SDK_INT < 21) {
            target.state = CacheTarget.STATE_ERROR
            TargetAds.instance.logWarning("Playable cache are not supported for API version min API 21")
            return "Min API 21"
        }
        if (target.state == CacheTarget.STATE_ERROR) {
            return "Invalid"
        }
        // Without a live view nothing is cached yet, so the target drops back to state 0.
        if (webView == null) {
            target.state = CacheTarget.STATE_NONE
        }
        return null
    }

    override fun load(target: CacheTarget, logger: ErrorListener): Any? {
        callback = logger as? AdController
        return webView
    }

    /**
     * State 0 means the cache was reset, so the controller kept by load is released.
     */
    override fun saveBytes(target: CacheTarget, bytes: ByteArray?) {
        if (target.state == CacheTarget.STATE_NONE) {
            callback = null
        }
    }

    //------------------checks WebView for errors---------------//
    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        TargetAds.instance.onError("WebClient onReceivedSslError. Error url: ${error.url} Error type: ${error.primaryError}")
        sslError = true
        // Cancelling stops the page on any certificate error; onPageFinished then reports the load
        // as failed.
        handler.cancel()
    }

    override fun onReceivedError(
        view: WebView, errorCode: Int, description: String,
        failingUrl: String
    ) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        // Below API 23 only this older callback fires; the blank page is skipped because it is not
        // the ad content.
        if (Build.VERSION.SDK_INT < 23 && view.url != "about:blank")
            onLoadError(errorCode, description)
    }

    @TargetApi(android.os.Build.VERSION_CODES.M)
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        if (Build.VERSION.SDK_INT >= 23 && error != null && view?.url != "about:blank") {
            onLoadError(error.errorCode, error.description.toString())
        }
    }

    @TargetApi(android.os.Build.VERSION_CODES.M)
    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse
    ) {
        // Only main-frame HTTP failures fail the load; failed subresources are tolerated.
        if (Build.VERSION.SDK_INT >= 23 && request.isForMainFrame && view.url != "about:blank") {
            onLoadError(errorResponse.statusCode, "")
        }
    }

    /**
     * Finishing is reported only after onPageStarted saw a real page, and loading is cleared on
     * every finish so the next startLoad call is allowed.
     */
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        if (view.url == "about:blank") return
        if (pageStarted && loading) {
            if (sslError) {
                val code = "-1202"
                val massage = "ssl error"
                TargetAds.instance.onError("WebClient onReceivedError for url: $url Error Code: $code Error: $massage")
                target?.finish(CacheTarget.STATE_ERROR, massage, null)
            } else if (operationCancelled) {
                val code = "999"
                val massage = "Operation cancelled."
                TargetAds.instance.onError("WebClient onReceivedError for url: $url Error Code: $code Error: $massage")
            } else {
                target?.finish(CacheTarget.STATE_READY, null, null)
            }
        }
        loading = false
    }

    /**
     * Each new real page resets the per-page error flags.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        if (view?.url == "about:blank") return
        pageStarted = true
        operationCancelled = false
        sslError = false
    }

    /**
     * Returning true keeps the WebView on the ad page; only URLs that UrlHandler neither handles,
     * treats as an action nor blocks load inside it.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url == "about:blank") return super.shouldOverrideUrlLoading(view, url)

        val currentView = webView
        if (!url.isNullOrEmpty() && currentView != null && Build.VERSION.SDK_INT >= 21) {
            val handler = UrlHandler(currentView, url)
            if (!handler.isHandled) {
                if (handler.isAction) {
                    val controller = callback
                    if (url.contains("Clicked") && controller != null) {
                        controller.onClick(currentView.context)
                    }
                } else if (!handler.isBlocked) {
                    return false
                }
            }
            return true
        }
        return false
    }

    @TargetApi(Build.VERSION_CODES.O)
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // Returning true after a crash keeps the app process alive; returning false would let the
        // system terminate it. The crashed view can't be used again: a load in flight fails, the
        // view is dropped so the next load builds a fresh one, and a shown ad is closed.
        if (Build.VERSION.SDK_INT >= 26 && detail?.didCrash() == true && view?.url != "about:blank") {
            onLoadError(ERROR_UNKNOWN, "Render process gone")
            target?.let { remove(it) }
            callback?.close()
            return true
        }
        return super.onRenderProcessGone(view, detail)
    }

}
