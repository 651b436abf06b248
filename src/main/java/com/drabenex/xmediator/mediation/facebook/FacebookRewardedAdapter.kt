/*
 * Bridges the Facebook ads SDK's rewarded video ad into the mediation RewardedAdapter contract.
 * onLoad builds the SDK ad for the placement and loads it with a RewardedListener and an optional
 * bid payload. The listener then forwards load, show, click, reward and close events to the
 * listeners inherited from the base class. onLoad must precede isReady, onShowed and onDestroy,
 * because those read the lateinit ad.
 */
package com.drabenex.xmediator.mediation.facebook

import android.app.Activity
import android.content.Context

import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.facebook.utils.facebook
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdListener

class FacebookRewardedAdapter(
    private val applicationContext: Context,
    private val params: FacebookLoadParams
) : RewardedAdapter() {

    /**
     * Set only by onLoad; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var rewardedVideoAd: RewardedVideoAd

    override fun isReady(): Boolean {
        // An ad that the SDK reports as invalidated is not ready even if it loaded.
        return rewardedVideoAd.isAdLoaded && !rewardedVideoAd.isAdInvalidated
    }

    override fun onLoad() {
        XMediatorLogger.debug(Category.facebook) { "Rewarded call onLoad placement ${params.placementId}" }
        rewardedVideoAd = RewardedVideoAd(applicationContext, params.placementId)
        rewardedVideoAd.loadAd(rewardedVideoAd.buildLoadAdConfig(params.payload))
    }

    override fun onShowed(activity: Activity) {
        XMediatorLogger.debug(Category.facebook) { "Rewarded call onShowed placement ${params.placementId}" }
        // A false return from show() produces a show failure with a null code and a "fail_to_show"
        // message.
        if (!rewardedVideoAd.show()) {
            XMediatorLogger.info(Category.facebook) { "Rewarded onError placement ${params.placementId} with show false" }
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(null, "fail_to_show"))
        }
    }

    override fun onDestroy() {
        XMediatorLogger.debug(Category.facebook) { "Rewarded call destroy placement ${params.placementId}" }
        rewardedVideoAd.destroy()
    }

    /**
     * The extension receiver makes the no-argument buildLoadAdConfig() below call the SDK member
     * builder. A non-null payload, including an empty one, is attached as the bid.
     */
    private fun RewardedVideoAd.buildLoadAdConfig(payload: String?): RewardedVideoAd.RewardedVideoLoadAdConfig {
        XMediatorLogger.debug(Category.facebook) { "Rewarded buildLoadAdConfig placement ${params.placementId} with payload $payload" }
        val builder = buildLoadAdConfig()
        builder.withAdListener(RewardedListener())
        payload?.let { builder.withBid(payload) }
        return builder.build()
    }

    /**
     * An inner class so that it can read params and the inherited listeners, which are looked up
     * each time a callback fires.
     */
    private inner class RewardedListener : RewardedVideoAdListener {
        override fun onAdLoaded(ad: Ad) {
            XMediatorLogger.debug(Category.facebook) { "Rewarded onAdLoaded placement ${params.placementId}" }
            loadListener?.onLoaded(AdapterLoadInfo())
        }

        override fun onError(ad: Ad, adError: AdError) {
            XMediatorLogger.info(Category.facebook) { "Rewarded onError placement ${params.placementId} with ${adError.errorCode}/${adError.errorMessage}" }
            when {
                // The load phase is inferred from the listeners. With only loadListener set, the
                // error reports a load failure with the SDK code; otherwise it reports a show
                // failure.
                isLoading() -> loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(adError.errorCode))
                else -> showListener?.onFailedToShow(AdapterShowError.ShowFailed(adError.errorCode))
            }
        }

        override fun onAdClicked(ad: Ad) {
            XMediatorLogger.debug(Category.facebook) { "Rewarded onAdClicked placement ${params.placementId}" }
            showListener?.onClicked()
        }

        override fun onLoggingImpression(ad: Ad) {
            XMediatorLogger.debug(Category.facebook) { "Rewarded onLoggingImpression placement ${params.placementId}" }
            // The SDK's impression callback triggers both onShowed and onNetworkImpression, in
            // that order.
            showListener?.onShowed()
            showListener?.onNetworkImpression()
        }

        override fun onRewardedVideoCompleted() {
            XMediatorLogger.debug(Category.facebook) { "Rewarded onRewardedVideoCompleted placement ${params.placementId}" }
            // The reward is granted when the video completes, independent of the close event.
            rewardListener?.onEarnReward()
        }

        override fun onRewardedVideoClosed() {
            XMediatorLogger.debug(Category.facebook) { "Rewarded onRewardedVideoClosed placement ${params.placementId}" }
            showListener?.onDismissed()
        }
    }

    /**
     * True only while loadListener is set and showListener is not.
     */
    private fun isLoading(): Boolean = showListener == null && loadListener != null

}
