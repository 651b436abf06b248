/*
 * Adapts the Vungle SDK interstitial ad to the mediation InterstitialAdapter contract. onLoad
 * builds a new InterstitialAd for the configured placement, attaches the listener and loads it
 * with the markup from the load params. The SDK reports back through that listener, which logs
 * each event and forwards it to the load or show listener inherited from the base adapter.
 * onShowed plays the held ad, and onDestroy detaches and drops it.
 */
package com.drabenex.xmediator.mediation.vungle

import android.app.Activity
import android.app.Application
import android.content.Context

import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.vungle.entities.VungleLoadParams
import com.drabenex.xmediator.mediation.vungle.utils.vungle
import com.vungle.ads.BaseAd
import com.vungle.ads.InterstitialAd
import com.vungle.ads.InterstitialAdListener
import com.vungle.ads.VungleError

import java.lang.ref.WeakReference

class VungleInterstitialAdapter(
    private val activityWeakReference: WeakReference<Activity>,
    private val application: Application,
    private val loadParams: VungleLoadParams
) : InterstitialAdapter() {

    /**
     * Holds the ad from the latest onLoad; while it is null, isReady returns false and onShowed
     * does nothing.
     */
    private var interstitialAd: InterstitialAd? = null

    override fun isReady(): Boolean {
        return interstitialAd?.canPlayAd() ?: false
    }

    override fun onLoad() {
        // The listener is assigned before load is called so that the SDK's load result reaches
        // this adapter.
        interstitialAd = InterstitialAd(provideContext(), loadParams.placementId)
            .also { adInstance ->
                adInstance.adListener = interstitialListener
                adInstance.load(loadParams.adMarkup)
            }
    }

    override fun onShowed(activity: Activity) {
        interstitialAd?.play()
    }

    /**
     * A single listener object serves every ad this adapter creates; each callback forwards only
     * when the base adapter has the matching listener set.
     */
    private val interstitialListener = object : InterstitialAdListener {
        override fun onAdLoaded(baseAd: BaseAd) {
            XMediatorLogger.info(Category.vungle) { "Interstitial.Loaded for: ${baseAd.placementId}, creativeId: ${baseAd.creativeId}" }
            loadListener?.onLoaded(baseAd.creativeId)
        }

        override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
            XMediatorLogger.info(Category.vungle) { "Interstitial.LoadOnError: Code ${adError.code} - ${adError.errorMessage}" }
            // Load failures carry both the SDK error code and its message, while show failures
            // below carry only the code.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(adError.code, errorMessage = adError.errorMessage))
        }

        override fun onAdStart(baseAd: BaseAd) {
            XMediatorLogger.debug(Category.vungle) { "Interstitial.OnShowed for: ${baseAd.placementId}" }
            showListener?.onShowed()
        }

        override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
            XMediatorLogger.error(Category.vungle) { "Interstitial.ShowOnError: Code ${adError.code} - ${adError.errorMessage}" }
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(adError.code))
        }

        override fun onAdImpression(baseAd: BaseAd) {
            XMediatorLogger.info(Category.vungle) { "Interstitial.OnNetworkImpression for: ${baseAd.placementId}" }
            showListener?.onNetworkImpression()
        }

        override fun onAdClicked(baseAd: BaseAd) {
            XMediatorLogger.debug(Category.vungle) { "Interstitial.OnClicked for: ${baseAd.placementId}" }
            showListener?.onClicked()
        }

        override fun onAdEnd(baseAd: BaseAd) {
            XMediatorLogger.debug(Category.vungle) { "Interstitial.OnDismissed for: ${baseAd.placementId}" }
            showListener?.onDismissed()
        }

        // Leaving the application is only logged; no mediation listener hears about it.
        override fun onAdLeftApplication(baseAd: BaseAd) {
            XMediatorLogger.debug(Category.vungle) { "Interstitial.OnLeftApplication for: ${baseAd.placementId}" }
        }
    }

    override fun onDestroy() {
        // The listener is cleared before the reference is dropped so that the SDK ad cannot call
        // back into the mediation listeners after destruction.
        interstitialAd?.adListener = null
        interstitialAd = null
    }

    private fun provideContext(): Context {
        // When the flag is set, the application context is used; otherwise the activity is
        // preferred, and the application is used when the weak reference has already been cleared.
        return if (loadParams.useApplicationContextForFullscreen) {
            XMediatorLogger.debug(Category.vungle) { "Using application context to load interstitial ad." }
            application
        } else {
            activityWeakReference.get() ?: application
        }
    }
}
