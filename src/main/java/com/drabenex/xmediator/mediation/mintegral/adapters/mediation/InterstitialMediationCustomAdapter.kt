/*
 * Wraps the Mintegral new-interstitial SDK handler behind the FullScreenCustomAdapter contract so
 * the mediation core can load, check and show an interstitial. The caller registers a load
 * listener and a show listener, then calls load(). load() builds a handler for the placement and
 * unit ids and attaches one shared SDK listener object. That listener turns SDK callbacks into
 * core callbacks: resource-load success or failure goes to the load listener, and show, click,
 * close and show failure go to the show listener. show() and isReady() act on the handler that
 * load() last stored, and before any load they do nothing or report false.
 */
package com.drabenex.xmediator.mediation.mintegral.adapters.mediation

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.mintegral.MintegralLoadParams
import com.drabenex.xmediator.mediation.mintegral.domain.FullScreenCustomAdapter
import com.drabenex.xmediator.mediation.mintegral.utils.mintegral
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialWithCodeListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo

internal class InterstitialMediationCustomAdapter : FullScreenCustomAdapter {

    /**
     * Handler from the most recent load(); while it is null, show() is a no-op and isReady()
     * returns false.
     */
    private var interstitial: MBNewInterstitialHandler? = null
    /**
     * Should be set before load() for results to be delivered; callbacks use safe calls, so an
     * unset listener drops the event.
     */
    private var loadListener: LoadableListener? = null
    /**
     * Receives show, click, dismiss and show-failure events; if unset, those events are dropped.
     */
    private var showListener: AdapterShowListener? = null

    override fun setLoadListener(loadListener: LoadableListener) {
        this.loadListener = loadListener
    }

    override fun setShowListener(showListener: AdapterShowListener) {
        this.showListener = showListener
    }

    override fun load(activity: Activity, loadParams: MintegralLoadParams) {
        XMediatorLogger.debug(Category.mintegral) { "InterstitialMediationCustomAdapter#load unitId: ${loadParams.unitId}" }

        // A new handler is created on each call, so a repeated load() replaces the handler that
        // show() and isReady() use.
        val new = MBNewInterstitialHandler(activity, loadParams.placementId, loadParams.unitId)
        // interstitialListener is initialised during construction, so it is non-null here, and
        // attaching it before load() lets it receive the load callbacks.
        new.setInterstitialVideoListener(interstitialListener)
        new.load()

        interstitial = new
    }

    override fun show() {
        XMediatorLogger.debug(Category.mintegral) { "InterstitialMediationCustomAdapter#show" }
        interstitial?.show()
    }

    /**
     * Returns false both when no load has happened and when the SDK reports the ad as not ready.
     */
    override fun isReady(): Boolean {
        return interstitial?.isReady ?: false
    }

    override fun destroy() {
        XMediatorLogger.debug(Category.mintegral) { "InterstitialMediationCustomAdapter#destroy" }
        // Only detaches the listener, so later SDK callbacks no longer reach the core; the
        // interstitial field keeps its handler, and isReady() still queries it.
        interstitial?.setInterstitialVideoListener(null)
    }

    /**
     * Single listener object for this adapter; it reads the interstitial field when building load
     * info, so it reports on whichever handler load() last stored.
     */
    private val interstitialListener = object : NewInterstitialWithCodeListener() {
        override fun onResourceLoadSuccess(mBridgeIds: MBridgeIds) {
            XMediatorLogger.info(Category.mintegral) {
                "onResourceLoadSuccess creativeId ${interstitial?.creativeIdWithUnitId} requestId: ${interstitial?.requestId} for $mBridgeIds"
            }
            // The creative id is nullable and is passed to AdapterLoadInfo as is, including when
            // interstitial is null.
            loadListener?.onLoaded(
                AdapterLoadInfo(interstitial?.creativeIdWithUnitId)
            )
        }

        override fun onResourceLoadFailWithCode(mbridgeIds: MBridgeIds?, errorCode: Int, errorMessage: String?) {
            XMediatorLogger.error(Category.mintegral) {
                "onVideoLoadFail with code: $errorCode errorMessage: $errorMessage for mbridgeIds: $mbridgeIds"
            }
            // The SDK error code and message are carried unchanged into RequestFailed; a null
            // message stays null.
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(errorCode, message = errorMessage)
            )
        }

        override fun onAdShow(mBridgeIds: MBridgeIds) {
            XMediatorLogger.debug(Category.mintegral) { "onAdShow mBridgeIds: $mBridgeIds" }
            showListener?.onShowed()
        }

        override fun onAdClicked(mBridgeIds: MBridgeIds) {
            XMediatorLogger.debug(Category.mintegral) { "onAdClicked mBridgeIds: $mBridgeIds" }
            showListener?.onClicked()
        }

        override fun onAdClose(mBridgeIds: MBridgeIds, rewardInfo: RewardInfo) {
            XMediatorLogger.debug(Category.mintegral) { "onAdClose mBridgeIds: $mBridgeIds | rewardInfo: $rewardInfo" }
            // rewardInfo is only logged here, because this adapter has no reward listener; any
            // close becomes a dismissal.
            showListener?.onDismissed()
        }

        // Logged only; no core listener is notified from this callback.
        override fun onAdCloseWithNIReward(mBridgeIds: MBridgeIds?, rewardInfo: RewardInfo) {
            XMediatorLogger.debug(Category.mintegral) { "onAdCloseWithNIReward mBridgeIds: $mBridgeIds | rewardInfo: $rewardInfo" }
        }

        override fun onEndcardShow(mBridgeIds: MBridgeIds) {
            XMediatorLogger.debug(Category.mintegral) { "onEndcardShow mBridgeIds: $mBridgeIds" }
        }

        override fun onShowFailWithCode(mbridgeIds: MBridgeIds?, errorCode: Int, errorMessage: String?) {
            XMediatorLogger.error(Category.mintegral) {
                "onShowFail with code: $errorCode errorMessage: $errorMessage for mbridgeIds: $mbridgeIds"
            }
            // Only the error code reaches the core error; errorMessage appears only in the log.
            showListener?.onFailedToShow(
                AdapterShowError.ShowFailed(errorCode)
            )
        }

        // This and the remaining callbacks only log and notify no listener.
        override fun onVideoComplete(mBridgeIds: MBridgeIds) {
            XMediatorLogger.debug(Category.mintegral) { "onVideoComplete mBridgeIds: $mBridgeIds" }
        }

        override fun onLoadCampaignSuccess(mBridgeIds: MBridgeIds) {
            XMediatorLogger.debug(Category.mintegral) { "onLoadCampaignSuccess mBridgeIds: $mBridgeIds" }
        }
    }
}
