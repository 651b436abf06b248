/*
 * Adapts a LevelPlay interstitial ad to the mediator's interstitial adapter contract, with an
 * AdQuality monitor placed between the SDK and the adapter's callbacks. Construction sets APS
 * network data for the slot, builds the LevelPlay ad with an optional bid floor and starts
 * monitoring that ad. onLoad then wraps the inner Listener through the monitor, gives the wrapped
 * listener to LevelPlay, loads the ad and subscribes to global impression data. SDK callbacks come
 * back through Listener to the inherited load and show listeners, which also keep the auction id
 * and any pending load-info update as shared state. Showing first asks the monitor for permission,
 * and onDestroy removes the registrations that onLoad made.
 */
package com.drabenex.xmediator.mediation.levelplay.interstitial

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
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.adapters.ShowableFromAdSpace
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.LevelPlayLoadParams
import com.drabenex.xmediator.mediation.levelplay.debugCategory
import com.drabenex.xmediator.mediation.levelplay.levelPlay
import com.drabenex.xmediator.mediation.levelplay.getEcpm
import com.drabenex.xmediator.mediation.levelplay.isInvalid
import com.drabenex.xmediator.mediation.levelplay.toAdapterExpirationInfo
import com.drabenex.xmediator.mediation.levelplay.toAdapterImpressionInfo
import com.drabenex.xmediator.mediation.levelplay.toExtrasMap
import com.drabenex.xmediator.mediation.levelplay.aps.LevelPlayMediationAPS
import com.drabenex.xmediator.mediation.levelplay.utils.ReplayOnceExpirationListener
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener

/**
 * One adapter instance wraps one LevelPlay interstitial, created for the ad unit in loadParams.
 */
