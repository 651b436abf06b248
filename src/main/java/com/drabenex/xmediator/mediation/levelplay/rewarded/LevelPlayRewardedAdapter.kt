/*
 * Adapts one LevelPlay rewarded ad to the mediator's rewarded adapter contract. Construction
 * registers APS network data for the slot, builds the LevelPlay ad with an optional bid floor and
 * opens an ad-quality monitor on that ad. onLoad must run before showing: it gives the ad a
 * monitor-wrapped listener, starts the load and subscribes to LevelPlay's global impression
 * stream. A single inner listener turns LevelPlay load, show, reward and impression callbacks into
 * calls on the inherited load, show and reward listeners, and turns ad-quality blocks into
 * expiration events. The auction id and refreshed load info captured from callbacks are kept in
 * fields, so later impressions can be matched and the host can poll for changed load info.
 */
package com.drabenex.xmediator.mediation.levelplay.rewarded

import android.app.Activity
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdBlockedInfo
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdInfo
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitor
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitorListener
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityMediation
import com.drabenex.xmediator.core.domain.adquality.infrastructure.service.AdQualityServiceProvider
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterExpirationListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.mediation.MediationAdapterProperty
import com.drabenex.xmediator.core.domain.mediation.adapters.AdapterLoadInfoProvider
import com.drabenex.xmediator.core.domain.mediation.adapters.Expirable
import com.drabenex.xmediator.core.domain.mediation.adapters.ShowableFromAdSpace
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.debugCategory
import com.drabenex.xmediator.mediation.levelplay.levelPlay
import com.drabenex.xmediator.mediation.levelplay.ecpm
import com.drabenex.xmediator.mediation.levelplay.isInvalid
import com.drabenex.xmediator.mediation.levelplay.toAdapterExpirationInfo
import com.drabenex.xmediator.mediation.levelplay.toAdapterImpressionInfo
import com.drabenex.xmediator.mediation.levelplay.toExtrasMap
import com.drabenex.xmediator.mediation.levelplay.LevelPlayLoadParams
import com.drabenex.xmediator.mediation.levelplay.aps.LevelPlayMediationAPS
import com.drabenex.xmediator.mediation.levelplay.utils.ReplayOnceExpirationListener
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener

/**
 * Code used in the RequestFailed error when LevelPlay reports a load but isInvalid rejects the ad
 * info.
 */
private const val ERROR_CODE_INVALID_AD_LOADED = 100_301

/**
 * Each instance owns exactly one LevelPlayRewardedAd, created for loadParams.adUnitId when the
 * adapter is constructed.
 */
