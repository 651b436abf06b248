/*
 * Shows an interstitial that Pangle loaded during bidding and forwards its shown, clicked and
 * dismissed events to showListener. onLoad reports the win price and signals loaded at once,
 * because the ad is already fetched. onShowed attaches the interaction listener and then shows the
 * ad on the given activity.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.bidder

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.pangle.utils.pangleBidding

class PangleInterstitialC2SRender(private val interstitialAd: PAGInterstitialAd) :
    InterstitialAdapter() {

    private val tag = "Interstitial"

    override fun onLoad() {
        interstitialAd.apply {
            // Notify Pangle of the winning bid price
            win(mediaExtraInfo["price"] as? Double?)
            loadListener?.onLoaded()
        }
    }

    /**
     * The listener is attached before show so that callbacks raised while showing reach
     * showListener.
     */
    override fun onShowed(activity: Activity) {
        interstitialAd.apply {
            adInteractionListener = interactionListener()
            show(activity)
        }
    }

    /**
     * Only the interaction listener is cleared, so any later Pangle callbacks reach no listener.
     */
    override fun onDestroy() {
        XMediatorLogger.debug(Category.pangleBidding) { "$tag: onDestroy" }
        interstitialAd.adInteractionListener = null
    }

    /**
     * Readiness is reported as true in every case, with no check on the ad.
     */
    override fun isReady(): Boolean = true

    private fun interactionListener() = object : PAGInterstitialAdInteractionListener {
        override fun onAdShowed() {
            XMediatorLogger.debug(Category.pangleBidding) { "$tag: onAdShowed" }
            showListener?.onShowed()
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
