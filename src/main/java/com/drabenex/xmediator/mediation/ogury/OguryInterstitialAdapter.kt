/*
 * Bridges Ogury's interstitial SDK to the mediator's interstitial adapter contract. onLoad creates
 * a fresh ad object, binds it to one shared listener and starts loading, and that listener
 * forwards SDK callbacks to the load and show listeners inherited from the base class. isReady and
 * onShowed act on whichever ad onLoad stored last, so they do nothing until onLoad has run.
 * onDestroy detaches the listener and drops the ad.
 */
package com.drabenex.xmediator.mediation.ogury

import android.app.Activity
import android.content.Context
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ogury.utils.ogury
import com.ogury.ad.OguryAdError
import com.ogury.ad.OguryInterstitialAd
import com.ogury.ad.OguryInterstitialAdListener

internal class OguryInterstitialAdapter(
    private val loadParams: OguryLoadParams,
    private val applicationContext: Context,
) : InterstitialAdapter() {

    private var interstitial: OguryInterstitialAd? = null

    private val interstitialListener: OguryInterstitialAdListener = object : OguryInterstitialAdListener {
        override fun onAdLoaded(interstitialAd: OguryInterstitialAd) {
            XMediatorLogger.info(Category.ogury) { "Interstitial - onAdLoaded" }
            loadListener?.onLoaded()
        }

        override fun onAdError(interstitialAd: OguryInterstitialAd, error: OguryAdError) {
            // Errors are split by SDK error type, so load failures reach only the load listener
            // and display failures reach only the show listener, each carrying the SDK error code.
            when (error.type) {
                OguryAdError.Type.LOAD_ERROR -> {
                    XMediatorLogger.info(Category.ogury) { "Interstitial - load onAdError: ${error.code} - ${error.message}" }
                    loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(error.code))
                }
                OguryAdError.Type.SHOW_ERROR -> {
                    XMediatorLogger.warning(Category.ogury) { "Interstitial - show onAdError: ${error.code} - ${error.message}" }
                    showListener?.onFailedToShow(AdapterShowError.ShowFailed(error.code))
                }
            }
        }

        override fun onAdClosed(interstitialAd: OguryInterstitialAd) {
            XMediatorLogger.debug(Category.ogury) { "Interstitial - onAdClosed" }
            showListener?.onDismissed()
        }

        override fun onAdClicked(interstitialAd: OguryInterstitialAd) {
            XMediatorLogger.debug(Category.ogury) { "Interstitial - onAdClicked" }
            showListener?.onClicked()
        }

        override fun onAdImpression(interstitialAd: OguryInterstitialAd) {
            XMediatorLogger.info(Category.ogury) { "Interstitial - onAdImpression" }
            // One impression callback reports both the show event and the network impression, in
            // that order.
            showListener?.onShowed()
            showListener?.onNetworkImpression()
        }
    }

    /**
     * In test mode a suffix is appended, e.g. unit "abc" loads as "abc_test".
     */
    private fun adunitId(): String =
        loadParams.adunitId.let {
            if (loadParams.test) "${it}_test" else it
        }

    /**
     * Reports false when no ad has been created yet or after onDestroy.
     */
    override fun isReady(): Boolean = interstitial?.isLoaded() ?: false

    override fun onLoad() {
        val adapterAdunitId = adunitId()
        XMediatorLogger.debug(Category.ogury) { "Interstitial - Loading adunit $adapterAdunitId" }
        val ad = OguryInterstitialAd(applicationContext, adapterAdunitId)
        ad.setListener(interstitialListener)
        interstitial = ad
        ad.load()
    }

    override fun onShowed(activity: Activity) {
        interstitial?.show()
    }

    override fun onDestroy() {
        // Clearing the listener first stops any later SDK callback on this ad from reaching the
        // mediator's listeners after destruction.
        interstitial?.setListener(null)
        interstitial = null
    }
}
