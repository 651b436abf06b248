/*
 * Adapts Pangle rewarded ads to the mediation RewardedAdapter contract. onLoad requests an ad for
 * the configured placement, and the load listener stores the returned ad, which makes isReady
 * true, then notifies loadListener. onShowed attaches a new interaction listener to the stored ad
 * and shows it; that listener forwards show, click, dismiss and reward events to showListener and
 * rewardListener. onDestroy detaches the listener and drops the ad, so isReady turns false again.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.mediation

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.pangle.entities.PangleLoadParams
import com.drabenex.xmediator.mediation.pangle.utils.pangle

class PangleRewardedAdapter(private val pangleLoadParams: PangleLoadParams) : RewardedAdapter() {

    private val tag = "Rewarded"

    private var rewardedAd: PAGRewardedAd? = null

    /**
     * Readiness depends only on holding an ad, so it stays true after the ad is shown or dismissed
     * until onDestroy clears it.
     */
    override fun isReady() = rewardedAd != null

    override fun onLoad() {
        XMediatorLogger.debug(Category.pangle) { "$tag: onLoad" }
        // Each load sends a new PAGRewardedRequest with no extra settings; only the placement id
        // comes from the load parameters.
        PAGRewardedAd.loadAd(pangleLoadParams.placementId, PAGRewardedRequest(), makeAdLoadListener())
    }

    override fun onShowed(activity: Activity) {
        XMediatorLogger.debug(Category.pangle) { "$tag: onShowed" }
        // If no ad has loaded yet, nothing is shown and showListener receives no callbacks.
        rewardedAd?.apply {
            // The listener is attached before show so that callbacks raised while the ad opens
            // reach this adapter.
            setAdInteractionListener(makeAdInteractionListener())
            show(activity)
        }
    }

    override fun onDestroy() {
        XMediatorLogger.debug(Category.pangle) { "$tag: onDestroy" }
        // Detaching the listener before dropping the reference keeps later SDK callbacks from
        // reaching the show and reward listeners after destroy.
        rewardedAd?.setAdInteractionListener(null)
        rewardedAd = null
    }

    private fun makeAdLoadListener() = object : PAGRewardedAdLoadListener {
        override fun onAdLoaded(ad: PAGRewardedAd) {
            XMediatorLogger.info(Category.pangle) { "$tag: onAdLoaded" }
            // The ad is stored before notifying, so isReady already returns true when
            // loadListener.onLoaded runs.
            rewardedAd = ad
            loadListener?.onLoaded()
        }

        override fun onError(code: Int, message: String?) {
            // The SDK code and its possibly null message are wrapped as a RequestFailed error.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(code, message = message))
            XMediatorLogger.warning(Category.pangle) { "$tag: load fail Code: $code Message: $message" }
        }
    }

    private fun makeAdInteractionListener() =
        object : PAGRewardedAdInteractionListener {
            override fun onAdShowed() {
                XMediatorLogger.debug(Category.pangle) { "$tag: onAdShowed" }
                showListener?.onShowed()
            }

            override fun onAdClicked() {
                XMediatorLogger.debug(Category.pangle) { "$tag: onAdClicked" }
                showListener?.onClicked()
            }

            override fun onAdDismissed() {
                XMediatorLogger.debug(Category.pangle) { "$tag: onAdDismissed" }
                showListener?.onDismissed()
            }

            override fun onUserEarnedReward(rewardItem: PAGRewardItem) {
                XMediatorLogger.info(Category.pangle) { "$tag: onUserEarnedReward ${rewardItem.rewardName} ${rewardItem.rewardAmount}" }
                rewardListener?.onEarnReward()
            }

            // A failed reward is only logged, and rewardListener is not called.
            override fun onUserEarnedRewardFail(code: Int, message: String?) {
                XMediatorLogger.warning(Category.pangle) { "$tag: earned reward fail Code: $code Message: $message" }
            }
        }
}
