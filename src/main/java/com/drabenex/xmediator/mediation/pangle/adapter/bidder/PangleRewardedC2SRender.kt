/*
 * Shows a Pangle rewarded ad that was handed in already loaded, and relays its events to the
 * listeners inherited from RewardedAdapter. onLoad does no network work: it reports the win with
 * the ad's price and signals loaded at once. onShowed attaches the interaction listener and then
 * shows. onDestroy detaches the listener so later SDK events are dropped.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.bidder

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.pangle.utils.pangleBidding

internal class PangleRewardedC2SRender(private var rewardedAd: PAGRewardedAd):
    RewardedAdapter()
{
    private val tag: String = "Rewarded"

    override fun onLoad() {
        // The price is read the same way as in the bid, but kept as a Double, so win receives null
        // when the key is missing or holds another type.
        rewardedAd.win(rewardedAd.mediaExtraInfo["price"] as? Double)

        // If no load listener is set, nothing is signalled.
        loadListener?.onLoaded()
    }

    override fun onShowed(activity: Activity) {
        // Attaching before show lets events fired during show reach the listener.
        rewardedAd.adInteractionListener = interactionListener()
        rewardedAd.show(activity)
    }

    override fun onDestroy() {
        rewardedAd.adInteractionListener = null
    }

    private fun interactionListener(): PAGRewardedAdInteractionListener {
        return object : PAGRewardedAdInteractionListener {
            /**
             * Called on the advertising display screen.
             */
            override fun onAdShowed() {
                XMediatorLogger.debug(Category.pangleBidding) { "$tag: onAdShowed" }

                showListener?.onShowed()
            }

            /**
             * Called on ad clicked.
             */
            override fun onAdClicked() {
                XMediatorLogger.debug(Category.pangleBidding) { "$tag: onAdClicked" }

                showListener?.onClicked()
            }

            /**
             * The advertisement has been closed.
             */
            override fun onAdDismissed() {
                XMediatorLogger.debug(Category.pangleBidding) { "$tag: onAdDismissed" }

                // Dismissal is forwarded whether or not a reward was earned.
                showListener?.onDismissed()
            }

            /**
             * Completed ad playback rewards.
             */
            override fun onUserEarnedReward(rewardItem: PAGRewardItem?) {
                XMediatorLogger.info(Category.pangleBidding) { "$tag: onUserEarnedReward ${rewardItem?.rewardName} ${rewardItem?.rewardAmount}" }

                // The reward name and amount are only logged, because onEarnReward takes no
                // arguments.
                rewardListener?.onEarnReward()
            }

            /**
             * Incomplete ad playback rewards.
             */
            override fun onUserEarnedRewardFail(code: Int, message: String?) {
                // This failure is only logged, and no listener is told about it.
                XMediatorLogger.warning(Category.pangleBidding) { "$tag: earned reward fail Code: $code Message: $message" }
            }
        }
    }

    /**
     * Always true, even after onDestroy.
     */
    override fun isReady(): Boolean = true
}