internal class LevelPlayRewardedAdapter(
    private val loadParams: LevelPlayLoadParams,
) : RewardedAdapter(),
    ShowableFromAdSpace,
    AdapterLoadInfoProvider,
    Expirable {
    /**
     * Holds the network and eCPM info from the latest onAdInfoChanged until getUpdatedLoadInfo
     * reads it, which resets it to Unchanged.
     */
    private var updatedLoadInfo: MediationAdapterProperty<AdapterLoadInfo> =
        MediationAdapterProperty.Unchanged
    /**
     * The listener returned by the monitor and installed on the ad; it is cleared in onDestroy
     * together with the ad's listener.
     */
    private var wrappedListener: LevelPlayRewardedAdListener? = null
    /**
     * Auction id of the last valid load or info change; onImpressionSuccess uses it to pick this
     * ad's impressions out of the global stream.
     */
    private var auctionId: String? = null
    /**
     * The host's expiration listener is stored as the delegate of this object, so blocked-ad
     * expirations from onAdBlocked pass through it rather than going straight to the host.
     */
    private val replayOnceExpirationListener = ReplayOnceExpirationListener()
    override var expirationListener: AdapterExpirationListener?
        get() = replayOnceExpirationListener.delegate
        set(value) {
            replayOnceExpirationListener.delegate = value
        }

    /**
     * One object plays all three roles, so monitor.start receives the same instance as both ad
     * listener and monitor listener, and the same instance is added to and removed from
     * LevelPlay's impression listeners.
     */
    private inner class Listener :
        LevelPlayRewardedAdListener,
        LevelPlayImpressionDataListener,
        AdQualityAdMonitorListener {

        override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
            // An invalid ad is reported as a load failure and its auction id is not stored, so its
            // impressions are never forwarded.
            if (adInfo.isInvalid()) {
                XMediatorLogger.error(Category.levelPlay) { "#Rewarded onAdLoaded but ad is invalid. LoadInfo $loadParams - AdInfo $adInfo" }
                loadListener?.onFailedToLoad(
                    error = AdapterLoadError.RequestFailed(
                        code = ERROR_CODE_INVALID_AD_LOADED,
                        message = "invalid_ad",
                    ),
                )
            } else {
                auctionId = adInfo.auctionId
                XMediatorLogger.info(Category.levelPlay) { "#Rewarded onAdLoaded: $adInfo" }
                loadListener?.onLoaded(
                    AdapterLoadInfo(
                        adNetworkInstance = adInfo.adNetwork,
                        extras = adInfo.ecpm.toExtrasMap(),
                    ),
                )
            }
        }

        override fun onAdLoadFailed(error: LevelPlayAdError) {
            XMediatorLogger.info(Category.levelPlay) { "#Rewarded onAdLoadFailed: $error" }
            loadListener?.onFailedToLoad(
                error = AdapterLoadError.RequestFailed(
                    code = error.errorCode,
                    message = error.errorMessage,
                ),
            )
        }

        override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "#Rewarded onAdDisplayed: $adInfo" }
            showListener?.onShowed()
        }

        override fun onAdClicked(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "#Rewarded onAdClicked: $adInfo" }
            showListener?.onClicked()
        }

        override fun onAdClosed(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "#Rewarded onAdClosed: $adInfo" }
            showListener?.onDismissed()
        }

        override fun onAdDisplayFailed(
            error: LevelPlayAdError,
            adInfo: LevelPlayAdInfo,
        ) {
            XMediatorLogger.warning(Category.levelPlay) { "#Rewarded onAdDisplayFailed: $error - $adInfo" }
            showListener?.onFailedToShow(
                AdapterShowError.ShowFailed(
                    code = error.errorCode,
                    message = error.errorMessage,
                ),
            )
        }

        override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.info(Category.levelPlay) { "#Rewarded onAdInfoChanged: $adInfo" }
            auctionId = adInfo.auctionId
            // Not pushed to the load listener; it waits in updatedLoadInfo until the host polls
            // getUpdatedLoadInfo.
            updatedLoadInfo = MediationAdapterProperty.Updated(
                AdapterLoadInfo(
                    adNetworkInstance = adInfo.adNetwork,
                    extras = adInfo.ecpm.toExtrasMap(),
                ),
            )
        }

        override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
            // The impression listener is registered on LevelPlay globally, so impressions from
            // every format and ad arrive here; only rewarded_video impressions from this ad's
            // auction are forwarded.
            if (impressionData.adFormat == "rewarded_video" && impressionData.auctionId == auctionId) {
                XMediatorLogger.info(Category.levelPlay) { "#Rewarded onAdImpression: $impressionData" }
                showListener?.onNetworkImpression(
                    impressionInfo = impressionData.toAdapterImpressionInfo(),
                )
            }
        }

        override fun onAdRewarded(
            reward: LevelPlayReward,
            adInfo: LevelPlayAdInfo,
        ) {
            XMediatorLogger.info(Category.levelPlay) { "#Rewarded onAdRewarded: $reward - $adInfo" }
            rewardListener?.onEarnReward()
        }

        override fun onAdBlocked(ad: AdQualityAdInfo, blockedInfo: AdQualityAdBlockedInfo) {
            XMediatorLogger.info(Category.levelPlay) {
                "#Rewarded onAdBlocked for adUnitId: ${ad.adUnitId}. Info: $blockedInfo"
            }
            // A block is surfaced as an expiration of this ad, built from the block info and sent
            // through the expiration wrapper.
            replayOnceExpirationListener.onExpired(blockedInfo.toAdapterExpirationInfo())
        }
    }

    private val listener = Listener()

    private val rewarded: LevelPlayRewardedAd
    private val monitor: AdQualityAdMonitor

    /**
     * APS data is set before the ad is created, and the monitor is built from the finished ad, so
     * these three steps must stay in this order.
     */
    init {
        LevelPlayMediationAPS.setLevelPlayAPSNetworkDataFor(loadParams.apsSlotId)
        rewarded = LevelPlayRewardedAd(
            loadParams.adUnitId,
            buildConfig(),
        )
        monitor = AdQualityServiceProvider.service.monitor(rewarded.toAdQualityAdInfo())
    }

    /**
     * Readiness comes straight from LevelPlay; the ad-quality monitor is only consulted at show
     * time.
     */
    override fun isReady(): Boolean = rewarded.isAdReady

    override fun onLoad() {
        XMediatorLogger.info(debugCategory) { "#Rewarded ${hashCode()} called onLoad with params: $loadParams" }
        // The ad quality monitor wraps the listener before it is handed to the ad
        wrappedListener = monitor.start(listener, listener) as LevelPlayRewardedAdListener
        // The listener is installed before loadAd so that load callbacks reach it; the cast above
        // throws if the monitor returns an object that is not a LevelPlayRewardedAdListener.
        rewarded.setListener(wrappedListener)
        rewarded.loadAd()
        // This subscription stays active until onDestroy removes the same listener instance.
        LevelPlay.addImpressionDataListener(listener)
    }

    override fun onShowed(activity: Activity) {
        internalShow(activity)
    }

    /**
     * Passes the ad space to LevelPlay; the other overload shows with a null ad space.
     */
    override fun onShowed(activity: Activity, adSpace: String) {
        internalShow(activity, adSpace)
    }

    /**
     * A bid floor is set only when priceFloor is non-null; otherwise the config keeps the
     * builder's defaults.
     */
    private fun buildConfig(): LevelPlayRewardedAd.Config {
        val builder = LevelPlayRewardedAd.Config.Builder()
        loadParams.priceFloor?.let { builder.setBidFloor(it) }
        return builder.build()
    }

    /**
     * If the monitor refuses, showAd is never called and the show listener gets a Blocked error
     * instead.
     */
    private fun internalShow(activity: Activity, adSpace: String? = null) {
        if (monitor.canShow()) {
            rewarded.showAd(activity, adSpace)
        } else {
            showListener?.onFailedToShow(AdapterShowError.Blocked("Blocked by AdQuality"))
        }
    }

    /**
     * Detaches every callback path (global impressions, the ad's listener and the wrapped
     * reference), so no further events from this ad reach the adapter's listeners.
     */
    override fun onDestroy() {
        LevelPlay.removeImpressionDataListener(listener)
        rewarded.setListener(null)
        wrappedListener = null
    }

    /**
     * Read-and-reset: after one onAdInfoChanged, the first call returns Updated(info) and the next
     * returns Unchanged until info changes again.
     */
    override fun getUpdatedLoadInfo(): MediationAdapterProperty<AdapterLoadInfo> {
        val result = updatedLoadInfo
        updatedLoadInfo = MediationAdapterProperty.Unchanged
        return result
    }

    /**
     * Describes this ad to the ad-quality service as a LevelPlay rewarded ad with the configured
     * ad unit id.
     */
    private fun LevelPlayRewardedAd.toAdQualityAdInfo() = AdQualityAdInfo(
        ad = this,
        adUnitId = loadParams.adUnitId,
        adType = AdType.REWARDED,
        mediation = AdQualityMediation.LEVELPLAY,
    )
}
