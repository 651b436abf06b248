/*
 * Wraps the Mintegral reward-video SDK handler behind the FullScreenCustomAdapter contract and
 * adds reward reporting to the load and show flow. load() stores the configured reward id, builds
 * a handler for the placement and unit ids, and attaches one listener object. That listener routes
 * load results to the load listener, and show, click, close and show failure to the show listener.
 * On close, the reward listener is notified only when the SDK's RewardInfo reports a complete
 * view, and this happens before the dismissal is signalled. show() passes the stored reward id to
 * the SDK only when the id is not blank.
 */
package com.drabenex.xmediator.mediation.mintegral.adapters.mediation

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
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoWithCodeListener

internal class RewardedMediationCustomAdapter : FullScreenCustomAdapter {

    /**
     * Handler from the latest load(); while it is null, show() does nothing and isReady() returns
     * false.
     */
    private var rewarded: MBRewardVideoHandler? = null
    private var loadListener: LoadableListener? = null
    /**
     * Notified only from onAdClose after a complete view; if unset, earned rewards go unreported.
     */
    private var rewardListener: RewardListener? = null
    private var showListener: AdapterShowListener? = null
    /**
     * Read by show() to choose which SDK show overload to call.
     */
    private var rewardId: String? = null

    override fun setLoadListener(loadListener: LoadableListener) {
        this.loadListener = loadListener
    }

    override fun setRewardedListener(rewardListener: RewardListener) {
        this.rewardListener = rewardListener
    }

    override fun setShowListener(showListener: AdapterShowListener) {
        this.showListener = showListener
    }

    override fun load(activity: Activity, loadParams: MintegralLoadParams) {
        XMediatorLogger.debug(Category.mintegral) { "RewardedMediationCustomAdapter#load: $loadParams" }
        // Stored on every load(), so show() uses the id from the latest load; a null id from the
        // params clears any earlier value.
        rewardId = loadParams.rewardId

        val new = MBRewardVideoHandler(activity, loadParams.placementId, loadParams.unitId)
        // listener is initialised during construction, so it is non-null here, and attaching it
        // before load() lets it receive the load callbacks.
        new.setRewardVideoListener(listener)
        new.load()

        rewarded = new
    }

    override fun show() {
        XMediatorLogger.debug(Category.mintegral) { "RewardedMediationCustomAdapter#show: $rewardId" }

        // The reward id is only passed to the SDK when one was configured
        if (rewardId.isNullOrBlank()) {
            // For example, a rewardId of null, "" or "   " counts as blank and takes this branch.
            rewarded?.show()
        } else {
            rewarded?.show(rewardId)
        }
    }

    override fun isReady(): Boolean {
        // Returns false both when no load has happened and when the SDK reports the ad as not
        // ready.
        return rewarded?.isReady ?: false
    }

    override fun destroy() {
        XMediatorLogger.debug(Category.mintegral) { "RewardedMediationCustomAdapter#destroy: $rewardId" }
        // Only detaches the listener; rewarded and rewardId keep their values, so isReady() still
        // queries the handler.
        rewarded?.setRewardVideoListener(null)
    }

    /**
     * Reads the rewarded field when it builds load info, so it describes the handler that load()
     * last stored.
     */
    private val listener = object : RewardVideoWithCodeListener() {
        override fun onVideoLoadSuccess(mBridgeIds: MBridgeIds) {
            XMediatorLogger.info(Category.mintegral) {
                "onVideoLoadSuccess creativeId ${rewarded?.creativeIdWithUnitId} requestId: ${rewarded?.requestId} for $mBridgeIds"
            }
            // The creative id is nullable and is passed to AdapterLoadInfo as is.
            loadListener?.onLoaded(
                AdapterLoadInfo(rewarded?.creativeIdWithUnitId)
            )
        }

        override fun onVideoLoadFailWithCode(mbridgeIds: MBridgeIds?, errorCode: Int, errorMessage: String?) {
            XMediatorLogger.error(Category.mintegral) {
                "onVideoLoadFail with code: $errorCode errorMessage: $errorMessage for mbridgeIds: $mbridgeIds"
            }
            // The error code and message pass into RequestFailed unchanged.
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(errorCode, message = errorMessage)
            )
        }

        // Logged only; the load listener is notified from onVideoLoadSuccess.
        override fun onLoadSuccess(mBridgeIds: MBridgeIds) {
            XMediatorLogger.debug(Category.mintegral) { "onLoadSuccess: $mBridgeIds" }
        }

        override fun onVideoAdClicked(mBridgeIds: MBridgeIds) {
            XMediatorLogger.debug(Category.mintegral) { "onVideoAdClicked: $mBridgeIds" }
            showListener?.onClicked()
        }

        // Logged only; whether to grant the reward is decided in onAdClose from RewardInfo.
        override fun onVideoComplete(mBridgeIds: MBridgeIds) {
            XMediatorLogger.debug(Category.mintegral) { "onVideoComplete: $mBridgeIds" }
        }

        override fun onAdClose(mBridgeIds: MBridgeIds, rewardInfo: RewardInfo) {
            XMediatorLogger.debug(Category.mintegral) { "onAdClose: $mBridgeIds | $rewardInfo" }

            // When isCompleteView is false, the ad is dismissed with no reward; when true,
            // onEarnReward runs before onDismissed, so the core learns of the reward before the
            // close.
            if (rewardInfo.isCompleteView) {
                rewardListener?.onEarnReward()
            }

            showListener?.onDismissed()
        }

        override fun onShowFailWithCode(mbridgeIds: MBridgeIds?, errorCode: Int, errorMessage: String?) {
            XMediatorLogger.error(Category.mintegral) {
                "onShowFail with code: $errorCode errorMessage: $errorMessage for mbridgeIds: $mbridgeIds"
            }
            // Only the error code is forwarded; errorMessage reaches just the log.
            showListener?.onFailedToShow(
                AdapterShowError.ShowFailed(errorCode)
            )
        }

        override fun onAdShow(mBridgeIds: MBridgeIds) {
            XMediatorLogger.debug(Category.mintegral) { "onAdShow: $mBridgeIds" }
            showListener?.onShowed()
        }

        // Logged only; no listener is notified.
        override fun onEndcardShow(mBridgeIds: MBridgeIds) {
            XMediatorLogger.debug(Category.mintegral) { "onEndcardShow: $mBridgeIds" }
        }
    }
}
