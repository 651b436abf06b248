/*
 * Loads a Pangle banner for one placement and hands its view to the mediation layer through the
 * BannerAdapter contract. load() starts an asynchronous request sized from the given BannerSize.
 * The load callback then stores the ad and its view and reports success or failure to
 * loadListener. Clicks and dismissals from the shown banner go to showListener, and destroy()
 * releases the ad and clears view.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.mediation

import android.view.View
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.pangle.entities.PangleLoadParams
import com.drabenex.xmediator.mediation.pangle.utils.pangle

/**
 * Holds at most one loaded banner; callbacks that arrive while loadListener or showListener is
 * null are dropped without notice.
 */
class PangleBannerAdapter(
    private val pangleLoadParams: PangleLoadParams,
    private val bannerSize: BannerSize,
) : BannerAdapter {
    private val tag = "Banner"

    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    /**
     * Stays false, and onAdShowed below only logs, passing nothing to showListener.
     */
    override var networkImpressionAware: Boolean = false

    private var bannerAd: PAGBannerAd? = null

    /**
     * Null until a load succeeds, and set to null again by destroy().
     */
    override var view: View? = null

    override fun load() {
        XMediatorLogger.debug(Category.pangle) { "$tag: onLoad" }
        PAGBannerAd.loadAd(
            pangleLoadParams.placementId,
            PAGBannerRequest(getBannerSize()),
            makeAdLoadListener()
        )
    }

    override fun destroy() {
        XMediatorLogger.debug(Category.pangle) { "$tag: onDestroy" }
        bannerAd?.destroy()
        view = null
    }

    /**
     * Passes width and height through unchanged, so a 320x50 BannerSize becomes PAGBannerSize(320,
     * 50).
     */
    private fun getBannerSize(): PAGBannerSize {
        return PAGBannerSize(bannerSize.width, bannerSize.height)
    }

    private fun makeAdLoadListener() = object : PAGBannerAdLoadListener {
        override fun onError(code: Int, message: String) {
            XMediatorLogger.warning(Category.pangle) { "$tag: load fail Code: $code Message: $message" }
            // Pangle supplies only a code and a message, so the middle argument of the error is
            // left null.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(code, null, message))
        }

        override fun onAdLoaded(ad: PAGBannerAd) {
            XMediatorLogger.info(Category.pangle) { "$tag: onAdLoaded" }
            // The listener is attached and view is set before onLoaded, so the mediator finds a
            // ready view with click forwarding when it reacts.
            ad.setAdInteractionListener(interactionListener())
            view = ad.bannerView
            bannerAd = ad
            loadListener?.onLoaded()
        }
    }

    private fun interactionListener() = object : PAGBannerAdInteractionListener {
        override fun onAdShowed() {
            XMediatorLogger.debug(Category.pangle) { "$tag: onAdShowed" }
        }

        override fun onAdClicked() {
            XMediatorLogger.debug(Category.pangle) { "$tag: onAdClicked" }
            showListener?.onClicked()
        }

        override fun onAdDismissed() {
            XMediatorLogger.debug(Category.pangle) { "$tag: onAdDismissed" }
            showListener?.onDismissed()
        }
    }
}
