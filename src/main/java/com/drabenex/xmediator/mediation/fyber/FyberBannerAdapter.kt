/*
 * Wraps the Fyber (Inneractive) banner SDK behind the mediation BannerAdapter contract. load()
 * creates an ad spot, attaches a view unit controller to it, exposes an empty LinearLayout
 * container as view, and then requests an ad for the configured spot id. FyberLoadListener
 * receives the request result and reports it to loadListener; on success it binds the controller
 * into the container. Display events then pass from FyberAdViewEventsListener to showListener.
 * destroy() releases the spot and controller and clears view.
 */
package com.drabenex.xmediator.mediation.fyber

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.fyber.utils.fyber
import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveUnitController

class FyberBannerAdapter(
    private val fyberLoadParams: FyberLoadParams,
    private val applicationContext: Context
) : BannerAdapter {
    /**
     * Both SDK objects are created anew by each load() and are null before it; destroy() releases
     * them but does not reset these fields to null.
     */
    private var controller: InneractiveAdViewUnitController? = null
    private var spot: InneractiveAdSpot? = null

    /**
     * Impressions reach the mediation layer through showListener.onNetworkImpression, called from
     * the SDK callback that carries ImpressionData.
     */
    override var networkImpressionAware: Boolean = true
    override var view: View? = null
    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null

    override fun load() {
        XMediatorLogger.debug(Category.fyber) { "call onLoad: spotId -> ${fyberLoadParams.spotId}" }
        // The spot must exist before createController so the controller can be added to it, and
        // view must be set before performAdRequest because the success callback casts view to
        // ViewGroup to bind the banner.
        createSpot()
        createController()
        val viewGroup = getViewGroup()
        this.view = viewGroup
        performAdRequest()
    }

    /**
     * The container spans the parent's width and wraps the banner's height; it stays empty until a
     * successful request binds the controller into it.
     */
    private fun getViewGroup() = LinearLayout(applicationContext).apply {
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    private fun createController() {
        val unitController = InneractiveAdViewUnitController()
        this.controller = unitController
        // If spot were still null here, the controller would be created but never attached; load()
        // calls createSpot first to prevent this.
        spot?.addUnitController(unitController)
    }

    private fun createSpot() {
        this.spot = InneractiveAdSpotManager.get().createSpot()
    }

    /**
     * The request listener is set before requestAd so that this request's result reaches
     * FyberLoadListener; the expression yields the spot, or null when there is none.
     */
    private fun performAdRequest() = this.spot?.apply {
        setRequestListener(FyberLoadListener())
        val adRequest = buildAdRequest()
        requestAd(adRequest)
    }

    private fun buildAdRequest() = InneractiveAdRequest(fyberLoadParams.spotId)

    /**
     * Before load() the null-safe calls skip the missing spot and controller, so only view is
     * cleared.
     */
    override fun destroy() {
        XMediatorLogger.debug(Category.fyber) { "call onDestroy: spotId -> ${fyberLoadParams.spotId}" }
        spot?.destroy()
        controller?.destroy()
        this.view = null
    }

    inner class FyberLoadListener : InneractiveAdSpot.RequestListener {

        override fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot) {
            // The events listener goes on the spot's selected unit controller before the readiness
            // check, so it is attached even when the load is then reported as failed.
            this@FyberBannerAdapter.spot?.selectedUnitController?.setEventsListener(FyberAdViewEventsListener())

            if (this@FyberBannerAdapter.spot?.isReady == true) {
                XMediatorLogger.debug(Category.fyber) {
                    "onInneractiveSuccessfulAdRequest: spot ready | requestId ->  ${adSpot.requestedSpotId} | localId ->  ${adSpot.localUniqueId}"
                }
                // onLoaded is reported before bindView, and the spot's local unique id is passed
                // as the load info.
                loadListener?.onLoaded(AdapterLoadInfo(adSpot.localUniqueId))

                // The banner is rendered into the container created in load()
                controller?.bindView(this@FyberBannerAdapter.view as ViewGroup)
            } else {
                XMediatorLogger.debug(Category.fyber) { "onInneractiveSuccessfulAdRequest: spot not ready" }
                // A successful request whose spot is not ready still counts as a request failure,
                // with the message SPOT_NOT_READY.
                loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(message = "SPOT_NOT_READY"))
            }
        }

        override fun onInneractiveFailedAdRequest(
            adSpot: InneractiveAdSpot,
            error: InneractiveErrorCode
        ) {
            XMediatorLogger.debug(Category.fyber) { "onInneractiveFailedAdRequest: requestId ->  ${adSpot.requestedSpotId} | error ->  ${error.name}/${error.metricable.name}" }
            // The SDK error code's name becomes the failure message; the metricable name appears
            // only in the log.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(message = error.name))
        }

    }


    @Suppress("DEPRECATION")
    inner class FyberAdViewEventsListener :
        InneractiveAdViewEventsListenerWithImpressionData {

        /**
         * This overload has no impression data and does nothing; the impression is reported by the
         * overload below, which receives ImpressionData.
         */
        override fun onAdImpression(adSpot: InneractiveAdSpot) {}

        override fun onAdImpression(adSpot: InneractiveAdSpot, data: ImpressionData) {
            XMediatorLogger.debug(Category.fyber) { "onAdImpression: id ->  ${adSpot.requestedSpotId} | ImpressionData ->  $data" }
            showListener?.onNetworkImpression()
        }

        override fun onAdClicked(adSpot: InneractiveAdSpot) {
            XMediatorLogger.debug(Category.fyber) { "onAdClicked: id ->  ${adSpot.requestedSpotId}" }
            showListener?.onClicked()
        }

        override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot) {
            XMediatorLogger.debug(Category.fyber) { "onAdWillOpenExternalApp: id ->  ${adSpot.requestedSpotId}" }
            // Opening an external app and expanding the ad both map to onShowed, so showListener
            // can receive onShowed more than once for one banner.
            showListener?.onShowed()
        }

        override fun onAdEnteredErrorState(
            adSpot: InneractiveAdSpot?,
            error: InneractiveUnitController.AdDisplayError
        ) {
            XMediatorLogger.warning(Category.fyber) { "onAdEnteredErrorState: error ${error.message}" }
            // The display error's message is only logged; the listener receives a generic
            // ShowFailed without it.
            showListener?.onFailedToShow(AdapterShowError.ShowFailed())
        }

        override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot) {
            // Closing the internal browser and resizing are only logged and never forwarded to
            // showListener.
            XMediatorLogger.debug(Category.fyber) { "onAdWillCloseInternalBrowser: id ->  ${adSpot.requestedSpotId}" }
        }

        override fun onAdResized(adSpot: InneractiveAdSpot) {
            XMediatorLogger.debug(Category.fyber) { "onAdResized: id ->  ${adSpot.requestedSpotId}" }
        }

        override fun onAdExpanded(adSpot: InneractiveAdSpot) {
            XMediatorLogger.debug(Category.fyber) { "onAdExpanded: id ->  ${adSpot.requestedSpotId}" }
            showListener?.onShowed()
        }

        override fun onAdCollapsed(adSpot: InneractiveAdSpot) {
            XMediatorLogger.debug(Category.fyber) { "onAdCollapsed: id ->  ${adSpot.requestedSpotId}" }
            // Collapsing maps to onDismissed, which pairs with the onShowed sent from
            // onAdExpanded.
            showListener?.onDismissed()

        }
    }
}
