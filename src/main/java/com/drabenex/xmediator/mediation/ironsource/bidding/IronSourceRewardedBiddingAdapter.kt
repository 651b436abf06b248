/*
 * Adapts ironSource bidding rewarded ads to the mediator's RewardedAdapter contract. onLoad sends
 * a request built from the instance id and bid payload to RewardedAdLoader. The inner Listener
 * receives the loaded ad, keeps it and reports to loadListener. In onShowed that same Listener is
 * set on the ad, so display events reach showListener and reward events reach rewardListener. The
 * ad must be loaded before a show does anything, and onDestroy unhooks the listener and clears the
 * ad.
 */
package com.drabenex.xmediator.mediation.ironsource.bidding

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ironsource.utils.ironSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.rewarded.RewardedAd
import com.unity3d.ironsourceads.rewarded.RewardedAdListener
import com.unity3d.ironsourceads.rewarded.RewardedAdLoader
import com.unity3d.ironsourceads.rewarded.RewardedAdLoaderListener
import com.unity3d.ironsourceads.rewarded.RewardedAdRequest
import java.lang.ref.WeakReference

class IronSourceRewardedBiddingAdapter(
    private val activityWeakReference: WeakReference<Activity>,
    private val instanceId: String,
    private val payload: String,
) : RewardedAdapter() {

    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    /**
     * Holds the ad from onRewardedAdLoaded until onDestroy clears it; null means nothing to show.
     */
    private var rewardedAd: RewardedAd? = null
    /**
     * A single instance handles both loading and display callbacks.
     */
    private val listener = Listener()

    /**
     * A null ad compares unequal to true, so this reports false rather than failing.
     */
    override fun isReady(): Boolean = rewardedAd?.isReadyToShow == true

    override fun onLoad() {
        XMediatorLogger.debug(Category.ironSource) { "Rewarded bidding adapter load() called" }

        // Only the activity's presence is tested; a collected activity makes the load fail
        // immediately with adapter code MISSING_ACTIVITY and skips the network request.
        if (activityWeakReference.get() == null) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(adapterCode = "MISSING_ACTIVITY"))
            return
        }

        val request = RewardedAdRequest
            .Builder(instanceId, payload)
            .build()
        // Success or failure is reported later through listener, not returned here.
        RewardedAdLoader.loadAd(request, listener)
    }

    override fun onShowed(activity: Activity) {
        XMediatorLogger.debug(Category.ironSource) { "Rewarded bidding adapter onShowed() called" }

        // The listener is set on the ad only at show time. If no ad was loaded, nothing is shown
        // and no callback reaches showListener.
        rewardedAd?.setListener(listener)
        rewardedAd?.show(activity)
    }

    override fun onDestroy() {
        // Unhooking before clearing stops callbacks that arrive after teardown.
        rewardedAd?.setListener(null)
        rewardedAd = null
    }

    private inner class Listener : RewardedAdLoaderListener, RewardedAdListener {
        override fun onRewardedAdLoaded(rewardedAd: RewardedAd) {
            XMediatorLogger.info(Category.ironSource) { "onRewardedAdLoaded: ${rewardedAd.adInfo}" }
            // The outer-class label is required because the parameter has the same name as the
            // field.
            this@IronSourceRewardedBiddingAdapter.rewardedAd = rewardedAd
            loadListener?.onLoaded(AdapterLoadInfo(adNetworkCreativeId = rewardedAd.adInfo.adId))
        }

        override fun onRewardedAdLoadFailed(error: IronSourceError) {
            XMediatorLogger.info(Category.ironSource) { "onRewardedAdLoadFailed: $error" }
            // The network's error code and message pass through unchanged.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(errorCode = error.errorCode, errorMessage = error.errorMessage))
        }

        override fun onRewardedAdShown(rewardedAd: RewardedAd) {
            XMediatorLogger.debug(Category.ironSource) { "onRewardedAdShown: ${rewardedAd.adInfo}" }
            showListener?.onShowed()
        }

        override fun onRewardedAdFailedToShow(rewardedAd: RewardedAd, error: IronSourceError) {
            XMediatorLogger.warning(Category.ironSource) { "onRewardedAdFailedToShow: rewardedAd=${rewardedAd.adInfo}, $error" }
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(error.errorCode, error.errorMessage))
        }

        override fun onRewardedAdClicked(rewardedAd: RewardedAd) {
            XMediatorLogger.debug(Category.ironSource) { "onRewardedAdClicked: ${rewardedAd.adInfo}" }
            showListener?.onClicked()
        }

        override fun onRewardedAdDismissed(rewardedAd: RewardedAd) {
            XMediatorLogger.debug(Category.ironSource) { "onRewardedAdDismissed: ${rewardedAd.adInfo}" }
            showListener?.onDismissed()
        }

        override fun onUserEarnedReward(rewardedAd: RewardedAd) {
            XMediatorLogger.info(Category.ironSource) { "onUserEarnedReward: ${rewardedAd.adInfo}" }
            // The reward goes to rewardListener rather than showListener, and is reported apart
            // from dismissal.
            rewardListener?.onEarnReward()
        }
    }
}
