/*
 * Bridges a BidMachine rewarded ad into the mediation layer's RewardedAdapter contract. onLoad
 * builds a RewardedAd, attaches the single listener object and starts loading it with the injected
 * request. The SDK then reports every outcome through that listener, which logs it and forwards it
 * to the inherited load, show or reward listener. isReady and onShowed act on the ad built by the
 * latest onLoad, so before onLoad they give false and show nothing.
 */
package com.drabenex.xmediator.mediation.stack.adapter.mediation

import android.app.Activity
import android.content.Context

import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.stack.utils.stack

import io.bidmachine.rewarded.RewardedAd
import io.bidmachine.rewarded.RewardedListener
import io.bidmachine.rewarded.RewardedRequest
import io.bidmachine.utils.BMError

class StackRewardedAdapter(
    private val rewardedRequest: RewardedRequest,
    private val applicationContext: Context
) : RewardedAdapter() {

    /**
     * Null until onLoad runs, and isReady, onShowed and onDestroy all treat null as nothing to do.
     */
    private var rewardedAd: RewardedAd? = null

    private val listener = object : RewardedListener {
        override fun onAdLoaded(rewardedAd: RewardedAd) {
            XMediatorLogger.debug(Category.stack) { "onLoaded" }
            // Passes the creative id from the auction result, or null when the SDK supplied no
            // auction result.
            loadListener?.onLoaded(rewardedAd.auctionResult?.creativeId)
        }

        override fun onAdLoadFailed(rewardedAd: RewardedAd, error: BMError) {
            XMediatorLogger.debug(Category.stack) { "onFailedToLoad: Rewarded ${error.code}-${error.message}" }
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    errorCode = error.code,
                    message = error.message
                )
            )
        }

        override fun onAdImpression(rewardedAd: RewardedAd) {
            XMediatorLogger.debug(Category.stack) { "onNetworkImpression" }
            // The SDK impression is the only event that drives both shown and network impression,
            // so these two always fire together and in this order.
            showListener?.onShowed()
            showListener?.onNetworkImpression()
        }

        override fun onAdClicked(rewardedAd: RewardedAd) {
            XMediatorLogger.debug(Category.stack) { "onClicked" }
            showListener?.onClicked()
        }

        override fun onAdExpired(rewardedAd: RewardedAd) {
            XMediatorLogger.warning(Category.stack) {
                with(rewardedRequest) {
                    "onAdExpired: ${auctionResult?.creativeFormat}-${auctionResult?.id}"
                }
            }
            // An expiry is reported to the show listener as a show failure with the message
            // expired and no SDK error code.
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(message = "expired"))
        }

        override fun onAdShowFailed(rewardedAd: RewardedAd, error: BMError) {
            XMediatorLogger.error(Category.stack) { "onFailedToShow: Rewarded ${error.code}-${error.message}" }
            showListener?.onFailedToShow(
                AdapterShowError.ShowFailed(
                    errorCode = error.code,
                    message = error.message
                )
            )
        }

        // The finished flag is ignored, so every close is reported as a dismissal whether or not
        // the reward was earned.
        override fun onAdClosed(rewardedAd: RewardedAd, finished: Boolean) {
            XMediatorLogger.debug(Category.stack) { "onDismissed" }
            showListener?.onDismissed()
        }

        override fun onAdRewarded(rewardedAd: RewardedAd) {
            XMediatorLogger.debug(Category.stack) { "onEarnReward" }
            rewardListener?.onEarnReward()
        }
    }

    override fun onLoad() {
        rewardedAd = RewardedAd(applicationContext)
            .apply {
                setListener(listener)
                load(rewardedRequest)
            }
    }

    /**
     * False when no ad has been created yet; otherwise the SDK's canShow decides.
     */
    override fun isReady(): Boolean = rewardedAd?.canShow() ?: false

    override fun onShowed(activity: Activity) {
        rewardedAd?.show()
    }

    override fun onDestroy() {
        rewardedRequest.destroy()
        rewardedAd?.destroy()
    }
}
