/*
 * Adapts a prepared BannerRequest from the io.bidmachine SDK to the BannerAdapter contract. load
 * builds a BannerView on the application context, publishes it as view, attaches one shared
 * callback object and starts the request. That object forwards SDK events to whichever
 * loadListener and showListener are set at that moment, logging each one. Listeners should
 * therefore be assigned before load, because callbacks that arrive while they are null are
 * dropped. destroy releases both the request and the view and clears view.
 */
package com.drabenex.xmediator.mediation.stack.adapter.mediation

import android.content.Context
import android.view.View

import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.stack.utils.stack

import io.bidmachine.banner.BannerListener
import io.bidmachine.banner.BannerRequest
import io.bidmachine.banner.BannerView
import io.bidmachine.utils.BMError

internal class StackBannerAdapter(
    private val bannerRequest: BannerRequest,
    private val applicationContext: Context
) : BannerAdapter {

    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    override var view: View? = null
    /**
     * Left true; impressions reach showListener through onAdImpression below.
     */
    override var networkImpressionAware: Boolean = true

    private var bannerView: BannerView? = null

    private val listener = object : BannerListener {
        override fun onAdLoaded(view: BannerView) {
            XMediatorLogger.debug(Category.stack) { "onLoaded" }
            // Reports the creative id from the request's auction result, or null when there is no
            // auction result.
            loadListener?.onLoaded(bannerRequest.auctionResult?.creativeId)
        }

        override fun onAdLoadFailed(view: BannerView, error: BMError) {
            XMediatorLogger.debug(Category.stack) { "onFailedToLoad: Banner ${error.code}-${error.message}" }
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(error.code, message = error.message))
        }

        override fun onAdImpression(view: BannerView) {
            XMediatorLogger.debug(Category.stack) { "onNetworkImpression" }
            showListener?.onNetworkImpression()
        }

        override fun onAdShowFailed(view: BannerView, error: BMError) {
            XMediatorLogger.error(Category.stack) { "onFailedToShow: Banner ${error.code}-${error.message}" }
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(error.code, error.message))
        }

        override fun onAdClicked(view: BannerView) {
            XMediatorLogger.debug(Category.stack) { "onClicked" }
            showListener?.onClicked()
        }

        // Expiry is only logged here; neither listener hears about it.
        override fun onAdExpired(view: BannerView) {
            XMediatorLogger.warning(Category.stack) { "onAdExpired: ${bannerRequest.auctionResult?.creativeFormat}-${bannerRequest.auctionResult?.id}" }
        }
    }

    override fun load() {
        // Each call creates a new BannerView and replaces both bannerView and view with it.
        bannerView = BannerView(applicationContext).also {
            view = it
            it.setListener(listener)
            it.load(bannerRequest)
        }
    }

    override fun destroy() {
        // Releases the request first, then the view if load created one; only view is cleared, and
        // bannerView keeps its reference.
        bannerRequest.destroy()
        bannerView?.destroy()
        view = null
    }
}
