/*
 * Loads and shows a Pangle full-screen interstitial for one placement, as an InterstitialAdapter.
 * onLoad() requests the ad asynchronously, and the load callback stores it before reporting to
 * loadListener; storing the ad is what makes isReady() true. onShowed() attaches the interaction
 * listener and shows the stored ad on the given activity, passing shown, clicked and dismissed
 * events to showListener. onDestroy() detaches that listener and drops the ad, so isReady()
 * becomes false.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.mediation

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.pangle.entities.PangleLoadParams
import com.drabenex.xmediator.mediation.pangle.utils.pangle

class PangleInterstitialAdapter(
    private val pangleLoadParams: PangleLoadParams,
) : InterstitialAdapter() {

    private val tag = "Interstitial"
    private var interstitialAd: PAGInterstitialAd? = null

    /**
     * Readiness means only that a loaded ad is held, and it stays true after a show until
     * onDestroy().
     */
    override fun isReady(): Boolean = interstitialAd != null

    override fun onLoad() {
        XMediatorLogger.debug(Category.pangle) { "$tag: onLoad" }
        // The request carries no extra options, so only the placement id tells one load from
        // another.
        val request = PAGInterstitialRequest()
        PAGInterstitialAd.loadAd(pangleLoadParams.placementId, request, loadListener())
    }

    override fun onShowed(activity: Activity) {
        XMediatorLogger.debug(Category.pangle) { "$tag: onShowed" }
        // With no loaded ad this does nothing: no ad is shown and no listener is told.
        interstitialAd?.apply {
            // It is attached right before show() so that this show's events reach showListener.
            setAdInteractionListener(interactionListener())
            show(activity)
        }
    }

    override fun onDestroy() {
        XMediatorLogger.debug(Category.pangle) { "$tag: onDestroy" }
        // Detaching first keeps later events from the released ad away from showListener.
        interstitialAd?.setAdInteractionListener(null)
        interstitialAd = null
    }

    private fun loadListener() = object : PAGInterstitialAdLoadListener {
        override fun onError(code: Int, message: String) {
            // The failure is reported before the warning is logged, and any ad already stored is
            // left in place.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(code, null, message))
            XMediatorLogger.warning(Category.pangle) { "$tag: load fail Code: $code Message: $message" }
        }

        override fun onAdLoaded(ad: PAGInterstitialAd) {
            XMediatorLogger.info(Category.pangle) { "$tag: onAdLoaded" }
            // The ad is stored before onLoaded so that isReady() is already true when the mediator
            // reacts.
            interstitialAd = ad
            loadListener?.onLoaded()
        }
    }

    private fun interactionListener() = object : PAGInterstitialAdInteractionListener {
        override fun onAdShowed() {
            XMediatorLogger.debug(Category.pangle) { "$tag: onAdShowed" }
            // Unlike the banner adapter, this adapter passes the shown event on as onShowed.
            showListener?.onShowed()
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
