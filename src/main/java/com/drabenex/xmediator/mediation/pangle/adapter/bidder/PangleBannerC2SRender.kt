/*
 * Displays a banner that Pangle already loaded during bidding and passes its clicks and dismissals
 * to showListener. load reports the win price to Pangle, signals loaded, attaches the interaction
 * listener and exposes the SDK's banner view through view. destroy releases the Pangle ad.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.bidder

import android.view.View
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.pangle.utils.pangleBidding

class PangleBannerC2SRender(
    private val bannerAd: PAGBannerAd
) : BannerAdapter {

    override var view: View? = null
    override var networkImpressionAware: Boolean = false
    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    private val tag = "Banner"

    override fun load() {
        // win receives the same mediaExtraInfo "price" entry that the bidder read, and null is
        // passed if that entry is absent or not a Double.
        bannerAd.apply {
            // Notify Pangle of the winning bid price
            win(mediaExtraInfo["price"] as? Double?)
            loadListener?.onLoaded()
            adInteractionListener = interactionListener()
            view = bannerView
        }
    }

    override fun destroy() {
        bannerAd.destroy()
    }

    private fun interactionListener() = object : PAGBannerAdInteractionListener {
        // Showing is only logged here, and no showListener call is made for it.
        override fun onAdShowed() {
            XMediatorLogger.debug(Category.pangleBidding) { "$tag: onAdShowed" }
        }

        override fun onAdClicked() {
            XMediatorLogger.debug(Category.pangleBidding) { "$tag: onAdClicked" }
            showListener?.onClicked()
        }

        override fun onAdDismissed() {
            XMediatorLogger.debug(Category.pangleBidding) { "$tag: onAdDismissed" }
            showListener?.onDismissed()
        }
    }
}
