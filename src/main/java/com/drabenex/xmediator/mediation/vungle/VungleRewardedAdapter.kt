/*
 * Adapts the Vungle SDK rewarded ad to the mediation RewardedAdapter contract. onLoad creates a
 * RewardedAd for the placement, wires in the listener and loads the markup. The listener converts
 * each SDK event into a call on the base adapter's load, show or reward listener, logging it
 * first. A reward is reported separately from dismissal, so mediation learns about it through
 * onAdRewarded and not through onAdEnd. onDestroy unhooks the listener and releases the ad.
 */
package com.drabenex.xmediator.mediation.vungle

import android.app.Activity
import android.app.Application
import android.content.Context

import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.vungle.entities.VungleLoadParams
import com.drabenex.xmediator.mediation.vungle.utils.vungle
import com.vungle.ads.BaseAd
import com.vungle.ads.RewardedAd
import com.vungle.ads.RewardedAdListener
import com.vungle.ads.VungleError

import java.lang.ref.WeakReference

class VungleRewardedAdapter(
    private val activityWeakReference: WeakReference<Activity>,
    private val application: Application,
    private val loadParams: VungleLoadParams
) : RewardedAdapter() {

    /**
     * Null until the first onLoad and again after onDestroy; each onLoad replaces it with a new
     * instance.
     */
    private var rewardedAd: RewardedAd? = null

    override fun isReady(): Boolean {
        // Readiness comes from the SDK's own canPlayAd, and an absent ad counts as not ready.
        return rewardedAd?.canPlayAd() ?: false
    }

    override fun onLoad() {
        rewardedAd = RewardedAd(provideContext(), loadParams.placementId).also { adInstance ->
            adInstance.adListener = rewardedListener
            // The markup from the load params is passed as is; the listener was set on the line
            // before so that no load callback is missed.
            adInstance.load(loadParams.adMarkup)
        }
    }

    override fun onShowed(activity: Activity) {
        rewardedAd?.play()
    }

    /**
     * The same listener object is attached to every RewardedAd created here; calls are dropped
     * silently while the base adapter's target listener is null.
     */
    private val rewardedListener = object : RewardedAdListener {
        override fun onAdLoaded(baseAd: BaseAd) {
            XMediatorLogger.info(Category.vungle) { "Rewarded.Loaded for: ${baseAd.placementId}, creativeId: ${baseAd.creativeId}" }
            loadListener?.onLoaded(baseAd.creativeId)
        }

        override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
            XMediatorLogger.info(Category.vungle) { "Rewarded.LoadOnError: Code ${adError.code} - ${adError.errorMessage}" }
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(adError.code, errorMessage = adError.errorMessage))
        }

        // The SDK's playback start maps to onShowed, and onAdEnd below maps to onDismissed.
        override fun onAdStart(baseAd: BaseAd) {
            XMediatorLogger.debug(Category.vungle) { "Rewarded.OnShowed for: ${baseAd.placementId}" }
            showListener?.onShowed()
        }

        override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
            XMediatorLogger.warning(Category.vungle) { "Rewarded.ShowOnError: Code ${adError.code}- ${adError.errorMessage}" }
            // Only the SDK error code is kept for a show failure; the message appears only in the
            // log line.
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(adError.code))
        }

        override fun onAdImpression(baseAd: BaseAd) {
            XMediatorLogger.info(Category.vungle) { "Rewarded.OnNetworkImpression for: ${baseAd.placementId}" }
            showListener?.onNetworkImpression()
        }

        override fun onAdClicked(baseAd: BaseAd) {
            XMediatorLogger.debug(Category.vungle) { "Rewarded.OnClicked for: ${baseAd.placementId}" }
            showListener?.onClicked()
        }

        override fun onAdEnd(baseAd: BaseAd) {
            XMediatorLogger.debug(Category.vungle) { "Rewarded.OnDismissed for: ${baseAd.placementId}" }
            showListener?.onDismissed()
        }

        override fun onAdLeftApplication(baseAd: BaseAd) {
            XMediatorLogger.debug(Category.vungle) { "Rewarded.OnLeftApplication for: ${baseAd.placementId}" }
        }

        override fun onAdRewarded(baseAd: BaseAd) {
            XMediatorLogger.info(Category.vungle) { "Rewarded.OnAdRewarded for: ${baseAd.placementId}" }
            // Only this callback signals the reward to mediation; dismissal does not.
            rewardListener?.onEarnReward()
        }
    }

    override fun onDestroy() {
        // The listener is unhooked first so that late SDK events stop reaching mediation, then the
        // ad is released.
        rewardedAd?.adListener = null
        rewardedAd = null
    }

    private fun provideContext(): Context {
        return if (loadParams.useApplicationContextForFullscreen) {
            XMediatorLogger.debug(Category.vungle) { "Using application context to load rewarded ad." }
            application
        } else {
            // The weak activity reference may already be cleared, and in that case the application
            // context is used instead.
            activityWeakReference.get() ?: application
        }
    }
}