internal class LevelPlayInterstitialAdapter(
    private val loadParams: LevelPlayLoadParams,
) : InterstitialAdapter(),
    ShowableFromAdSpace,
    AdapterLoadInfoProvider,
    Expirable {

    private val interstitial: LevelPlayInterstitialAd
    private val monitor: AdQualityAdMonitor
    private var wrappedListener: LevelPlayInterstitialAdListener? = null
    /**
     * Holds the real expiration listener as its delegate, so expirationListener only reads and
     * writes that delegate. onAdBlocked reports expiration to this object rather than straight to
     * the delegate.
     */
    private val replayOnceExpirationListener = ReplayOnceExpirationListener()
    /**
     * Set when a valid ad loads and again when its info changes. onImpressionSuccess compares
     * against it to pick this ad's impressions out of the global stream.
     */
    private var auctionId: String? = null

    override var expirationListener: AdapterExpirationListener?
        get() = replayOnceExpirationListener.delegate
        set(value) {
            replayOnceExpirationListener.delegate = value
        }
    private val listener = Listener()
    /**
     * Stays Unchanged until onAdInfoChanged stores an Updated value. getUpdatedLoadInfo hands that
     * value out once and then resets it.
     */
    private var updatedLoadInfo: MediationAdapterProperty<AdapterLoadInfo> = MediationAdapterProperty.Unchanged

    init {
        // Runs before the ad object is built. The monitor is created last because it is given the
        // finished interstitial.
        LevelPlayMediationAPS.setLevelPlayAPSNetworkDataFor(loadParams.apsSlotId)
        interstitial = LevelPlayInterstitialAd(loadParams.adUnitId, buildConfig())
        monitor = AdQualityServiceProvider.getService().monitor(interstitial.toAdQualityAdInfo())
    }

    override fun isReady(): Boolean {
        return interstitial.isAdReady()
    }

    override fun onLoad() {
        XMediatorLogger.info(debugCategory) { "~Interstitial ${hashCode()} called onLoad with params: $loadParams" }
        // The AdQuality monitor wraps our listener; the wrapped one is what LevelPlay gets.
        wrappedListener = monitor.start(listener, listener) as LevelPlayInterstitialAdListener
        // The listener is set before loadAd so the load result reaches it. LevelPlay receives the
        // monitor-wrapped listener, and Listener is passed for both monitor arguments because it
        // also implements AdQualityAdMonitorListener.
        interstitial.setListener(wrappedListener)
        interstitial.loadAd()
        // This registration is on the global LevelPlay object, not on this ad. onDestroy removes
        // it, and onImpressionSuccess filters what arrives.
        LevelPlay.addImpressionDataListener(listener)
    }

    override fun onShowed(activity: Activity) {
        internalShow(activity = activity)
    }

    override fun onShowed(activity: Activity, adSpace: String) {
        internalShow(activity, adSpace)
    }

    /**
     * A bid floor is set only when priceFloor is non-null. With a null floor, the config is built
     * with the builder's defaults.
     */
    private fun buildConfig(): LevelPlayInterstitialAd.Config {
        val builder = LevelPlayInterstitialAd.Config.Builder()
        loadParams.priceFloor?.let {
            builder.setBidFloor(loadParams.priceFloor)
        }
        return builder.build()
    }

    private fun LevelPlayInterstitialAd.toAdQualityAdInfo() =
        AdQualityAdInfo(
            ad = this,
            adUnitId = loadParams.adUnitId,
            adType = AdType.INTERSTITIAL,
            mediation = AdQualityMediation.LEVELPLAY,
        )

    /**
     * adSpace is null when the activity-only onShowed is used. If the monitor refuses, the SDK is
     * never asked to show, and showListener gets a Blocked error instead.
     */
    private fun internalShow(activity: Activity, adSpace: String? = null) {
        if (monitor.canShow()) {
            interstitial.showAd(activity, adSpace)
        } else {
            showListener?.onFailedToShow(AdapterShowError.Blocked("Blocked by AdQuality"))
        }
    }

    /**
     * Reverses what onLoad registered. After the SDK listener is cleared, the adapter receives no
     * further load or show callbacks from this ad.
     */
    override fun onDestroy() {
        LevelPlay.removeImpressionDataListener(listener)
        interstitial.setListener(null)
        wrappedListener = null
    }

    /**
     * This is a read-and-reset. The first call after onAdInfoChanged returns Updated, and later
     * calls return Unchanged until the info changes again.
     */
    override fun getUpdatedLoadInfo(): MediationAdapterProperty<AdapterLoadInfo> {
        val updatedLoadInfo = this.updatedLoadInfo
        this.updatedLoadInfo = MediationAdapterProperty.Unchanged
        return updatedLoadInfo
    }

    /**
     * A single object serves as the ad listener, the global impression listener and the AdQuality
     * listener, so all callbacks share the outer adapter's state.
     */
    private inner class Listener :
        LevelPlayInterstitialAdListener,
        LevelPlayImpressionDataListener,
        AdQualityAdMonitorListener {

        override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
            // A load the SDK reports as successful but whose info fails the validity check is
            // turned into a load failure. auctionId is not recorded in that case.
            if (adInfo.isInvalid()) {
                XMediatorLogger.error(Category.levelPlay) { "~Interstitial onAdLoaded but ad is invalid. LoadInfo $loadParams - AdInfo $adInfo" }
                loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(errorCode = 100301, message = "invalid_ad"))
            } else {
                // Remembered so that later impression data can be matched to this ad.
                auctionId = adInfo.auctionId
                XMediatorLogger.info(Category.levelPlay) { "~Interstitial onAdLoaded: $adInfo" }
                loadListener?.onLoaded(
                    AdapterLoadInfo(
                        adNetwork = adInfo.adNetwork,
                        extras = adInfo.getEcpm().toExtrasMap(),
                    ),
                )
            }
        }

        /**
         * The SDK's error code and message are passed through unchanged.
         */
        override fun onAdLoadFailed(error: LevelPlayAdError) {
            XMediatorLogger.info(Category.levelPlay) { "~Interstitial onAdLoadFailed: $error" }
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    errorCode = error.errorCode,
                    message = error.errorMessage,
                ),
            )
        }

        override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "~Interstitial onAdDisplayed: $adInfo" }
            showListener?.onShowed()
        }

        override fun onAdClicked(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "~Interstitial onAdClicked: $adInfo" }
            showListener?.onClicked()
        }

        override fun onAdClosed(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "~Interstitial onAdClosed: $adInfo" }
            showListener?.onDismissed()
        }

        override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
            XMediatorLogger.warning(Category.levelPlay) { "~Interstitial onAdDisplayFailed: $error - $adInfo" }
            showListener?.onFailedToShow(
                AdapterShowError.ShowFailed(
                    errorCode = error.errorCode,
                    message = error.errorMessage,
                ),
            )
        }

        /**
         * Does not notify loadListener. It replaces the auction id so later impressions match the
         * new auction, and it leaves a pending update for getUpdatedLoadInfo to collect.
         */
        override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
            auctionId = adInfo.auctionId
            XMediatorLogger.info(Category.levelPlay) { "~Interstitial onAdInfoChanged: $adInfo" }
            updatedLoadInfo = MediationAdapterProperty.Updated(
                value = AdapterLoadInfo(
                    adNetwork = adInfo.adNetwork,
                    extras = adInfo.getEcpm().toExtrasMap(),
                ),
            )
        }

        override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
            // Every LevelPlay impression in the app arrives here. For example, a rewarded
            // impression, or an interstitial impression from another auction, fails one of the two
            // checks and is ignored.
            if (impressionData.adFormat == "interstitial" && impressionData.auctionId == auctionId) {
                XMediatorLogger.info(Category.levelPlay) { "~Interstitial onAdImpression: $impressionData" }
                showListener?.onNetworkImpression(impressionData.toAdapterImpressionInfo())
            }
        }

        /**
         * AdQuality blocking is reported as an expiration of this ad, not as a show failure, and
         * goes through the expiration wrapper.
         */
        override fun onAdBlocked(ad: AdQualityAdInfo, blockedInfo: AdQualityAdBlockedInfo) {
            XMediatorLogger.info(Category.levelPlay) { "~Interstitial onAdBlocked for adUnitId: ${ad.adUnitId}. Info: $blockedInfo" }
            replayOnceExpirationListener.onExpired(blockedInfo.toAdapterExpirationInfo())
        }
    }
}
