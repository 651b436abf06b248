/*
 * Adapts ironSource bidding interstitials to the mediator's InterstitialAdapter contract. onLoad
 * builds a request from the instance id and bid payload and hands it to InterstitialAdLoader. The
 * loaded ad comes back through the inner Listener, which stores it and reports to loadListener.
 * The same Listener is attached to the stored ad in onShowed, so display events reach
 * showListener. Showing does nothing until a load has stored an ad, and onDestroy detaches the
 * listener and drops the ad.
 */
package com.drabenex.xmediator.mediation.ironsource.bidding

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ironsource.utils.ironSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.interstitial.InterstitialAd
import com.unity3d.ironsourceads.interstitial.InterstitialAdListener
import com.unity3d.ironsourceads.interstitial.InterstitialAdLoader
import com.unity3d.ironsourceads.interstitial.InterstitialAdLoaderListener
import com.unity3d.ironsourceads.interstitial.InterstitialAdRequest
import java.lang.ref.WeakReference

class IronSourceInterstitialBiddingAdapter(
    private val activityWeakReference: WeakReference<Activity>,
    private val instanceId: String,
    private val payload: String,
) : InterstitialAdapter() {

    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    /**
     * Null until onInterstitialAdLoaded stores an ad, and null again after onDestroy.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * One object serves as both the loader callback and the ad's display callback.
     */
    private val listener = Listener()

    /**
     * Comparing with true turns a missing ad (null) into false.
     */
    override fun isReady(): Boolean = interstitialAd?.isReadyToShow == true

    override fun onLoad() {
        XMediatorLogger.debug(Category.ironSource) { "Interstitial bidding adapter load() called" }

        // The activity is only checked here, never passed to the loader; if it has been collected,
        // the load fails at once with adapter code MISSING_ACTIVITY and no request is sent.
        if (activityWeakReference.get() == null) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(adapterCode = "MISSING_ACTIVITY"))
            return
        }

        val request = InterstitialAdRequest
            .Builder(instanceId, payload)
            .build()
        // The result arrives asynchronously through listener, either onInterstitialAdLoaded or
        // onInterstitialAdLoadFailed.
        InterstitialAdLoader.loadAd(request, listener)
    }

    override fun onShowed(activity: Activity) {
        XMediatorLogger.debug(Category.ironSource) { "Interstitial bidding adapter onShowed() called" }

        // Display callbacks are attached just before showing. With no stored ad, both calls are
        // skipped and no show callback ever fires.
        interstitialAd?.setListener(listener)
        interstitialAd?.show(activity)
    }

    override fun onDestroy() {
        // Detaching first keeps late network callbacks from reaching showListener after teardown.
        interstitialAd?.setListener(null)
        interstitialAd = null
    }

    private inner class Listener : InterstitialAdLoaderListener, InterstitialAdListener {
        override fun onInterstitialAdLoaded(interstitialAd: InterstitialAd) {
            XMediatorLogger.info(Category.ironSource) { "onInterstitialAdLoaded: ${interstitialAd.adInfo}" }
            // The parameter shares the field's name, so the outer-class label is needed to store
            // into the field.
            this@IronSourceInterstitialBiddingAdapter.interstitialAd = interstitialAd
            // The network's ad id is reported as the creative id.
            loadListener?.onLoaded(AdapterLoadInfo(adNetworkCreativeId = interstitialAd.adInfo.adId))
        }

        override fun onInterstitialAdLoadFailed(error: IronSourceError) {
            XMediatorLogger.info(Category.ironSource) { "onInterstitialAdLoadFailed: $error" }
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(errorCode = error.errorCode, errorMessage = error.errorMessage))
        }

        override fun onInterstitialAdShown(interstitialAd: InterstitialAd) {
            XMediatorLogger.debug(Category.ironSource) { "onInterstitialAdShown: ${interstitialAd.adInfo}" }
            showListener?.onShowed()
        }

        override fun onInterstitialAdFailedToShow(interstitialAd: InterstitialAd, error: IronSourceError) {
            XMediatorLogger.warning(Category.ironSource) { "onInterstitialAdFailedToShow: interstitialAd=${interstitialAd.adInfo}, $error" }
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(error.errorCode, error.errorMessage))
        }

        override fun onInterstitialAdClicked(interstitialAd: InterstitialAd) {
            XMediatorLogger.debug(Category.ironSource) { "onInterstitialAdClicked: ${interstitialAd.adInfo}" }
            showListener?.onClicked()
        }

        override fun onInterstitialAdDismissed(interstitialAd: InterstitialAd) {
            XMediatorLogger.debug(Category.ironSource) { "onInterstitialAdDismissed: ${interstitialAd.adInfo}" }
            showListener?.onDismissed()
        }
    }
}
