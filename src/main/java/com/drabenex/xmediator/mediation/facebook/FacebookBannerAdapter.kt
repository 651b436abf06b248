/*
 * Wraps a Facebook ads banner for the mediation layer. load creates an AdView, exposes it through
 * view, and starts a request configured with the shared adListener. That listener sends network
 * callbacks as load results to loadListener and as click and impression events to showListener, so
 * both listeners should be set before load runs.
 */
package com.drabenex.xmediator.mediation.facebook

import android.content.Context
import android.view.View
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.facebook.utils.facebook
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdView

internal class FacebookBannerAdapter(
    private val applicationContext: Context,
    private val params: FacebookLoadParams
) : BannerAdapter {

    private var adView: AdView? = null
    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    /**
     * Impressions reach showListener through onLoggingImpression below, which calls
     * onNetworkImpression.
     */
    override var networkImpressionAware = true
    override var view: View? = null

    private val adListener = object : AdListener {
        override fun onError(ad: Ad?, error: AdError) {
            XMediatorLogger.info(Category.facebook) { "Banner onError placement ${params.placementId} with ${error.errorCode}/${error.errorMessage}" }
            // The network's numeric error code is carried inside RequestFailed, while the message
            // only goes to the log.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(error.errorCode))
        }

        override fun onAdLoaded(ad: Ad) {
            XMediatorLogger.debug(Category.facebook) { "Banner onAdLoaded placement ${params.placementId}" }
            loadListener?.onLoaded(AdapterLoadInfo())
        }

        override fun onAdClicked(ad: Ad?) {
            XMediatorLogger.debug(Category.facebook) { "Banner onAdClicked placement ${params.placementId}" }
            showListener?.onClicked()
        }

        override fun onLoggingImpression(ad: Ad?) {
            XMediatorLogger.debug(Category.facebook) { "Banner onLoggingImpression placement ${params.placementId}" }
            showListener?.onNetworkImpression()
        }
    }

    override fun load() {
        XMediatorLogger.debug(Category.facebook) { "Banner call load placement ${params.placementId}" }
        // Each call builds a fresh AdView and stores it both in view, which the host reads, and in
        // adView, which is used for loading and destroy.
        view = AdView(applicationContext, params.placementId, params.payload)
            .also { adView = it }
        adView?.let {
            it.loadAd(buildLoadAdConfig(it, params.payload))
        }
    }

    override fun destroy() {
        XMediatorLogger.debug(Category.facebook) { "Banner call destroy placement ${params.placementId}" }
        // Destroys the most recent AdView, if load has run; adView and view keep their references
        // afterwards.
        adView?.destroy()
    }

    private fun buildLoadAdConfig(adView: AdView, payload: String?): AdView.AdViewLoadConfig {
        XMediatorLogger.debug(Category.facebook) { "Banner buildLoadAdConfig placement ${params.placementId} with payload $payload" }
        // run applies the builder calls to the config builder and returns the result of build().
        // withBid is added only when a payload exists, so a null payload sends the request without
        // a bid.
        return adView.buildLoadAdConfig().run {
            withAdListener(adListener)
            payload?.let {
                withBid(payload)
            }
            build()
        }
    }
}
