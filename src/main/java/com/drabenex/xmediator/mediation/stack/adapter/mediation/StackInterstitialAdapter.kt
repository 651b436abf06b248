/*
 * Adapts a prepared InterstitialRequest from the io.bidmachine SDK to the InterstitialAdapter base
 * class by filling in its onLoad, isReady, onShowed and onDestroy hooks. onLoad creates the
 * InterstitialAd on the application context, attaches one shared callback object and starts the
 * request. From then on, readiness is whatever canShow reports. The callback object maps SDK
 * events onto the base class's loadListener and showListener, logging each one. Unlike the banner
 * adapter, this one reports expiry as a show failure and treats an impression as the ad being
 * shown.
 */
package com.drabenex.xmediator.mediation.stack.adapter.mediation

import android.app.Activity
import android.content.Context

import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.stack.utils.stack

import io.bidmachine.interstitial.InterstitialAd
import io.bidmachine.interstitial.InterstitialListener
import io.bidmachine.interstitial.InterstitialRequest
import io.bidmachine.utils.BMError

internal class StackInterstitialAdapter(
    private val interstitialRequest: InterstitialRequest,
    private val applicationContext: Context
) : InterstitialAdapter() {

    /**
     * Null until onLoad runs; while it is null, isReady returns false and onShowed and onDestroy
     * skip the ad.
     */
    private var interstitialAd: InterstitialAd? = null

    private val listener = object : InterstitialListener {
        override fun onAdLoaded(ad: InterstitialAd) {
            XMediatorLogger.debug(Category.stack) { "onLoaded" }
            // Reports the creative id from the request's auction result, or null when there is no
            // auction result.
            loadListener?.onLoaded(interstitialRequest.auctionResult?.creativeId)
        }

        override fun onAdLoadFailed(ad: InterstitialAd, error: BMError) {
            XMediatorLogger.debug(Category.stack) { "onFailedToLoad: Interstitial ${error.code}-${error.message}" }
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(error.code, message = error.message))
        }

        override fun onAdImpression(ad: InterstitialAd) {
            XMediatorLogger.debug(Category.stack) { "onNetworkImpression" }
            // onShowed is sent only from this impression callback, so it is always immediately
            // followed by onNetworkImpression.
            showListener?.onShowed()
            showListener?.onNetworkImpression()
        }

        override fun onAdShowFailed(ad: InterstitialAd, error: BMError) {
            XMediatorLogger.error(Category.stack) { "onFailedToShow: Interstitial ${error.code}-${error.message}" }
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(error.code, error.message))
        }

        override fun onAdExpired(ad: InterstitialAd) {
            XMediatorLogger.warning(Category.stack) { "onAdExpired: ${interstitialRequest.auctionResult?.creativeFormat}-${interstitialRequest.auctionResult?.id}" }
            // Reports expiry as a show failure that carries only the message, with no SDK error
            // code.
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(message = "expired"))
        }

        override fun onAdClicked(ad: InterstitialAd) {
            XMediatorLogger.debug(Category.stack) { "onClicked" }
            showListener?.onClicked()
        }

        // isFinished is ignored, so every close maps to onDismissed.
        override fun onAdClosed(ad: InterstitialAd, isFinished: Boolean) {
            XMediatorLogger.debug(Category.stack) { "onDismissed" }
            showListener?.onDismissed()
        }
    }

    override fun onLoad() {
        // Each call builds a fresh InterstitialAd and replaces the held reference.
        interstitialAd = InterstitialAd(applicationContext).also { interstitialAd ->
            interstitialAd.setListener(listener)
            interstitialAd.load(interstitialRequest)
        }
    }

    /**
     * Returns false when onLoad has not run; otherwise the SDK's canShow decides.
     */
    override fun isReady() = interstitialAd?.canShow() ?: false

    override fun onShowed(activity: Activity) {
        // The activity argument is not passed on, because show takes no arguments.
        interstitialAd?.show()
    }

    override fun onDestroy() {
        // Releases the request and then the ad; the interstitialAd reference itself is not
        // cleared.
        interstitialRequest.destroy()
        interstitialAd?.destroy()
    }
}
