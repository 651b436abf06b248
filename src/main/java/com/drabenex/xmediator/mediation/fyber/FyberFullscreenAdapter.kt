/*
 * Adapts a Fyber (Inneractive) fullscreen ad spot to the mediation layer's rewarded adapter
 * contract. onLoad creates a spot, attaches a fullscreen unit controller that carries the reward
 * listener, and then requests an ad, with the load listener reporting success or failure. onShowed
 * attaches a presentation listener to the controller and shows the ad, forwarding clicks,
 * dismissals, display errors and impressions. The spot and controller are lateinit fields shared
 * by every call, so isReady and onShowed rely on onLoad having run first, while onDestroy checks
 * that each field is set before releasing it.
 */
package com.drabenex.xmediator.mediation.fyber

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.fyber.utils.fyber
import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveUnitController

internal class FyberFullscreenAdapter(
    private val fyberLoadParams: FyberLoadParams
) : RewardedAdapter() {

    /**
     * Assigned only in createSpot during onLoad; reading it before then throws.
     */
    private lateinit var spot: InneractiveAdSpot
    /**
     * Assigned only in createController during onLoad, after the spot exists.
     */
    private lateinit var controller: InneractiveFullscreenUnitController

    /**
     * Reports the spot's own readiness, so it is only meaningful after onLoad.
     */
    override fun isReady(): Boolean {
        XMediatorLogger.debug(Category.fyber) { "call isReady: spotId -> ${fyberLoadParams.spotId}" }
        return spot.isReady
    }

    override fun onShowed(activity: Activity) {
        XMediatorLogger.debug(Category.fyber) { "call onShowed: spotId -> ${fyberLoadParams.spotId}" }
        // The events listener is set just before show, so presentation callbacks from this showing
        // reach the current show listener.
        controller.apply {
            eventsListener = FyberPresentListener()
            show(activity)
        }
    }

    override fun onLoad() {
        XMediatorLogger.debug(Category.fyber) { "call onLoad: spotId -> ${fyberLoadParams.spotId}" }
        // The order is required: createController adds the controller to the spot, so the spot
        // must exist first, and the request goes out only after the controller is attached.
        createSpot()
        createController()
        performAdRequest()
    }

    override fun onDestroy() {
        XMediatorLogger.debug(Category.fyber) { "call onDestroy: spotId -> ${fyberLoadParams.spotId}" }
        // These guards let onDestroy run even if onLoad never ran or failed before assigning a
        // field.
        if (::spot.isInitialized) {
            spot.destroy()
        }
        if (::controller.isInitialized) {
            controller.apply {
                // Drops the controller's reference to the reward listener before the controller is
                // destroyed.
                rewardedListener = null
                destroy()
            }
        }
    }

    private fun createController() {
        val fyberController = InneractiveFullscreenUnitController()
        controller = fyberController
        // The reward listener is attached at creation, separately from the presentation listener
        // that onShowed sets later.
        controller.rewardedListener = FyberRewardListener()
        spot.addUnitController(controller)
    }

    private fun createSpot() {
        spot = InneractiveAdSpotManager.get().createSpot()
    }

    private fun performAdRequest() {
        spot.apply {
            requestListener = FyberLoadListener()
            requestAd(buildAdRequest())
        }
    }

    /**
     * muteVideo is set only when the params supply a value; null leaves the request's default
     * untouched.
     */
    private fun buildAdRequest(): InneractiveAdRequest {
        return InneractiveAdRequest(fyberLoadParams.spotId).apply {
            fyberLoadParams.muteVideo?.let {
                muteVideo = it
            }
        }
    }

    inner class FyberRewardListener : InneractiveFullScreenAdRewardedListener {

        override fun onAdRewarded(adSpot: InneractiveAdSpot) {
            XMediatorLogger.debug(Category.fyber) { "onAdRewarded: requestId ->  ${adSpot.requestedSpotId} | localId ->  ${adSpot.localUniqueId}" }
            rewardListener?.onEarnReward()
        }
    }

    inner class FyberLoadListener : InneractiveAdSpot.RequestListener {

        override fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot) {
            XMediatorLogger.debug(Category.fyber) { "onInneractiveSuccessfulAdRequest: spot ready | requestId ->  ${adSpot.requestedSpotId} | localId ->  ${adSpot.localUniqueId}" }
            // The spot's local unique id becomes the load info passed upward.
            loadListener?.onLoaded(AdapterLoadInfo(adSpot.localUniqueId))
        }

        override fun onInneractiveFailedAdRequest(adSpot: InneractiveAdSpot, error: InneractiveErrorCode) {
            XMediatorLogger.info(Category.fyber) { "onInneractiveFailedAdRequest: requestId ->  ${adSpot.requestedSpotId} | error ->  ${error.name}/${error.metricable.name}" }
            // Only the error name is forwarded; the metricable part appears in the log only.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(error = error.name))
        }
    }

    inner class FyberPresentListener : InneractiveFullscreenAdEventsListenerWithImpressionData {
        /**
         * This overload without impression data does nothing; impressions are reported from the
         * overload that receives ImpressionData.
         */
        override fun onAdImpression(adSpot: InneractiveAdSpot) {
        }

        override fun onAdClicked(adSpot: InneractiveAdSpot) {
            XMediatorLogger.debug(Category.fyber) { "onAdClicked: id ->  ${adSpot.requestedSpotId}" }
            showListener?.onClicked()
        }

        override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot) {
            XMediatorLogger.debug(Category.fyber) { "onAdWillOpenExternalApp: id ->  ${adSpot.requestedSpotId}" }
        }

        override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot) {
            XMediatorLogger.debug(Category.fyber) { "onAdWillCloseInternalBrowser: id ->  ${adSpot.requestedSpotId}" }
        }

        override fun onAdDismissed(adSpot: InneractiveAdSpot) {
            XMediatorLogger.debug(Category.fyber) { "onAdDismissed: id ->  ${adSpot.requestedSpotId}" }
            showListener?.onDismissed()
        }

        override fun onAdEnteredErrorState(adSpot: InneractiveAdSpot, error: InneractiveUnitController.AdDisplayError) {
            XMediatorLogger.warning(Category.fyber) { "onAdEnteredErrorState: error ${error.message}/${error.localizedMessage}/${error.stackTrace}" }
            // Always reports -1 as the code whatever the display error; the error's details are
            // only logged.
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(-1))
        }

        override fun onAdImpression(adSpot: InneractiveAdSpot, data: ImpressionData) {
            XMediatorLogger.debug(Category.fyber) { "onAdImpression: id ->  ${adSpot.requestedSpotId} | ImpressionData ->  $data" }
            // A single impression callback produces both the showed and the network impression
            // events, in that order.
            showListener?.onShowed()
            showListener?.onNetworkImpression()
        }
    }
}
