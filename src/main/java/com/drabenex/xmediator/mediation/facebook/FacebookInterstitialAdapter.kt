/*
 * Bridges the Facebook ads SDK's interstitial ad into the mediation InterstitialAdapter contract.
 * onLoad creates the SDK ad for the placement and loads it with a config that carries a fresh
 * listener and, when present, a bid payload. SDK callbacks are then forwarded to the loadListener
 * or showListener inherited from the base class. onLoad must run before isReady, onShowed or
 * onDestroy, because those read the lateinit ad and throw UninitializedPropertyAccessException
 * otherwise.
 */
package com.drabenex.xmediator.mediation.facebook

import android.app.Activity
import android.content.Context

import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.facebook.utils.facebook
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener

class FacebookInterstitialAdapter(
    private val applicationContext: Context,
    private val params: FacebookLoadParams
) : InterstitialAdapter() {

    /**
     * Assigned only in onLoad, and each call replaces it with a new SDK instance.
     */
    private lateinit var interstitialAd: InterstitialAd

    override fun isReady(): Boolean {
        // A loaded ad that the SDK reports as invalidated counts as not ready.
        return interstitialAd.isAdLoaded && !interstitialAd.isAdInvalidated
    }

    override fun onLoad() {
        XMediatorLogger.debug(Category.facebook) { "Interstitial call onLoad placement ${params.placementId}" }
        interstitialAd = InterstitialAd(applicationContext, params.placementId)
        interstitialAd.loadAd(interstitialAd.buildLoadAdConfig(params.payload))
    }

    override fun onShowed(activity: Activity) {
        XMediatorLogger.debug(Category.facebook) { "Interstitial call onShowed placement ${params.placementId}" }
        // When show() returns false, the failure is reported with no error code and a
        // "fail_to_show" message. When it returns true, success is reported later through
        // onInterstitialDisplayed instead.
        if (!interstitialAd.show()) {
            XMediatorLogger.info(Category.facebook) { "Interstitial onError placement ${params.placementId} with fail to show false" }
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(null, "fail_to_show"))
        }
    }

    override fun onDestroy() {
        XMediatorLogger.debug(Category.facebook) { "Interstitial call destroy placement ${params.placementId}" }
        interstitialAd.destroy()
    }

    /**
     * Written as an extension so that the no-argument buildLoadAdConfig() call below resolves to
     * the SDK's own builder rather than recursing.
     */
    private fun InterstitialAd.buildLoadAdConfig(payload: String?): InterstitialAd.InterstitialLoadAdConfig {
        XMediatorLogger.debug(Category.facebook) { "Interstitial buildLoadAdConfig placement ${params.placementId} with payload $payload" }
        val builder = buildLoadAdConfig()
        builder.withAdListener(createListener())
        // A null payload leaves the bid unset, while any non-null payload, even an empty one, is
        // passed as the bid.
        payload?.let { builder.withBid(payload) }
        return builder.build()
    }

    /**
     * Callbacks read loadListener and showListener at the moment they fire, so listeners attached
     * after loading still receive the events.
     */
    private fun createListener() = object : InterstitialAdListener {
        override fun onInterstitialDisplayed(ad: Ad) {
            XMediatorLogger.debug(Category.facebook) { "Interstitial onInterstitialDisplayed placement ${params.placementId}" }
            showListener?.onShowed()
        }

        override fun onAdClicked(ad: Ad) {
            XMediatorLogger.debug(Category.facebook) { "Interstitial onAdClicked placement ${params.placementId}" }
            showListener?.onClicked()
        }

        override fun onInterstitialDismissed(ad: Ad) {
            XMediatorLogger.debug(Category.facebook) { "Interstitial onInterstitialDismissed placement ${params.placementId}" }
            showListener?.onDismissed()
        }

        override fun onError(ad: Ad, adError: AdError) {
            XMediatorLogger.info(Category.facebook) { "Interstitial onError placement ${params.placementId} with ${adError.errorCode}/${adError.errorMessage}" }
            when {
                // For example, during loading only loadListener is set, so an SDK error becomes
                // onFailedToLoad with the SDK code. Once showListener is set, the same callback
                // becomes a show failure.
                isLoading() -> loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(adError.errorCode))
                else -> showListener?.onFailedToShow(AdapterShowError.ShowFailed(adError.errorCode))
            }
        }

        override fun onAdLoaded(ad: Ad) {
            XMediatorLogger.debug(Category.facebook) { "Interstitial onAdLoaded placement ${params.placementId}" }
            loadListener?.onLoaded(AdapterLoadInfo())
        }

        override fun onLoggingImpression(ad: Ad) {
            XMediatorLogger.debug(Category.facebook) { "Interstitial onLoggingImpression placement ${params.placementId}" }
            showListener?.onNetworkImpression()
        }
    }

    /**
     * The load phase is inferred from which listeners are set, not tracked separately. If neither
     * listener is set, the error falls to the else branch and is dropped by the null-safe call.
     */
    private fun isLoading() = showListener == null && loadListener != null

}
