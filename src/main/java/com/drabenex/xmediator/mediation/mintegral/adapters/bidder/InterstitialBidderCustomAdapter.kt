/*
 * Adapts a bid-based interstitial handler from the ad SDK to the mediation's
 * FullScreenCustomAdapter contract. load builds a new handler for the placement and unit, attaches
 * one shared SDK listener and starts loading from the bid token. That listener turns SDK callbacks
 * into calls on whichever load and show listeners were last set. show and isReady act on the
 * stored handler, so before the first load they do nothing and report false. destroy detaches the
 * SDK listener, after which no further callbacks reach the mediation listeners.
 */
package com.drabenex.xmediator.mediation.mintegral.adapters.bidder

import android.app.Activity

import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardListener
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.mintegral.MintegralLoadParams
import com.drabenex.xmediator.mediation.mintegral.domain.FullScreenCustomAdapter
import com.drabenex.xmediator.mediation.mintegral.utils.mintegral
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialWithCodeListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo

internal class InterstitialBidderCustomAdapter : FullScreenCustomAdapter {

    /**
     * Set by load and replaced on each later load. It is null until the first load, which makes
     * show a no-op and isReady false.
     */
    private var interstitial: MBBidNewInterstitialHandler? = null
    private var loadListener: LoadableListener? = null
    private var showListener: AdapterShowListener? = null

    /**
     * Only delegates to the inherited implementation. No reward listener is stored here, and none
     * of the SDK callbacks below report a reward.
     */
    override fun setRewardedListener(rewardListener: RewardListener?) {
        super.setRewardedListener(rewardListener)
    }

    override fun setLoadListener(loadListener: LoadableListener?) {
        this.loadListener = loadListener
    }

    override fun setShowListener(showListener: AdapterShowListener?) {
        this.showListener = showListener
    }

    override fun load(activity: Activity, loadParams: MintegralLoadParams) {
        XMediatorLogger.debug(Category.mintegral) { "InterstitialBidderCustomAdapter#load unitId: ${loadParams.unitId}" }
        val interstitial = MBBidNewInterstitialHandler(activity, loadParams.placementId, loadParams.unitId)
        // The listener is attached before loadFromBid so that load results from this request reach
        // it.
        interstitial.setRewardVideoListener(listener)
        interstitial.loadFromBid(loadParams.bidToken)
        // Stored after the load call; the listener callbacks read the creative and request ids
        // through this field.
        this.interstitial = interstitial
    }

    override fun show() {
        XMediatorLogger.debug(Category.mintegral) { "InterstitialBidderCustomAdapter#show (fromBid)" }
        interstitial?.showFromBid()
    }

    /**
     * Asks the SDK whether the bid ad is ready; with no handler yet the answer is false.
     */
    override fun isReady(): Boolean = interstitial?.isBidReady ?: false

    override fun destroy() {
        // Only detaches the listener. The handler stays referenced, so isReady and show still act
        // on it afterwards.
        interstitial?.setRewardVideoListener(null)
    }

    /**
     * Created once per adapter and reused by every handler that load builds, so its callbacks
     * always consult the current listener fields.
     */
    private val listener = object : NewInterstitialWithCodeListener {
        override fun onAdClicked(mbridgeIds: MBridgeIds) {
            XMediatorLogger.debug(Category.mintegral) { "onAdClicked $mbridgeIds" }
            showListener?.onClicked()
        }

        override fun onAdClose(mbridgeIds: MBridgeIds?, rewardInfo: RewardInfo?) {
            XMediatorLogger.debug(Category.mintegral) { "onAdClose $mbridgeIds | rewardInfo: $rewardInfo" }
            showListener?.onDismissed()
        }

        // Campaign data alone is not reported as loaded; success is signalled only from
        // onResourceLoadSuccess.
        override fun onLoadCampaignSuccess(mbridgeIds: MBridgeIds) {
            XMediatorLogger.debug(Category.mintegral) { "onLoadCampaignSuccess $mbridgeIds" }
        }

        override fun onResourceLoadSuccess(mbridgeIds: MBridgeIds) {
            XMediatorLogger.info(Category.mintegral) { "onResourceLoadSuccess creativeId ${interstitial?.creativeIdWithUnitId} requestId: ${interstitial?.requestId} for $mbridgeIds" }
            // Reports the load with the handler's creative id, which may be null because the
            // handler field is nullable.
            loadListener?.onLoaded(AdapterLoadInfo(interstitial?.creativeIdWithUnitId))
        }

        override fun onResourceLoadFailWithCode(mbridgeIds: MBridgeIds?, errorCode: Int, errorMessage: String?) {
            XMediatorLogger.error(Category.mintegral) { "onVideoLoadFail with code: $errorCode errorMessage: $errorMessage for mbridgeIds: $mbridgeIds" }
            // Both the SDK code and the message are passed on, unlike show failures below, which
            // carry only the code.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(code = errorCode, message = errorMessage))
        }

        override fun onVideoComplete(mbridgeIds: MBridgeIds?) {
            XMediatorLogger.debug(Category.mintegral) { "onVideoComplete $mbridgeIds" }
        }

        override fun onAdShow(mbridgeIds: MBridgeIds) {
            XMediatorLogger.debug(Category.mintegral) { "onAdShow $mbridgeIds" }
            showListener?.onShowed()
        }

        override fun onAdCloseWithNIReward(mbridgeIds: MBridgeIds?, rewardInfo: RewardInfo?) {
            // Only logged; dismissal is reported from onAdClose.
            XMediatorLogger.debug(Category.mintegral) { "onAdCloseWithNIReward $mbridgeIds" }
        }

        override fun onEndcardShow(mbridgeIds: MBridgeIds?) {
            XMediatorLogger.debug(Category.mintegral) { "onEndcardShow $mbridgeIds" }
        }

        override fun onShowFailWithCode(mbridgeIds: MBridgeIds?, errorCode: Int, errorMessage: String?) {
            XMediatorLogger.error(Category.mintegral) { "onShowFail with code: $errorCode errorMessage: $errorMessage for mbridgeIds: $mbridgeIds" }
            // The error message is logged but not forwarded, because ShowFailed carries just the
            // code.
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(code = errorCode))
        }
    }
}
