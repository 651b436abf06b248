/*
 * Loads an ironSource bidding banner and exposes it to the mediation core. load builds a
 * BannerAdRequest from the instance id, the bid payload and the mapped size. One inner Listener
 * receives the loader callbacks and, once the banner has loaded, the banner view's click and show
 * callbacks as well. On success the banner is stored in bannerView and published through view
 * before loadListener is told; destroy undoes this. Callbacks go through nullable listeners, so
 * events arriving while loadListener or showListener is unset are dropped.
 */
package com.drabenex.xmediator.mediation.ironsource.bidding

import android.app.Activity
import android.view.View
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ironsource.utils.ironSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.AdSize
import com.unity3d.ironsourceads.banner.BannerAdLoader
import com.unity3d.ironsourceads.banner.BannerAdLoaderListener
import com.unity3d.ironsourceads.banner.BannerAdRequest
import com.unity3d.ironsourceads.banner.BannerAdView
import com.unity3d.ironsourceads.banner.BannerAdViewListener
import java.lang.ref.WeakReference

/**
 * Holds only a weak reference to the activity, so a load started after the activity has been
 * collected fails at once.
 */
internal class IronSourceBannerBiddingAdapter(
    private val activityWeakReference: WeakReference<Activity>,
    private val instanceId: String,
    private val payload: String,
    private val bannerSize: BannerSize
) : BannerAdapter {

    /**
     * A single instance acts as both loader and view listener, and it reads loadListener and
     * showListener at callback time, so later reassignments take effect.
     */
    private val listener = Listener()
    /**
     * Non-null only between a successful load and destroy.
     */
    private var bannerView: BannerAdView? = null

    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    override var networkImpressionAware = false
    override var view: View? = null

    override fun load() {
        XMediatorLogger { ironSource debug "Banner bidding adapter load() called" }

        // If the activity is gone, load reports RequestFailed with the name MISSING_ACTIVITY and
        // returns without requesting an ad.
        val activity = activityWeakReference.get() ?: run {
            val error = AdapterLoadError.RequestFailed(name = "MISSING_ACTIVITY")
            loadListener?.onFailedToLoad(error)
            return
        }

        // The size comes from toAdSize; for example, BannerSize.Tablet becomes a leaderboard
        // request.
        val adRequest = BannerAdRequest.Builder(activity, instanceId, payload, bannerSize.toAdSize()).build()
        BannerAdLoader.loadAd(adRequest, listener)
    }

    override fun destroy() {
        // This detaches the listener so that view callbacks arriving after destroy no longer reach
        // loadListener or showListener, then releases the loaded banner.
        bannerView?.listener = null
        bannerView?.destroy()
        bannerView = null
        view = null
    }

    private inner class Listener : BannerAdLoaderListener, BannerAdViewListener {
        override fun onBannerAdLoadFailed(error: IronSourceError) {
            XMediatorLogger { ironSource info "onBannerAdLoadFailed: $error" }

            // The SDK error code and message are copied into RequestFailed for the core.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(code = error.errorCode, message = error.errorMessage))
        }

        override fun onBannerAdLoaded(bannerAdView: BannerAdView) {
            XMediatorLogger { ironSource info "onBannerAdLoaded: ${bannerAdView.adInfo}" }

            // Registering as the view listener here routes later click and show events to
            // showListener. view is set before onLoaded so the core can read it inside that
            // callback.
            bannerAdView.listener = this
            bannerView = bannerAdView
            view = bannerView
            // The reported adUnit is the SDK's ad id taken from the loaded banner's adInfo.
            loadListener?.onLoaded(AdapterLoadInfo(adUnit = bannerAdView.adInfo.adId))
        }

        override fun onBannerAdClicked(bannerAdView: BannerAdView) {
            XMediatorLogger { ironSource debug "onBannerAdClicked: ${bannerAdView.adInfo}" }

            showListener?.onClicked()
        }

        override fun onBannerAdShown(bannerAdView: BannerAdView) {
            XMediatorLogger { ironSource debug "onBannerAdShown: ${bannerAdView.adInfo}" }

            showListener?.onShowed()
        }
    }

    /**
     * Any BannerSize other than Tablet and Mrec, including Phone, maps to the standard banner
     * size.
     */
    private fun BannerSize.toAdSize(): AdSize = when (this) {
        BannerSize.Phone -> AdSize.banner()
        BannerSize.Tablet -> AdSize.leaderboard()
        BannerSize.Mrec -> AdSize.mediumRectangle()
        else -> AdSize.banner()
    }
}
