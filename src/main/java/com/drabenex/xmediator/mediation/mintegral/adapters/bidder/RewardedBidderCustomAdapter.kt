/*
 * Adapts a bid-based rewarded video handler from the ad SDK to the mediation's
 * FullScreenCustomAdapter contract. load remembers the optional reward id, builds a handler for
 * the placement and unit, attaches one shared SDK listener and loads from the bid token. The
 * listener forwards SDK load, show, click and close events to the last-set load, show and reward
 * listeners, and grants a reward on close only for a complete view. show picks between the two
 * showFromBid forms depending on whether a reward id was given. Until load has run, show does
 * nothing and isReady reports false.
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
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoWithCodeListener

internal class RewardedBidderCustomAdapter : FullScreenCustomAdapter {

    private var rewarded: MBBidRewardVideoHandler? = null
    private var showListener: AdapterShowListener? = null
    private var loadListener: LoadableListener? = null
    private var rewardListener: RewardListener? = null
    /**
     * Copied from the load params on each load and read by show. Null or blank means no reward id
     * is passed to the SDK.
     */
    private var rewardId: String? = null

    override fun setLoadListener(loadListener: LoadableListener?) {
        this.loadListener = loadListener
    }

    override fun setShowListener(showListener: AdapterShowListener?) {
        this.showListener = showListener
    }

    override fun setRewardedListener(rewardListener: RewardListener?) {
        this.rewardListener = rewardListener
    }

    override fun load(activity: Activity, loadParams: MintegralLoadParams) {
        XMediatorLogger.debug(Category.mintegral) { "RewardedBidderCustomAdapter#load: $loadParams" }
        rewardId = loadParams.rewardId
        // A fresh handler is built per load, and any earlier one is simply replaced in the field
        // below.
        val rewarded = MBBidRewardVideoHandler(activity, loadParams.placementId, loadParams.unitId)
        // Attached before loadFromBid so that the results of this request reach the shared
        // listener.
        rewarded.setRewardVideoListener(listener)
        rewarded.loadFromBid(loadParams.bidToken)
        this.rewarded = rewarded
    }

    override fun show() {
        XMediatorLogger.debug(Category.mintegral) { "RewardedBidderCustomAdapter#show" }
        // isNullOrBlank covers both null and whitespace. For example, a rewardId of "  " uses the
        // no-argument call, while "coins" is passed as showFromBid("coins").
        if (rewardId.isNullOrBlank())
            rewarded?.showFromBid()
        else
            rewarded?.showFromBid(rewardId)
    }

    /**
     * Reflects the SDK's bid readiness; false when no handler exists yet.
     */
    override fun isReady(): Boolean = rewarded?.isBidReady ?: false

    override fun destroy() {
        XMediatorLogger.debug(Category.mintegral) { "RewardedBidderCustomAdapter#destroy" }
        // Detaching the listener stops SDK events from reaching the mediation listeners. The
        // handler itself stays referenced.
        rewarded?.setRewardVideoListener(null)
    }

    /**
     * Built once per adapter and shared by every handler created in load, so its callbacks always
     * use the current listener fields.
     */
    private val listener = object : RewardVideoWithCodeListener {

        override fun onVideoLoadSuccess(mbridgeIds: MBridgeIds) {
            XMediatorLogger.info(Category.mintegral) { "onVideoLoadSuccess creativeId ${rewarded?.creativeIdWithUnitId} requestId: ${rewarded?.requestId} for $mbridgeIds" }
            // Completion of the video load is what counts as loaded; onLoadSuccess below only
            // logs.
            loadListener?.onLoaded(AdapterLoadInfo(rewarded?.creativeIdWithUnitId))
        }

        override fun onVideoLoadFailWithCode(mbridgeIds: MBridgeIds?, errorCode: Int, errorMessage: String?) {
            XMediatorLogger.error(Category.mintegral) { "onVideoLoadFail with code: $errorCode errorMessage: $errorMessage for mbridgeIds: $mbridgeIds" }
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(code = errorCode, message = errorMessage))
        }

        override fun onShowFailWithCode(mbridgeIds: MBridgeIds?, errorCode: Int, errorMessage: String?) {
            XMediatorLogger.error(Category.mintegral) { "onShowFail with code: $errorCode errorMessage: $errorMessage for mbridgeIds: $mbridgeIds" }
            // Only the error code reaches the show listener; the message is just logged here.
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(code = errorCode))
        }

        override fun onAdShow(mbridgeIds: MBridgeIds) {
            XMediatorLogger.debug(Category.mintegral) { "onAdShow mbridgeIds: $mbridgeIds" }
            showListener?.onShowed()
        }

        override fun onAdClose(mbridgeIds: MBridgeIds, rewardInfo: RewardInfo) {
            XMediatorLogger.debug(Category.mintegral) { "onAdClose mbridgeIds: $mbridgeIds rewardInfo: $rewardInfo" }
            // Reward only when the video was watched to the end
            if (rewardInfo.isCompleteView) {
                // The reward is reported before onDismissed, so the reward listener hears of it
                // first. An incomplete view only dismisses.
                rewardListener?.onEarnReward()
            }
            showListener?.onDismissed()
        }

        override fun onEndcardShow(mbridgeIds: MBridgeIds?) {
            XMediatorLogger.debug(Category.mintegral) { "onEndcardShow mbridgeIds: $mbridgeIds" }
        }

        override fun onVideoComplete(mbridgeIds: MBridgeIds?) {
            XMediatorLogger.debug(Category.mintegral) { "onVideoComplete mbridgeIds: $mbridgeIds" }
        }

        override fun onVideoAdClicked(mbridgeIds: MBridgeIds?) {
            XMediatorLogger.debug(Category.mintegral) { "onVideoAdClicked mbridgeIds: $mbridgeIds" }
            // Clicks are reported through this callback alone; no other callback here calls
            // onClicked.
            showListener?.onClicked()
        }

        override fun onLoadSuccess(mbridgeIds: MBridgeIds) {
            // Logged only. It does not trigger onLoaded, which waits for onVideoLoadSuccess.
            XMediatorLogger.debug(Category.mintegral) { "onLoadSuccess mbridgeIds: $mbridgeIds" }
        }
    }
}
