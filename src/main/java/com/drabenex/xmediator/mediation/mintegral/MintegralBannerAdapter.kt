/*
 * Adapts a Mintegral MBBannerView to the mediation BannerAdapter contract. load builds the view on
 * the held activity, publishes it through view, attaches adListener and starts either a bid-token
 * request or a plain request. adListener translates Mintegral callbacks into loadListener and
 * showListener events. mbBannerView is assigned after the request starts; it is what the success
 * callback reads and what destroy releases. loadListener needs to be set before load, because
 * every load outcome, including a missing activity, is reported only through it.
 */
package com.drabenex.xmediator.mediation.mintegral

import android.app.Activity
import android.view.View
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.mintegral.utils.mintegral
import com.mbridge.msdk.out.BannerAdWithCodeListener
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeIds
import java.lang.ref.WeakReference

internal class MintegralBannerAdapter(
    private val loadParams: MintegralLoadParams,
    private val activityWeakReference: WeakReference<Activity>,
    private val bannerSize: BannerSize
) : BannerAdapter {

    /**
     * Both listeners are read through safe calls, so an unset listener turns the matching
     * callbacks into log-only events.
     */
    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    override var view: View? = null
    /**
     * Declared true; onLogImpression is the callback that forwards onNetworkImpression to
     * showListener.
     */
    override var networkImpressionAware = true

    /**
     * Kept apart from view so that callbacks and destroy can reach the Mintegral-typed object. It
     * stays null if load found no activity.
     */
    private var mbBannerView: MBBannerView? = null

    private val adListener = object : BannerAdWithCodeListener {

        override fun onLoadSuccessed(mBridgeIds: MBridgeIds) {
            // Both the log and AdapterLoadInfo read the creative id from mbBannerView; if that
            // field is still null, the info carries a null id.
            XMediatorLogger.info(Category.mintegral) { "onLoadSuccessed creativeId ${mbBannerView?.creativeIdWithUnitId} requestId: ${mbBannerView?.requestId} for $mBridgeIds" }
            loadListener?.onLoaded(AdapterLoadInfo(mbBannerView?.creativeIdWithUnitId))
        }


        override fun onLogImpression(mBridgeIds: MBridgeIds) {
            XMediatorLogger.info(Category.mintegral) { "onLogImpression for $mBridgeIds" }
            showListener?.onNetworkImpression()
        }

        override fun onClick(mBridgeIds: MBridgeIds) {
            XMediatorLogger.debug(Category.mintegral) { "onClick for $mBridgeIds" }
            showListener?.onClicked()
        }

        override fun onLeaveApp(mBridgeIds: MBridgeIds) {
            XMediatorLogger.debug(Category.mintegral) { "onLeaveApp for $mBridgeIds" }
        }

        // Opening full screen from the banner is reported as onShowed. closeFullScreen, onLeaveApp
        // and onCloseBanner below are only logged.
        override fun showFullScreen(mBridgeIds: MBridgeIds) {
            XMediatorLogger.debug(Category.mintegral) { "showFullScreen for $mBridgeIds" }
            showListener?.onShowed()
        }

        override fun closeFullScreen(mBridgeIds: MBridgeIds) {
            XMediatorLogger.debug(Category.mintegral) { "closeFullScreen for $mBridgeIds" }
        }

        override fun onCloseBanner(mBridgeIds: MBridgeIds) {
            XMediatorLogger.debug(Category.mintegral) { "onCloseBanner for $mBridgeIds" }
        }

        override fun onLoadFailedWithCode(mBridgeIds: MBridgeIds, errorCode: Int, errorMessage: String) {
            XMediatorLogger.error(Category.mintegral) { "onLoadFailedWithCode for $mBridgeIds errorCode: $errorCode errorMessage: $errorMessage" }
            // Mintegral's numeric code and message are passed through unchanged in RequestFailed.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(code = errorCode, message = errorMessage))
        }
    }

    override fun load() {
        XMediatorLogger.debug(Category.mintegral) { "onLoad" }
        // The weak reference yields null once the activity has been collected. In that case no
        // view is created, and the elvis branch below reports MISSING_ACTIVITY. let returns the
        // non-null view otherwise, so that branch runs only for a missing activity.
        activityWeakReference.get()?.let { activity -> MBBannerView(activity).also { customAdView ->
            view = customAdView

            // The size comes from converting bannerSize, and the placement and unit ids come from
            // loadParams.
            customAdView.init(bannerSize.toAdSize(), loadParams.placementId, loadParams.unitId)
            customAdView.setBannerAdListener(adListener)
            // A present bid token selects loadFromBid with that token; otherwise load() requests
            // without one.
            loadParams.bidToken?.let {
                XMediatorLogger.debug(Category.mintegral) { "to load from bid" }
                customAdView.loadFromBid(it)
            } ?: run {
                XMediatorLogger.debug(Category.mintegral) { "to load" }
                customAdView.load()
            }
            mbBannerView = customAdView
        }
        } ?: loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(null, "MISSING_ACTIVITY"))
    }

    override fun destroy() {
        XMediatorLogger.debug(Category.mintegral) { "destroy" }
        // Releases the Mintegral view if load created one. view and mbBannerView keep their
        // references afterwards.
        mbBannerView?.release()
    }
}
