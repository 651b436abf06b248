/*
 * Wraps a LevelPlay banner view as a BannerAdapter. load builds the view from the banner size and
 * load params, routes its callbacks through an ad-quality monitor, and starts the request. The
 * inner Listener maps SDK callbacks onto loadListener and showListener. Impressions arrive
 * separately through onAdImpression, after onAdLoaded registers the adapter with
 * LevelPlayBannerHandler under the auction id. Ad-quality block reports become expiration events,
 * and destroy unregisters the adapter and tears down the view.
 */
package com.drabenex.xmediator.mediation.levelplay.banner

import android.app.Application
import android.view.View
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdBlockedInfo
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdInfo
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitor
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitorListener
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityMediation
import com.drabenex.xmediator.core.domain.adquality.infrastructure.service.AdQualityServiceProvider
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterExpirationListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.adapters.Expirable
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.LevelPlayLoadParams
import com.drabenex.xmediator.mediation.levelplay.getEcpm
import com.drabenex.xmediator.mediation.levelplay.isInvalid
import com.drabenex.xmediator.mediation.levelplay.levelPlay
import com.drabenex.xmediator.mediation.levelplay.toAdapterExpirationInfo
import com.drabenex.xmediator.mediation.levelplay.toAdapterImpressionInfo
import com.drabenex.xmediator.mediation.levelplay.toExtrasMap
import com.drabenex.xmediator.mediation.levelplay.toLevelPlayAdSize
import com.drabenex.xmediator.mediation.levelplay.aps.LevelPlayMediationAPS
import com.drabenex.xmediator.mediation.levelplay.utils.ReplayOnceExpirationListener
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayAdSize
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener
import com.unity3d.mediation.impression.LevelPlayImpressionData

internal class LevelPlayBannerAdapter(
    private val application: Application,
    private val bannerSize: BannerSize,
    private val loadParams: LevelPlayLoadParams,
) : BannerAdapter, Expirable {

    /**
     * Expiration reports go through this object rather than straight to a listener field; the
     * public expirationListener property only reads and swaps its delegate.
     */
    private val replayOnceExpirationListener = ReplayOnceExpirationListener()
    /**
     * One instance serves as both the banner listener and the ad-quality monitor listener, so both
     * roles share the adapter's loadListener, showListener and expiration path.
     */
    private val listener = Listener()

    private var bannerView: LevelPlayBannerAdView? = null
    private var listenerWrapper: LevelPlayBannerAdViewListener? = null
    private var monitor: AdQualityAdMonitor? = null

    /**
     * Stays null until load gets past the size check, then holds the same banner view the SDK
     * loads into, so the host can attach it.
     */
    override var view: View? = null

    override var expirationListener: AdapterExpirationListener?
        get() = replayOnceExpirationListener.delegate
        set(value) {
            replayOnceExpirationListener.delegate = value
        }

    /**
     * Network impressions are reported from onAdImpression through
     * showListener.onNetworkImpression, not from onAdDisplayed, which only logs.
     */
    override var networkImpressionAware: Boolean = true
    override var showListener: AdapterShowListener? = null
    override var loadListener: LoadableListener? = null

    override fun load() {
        XMediatorLogger.debug(Category.levelPlay) { "~Banner load" }
        val adSize = bannerSize.toLevelPlayAdSize(application)
        // A null size ends the load with InvalidConfiguration before any view, monitor or listener
        // is created; the log points to adaptive sizes as a likely cause.
        if (adSize == null) {
            XMediatorLogger.warning(Category.levelPlay) { "Failed to retrieve adSize, probably due to adaptive." }
            loadListener?.onFailedToLoad(AdapterLoadError.InvalidConfiguration)
            return
        }
        val bannerView = LevelPlayBannerAdView(application, loadParams.adUnitId, buildConfig(adSize))
        // APS network data for the slot id is set before loadAd runs, so the request that follows
        // can use it.
        LevelPlayMediationAPS.setLevelPlayAPSNetworkDataFor(loadParams.apsSlotId)

        // The autorefresh choice is applied before loadAd, so the first load already runs in the
        // chosen refresh mode.
        if (loadParams.enableAutorefresh) {
            XMediatorLogger.debug(Category.levelPlay) { "~Banner - Resume autorefresh" }
            bannerView.resumeAutoRefresh()
        } else {
            XMediatorLogger.debug(Category.levelPlay) { "~Banner - Pause autorefresh" }
            bannerView.pauseAutoRefresh()
        }

        // The monitor is built for this view, tagged with the ad unit id, the BANNER type and
        // LEVELPLAY mediation.
        monitor = AdQualityServiceProvider.service.monitor(bannerView.toAdQualityAdInfo())
        // The ad quality monitor hands back a wrapped banner listener
        listenerWrapper = monitor?.start(listener, listener) as LevelPlayBannerAdViewListener
        // The SDK gets the wrapper rather than Listener itself, so every banner callback passes
        // through the monitor before reaching Listener.
        bannerView.setBannerListener(listenerWrapper)
        // Both fields are set before loadAd, so destroy can reach the view and the host can read
        // it even while the load is pending.
        this.bannerView = bannerView
        this.view = bannerView
        bannerView.loadAd()
    }

    private fun buildConfig(adSize: LevelPlayAdSize): LevelPlayBannerAdView.Config {
        val builder = LevelPlayBannerAdView.Config.Builder().setAdSize(adSize)
        // When priceFloor is null, no bid floor is set; otherwise the original priceFloor value is
        // passed to the builder.
        loadParams.priceFloor?.toDouble()?.let {
            builder.setBidFloor(loadParams.priceFloor)
        }
        // The placement name is set only when adSpace is present; otherwise the builder keeps its
        // default.
        loadParams.adSpace?.let {
            builder.setPlacementName(it)
        }
        return builder.build()
    }

    private fun LevelPlayBannerAdView.toAdQualityAdInfo() = AdQualityAdInfo(
        ad = this,
        adUnitId = loadParams.adUnitId,
        type = AdType.BANNER,
        mediation = AdQualityMediation.LEVELPLAY,
    )

    /**
     * Unregistering first stops further impressions from reaching this adapter while its view is
     * being destroyed. Nulling bannerView means a second call only logs and unregisters again.
     */
    override fun destroy() {
        XMediatorLogger.debug(Category.levelPlay) { "~Banner destroy" }
        LevelPlayBannerHandler.unregister(this)
        bannerView?.destroy()
        bannerView = null
    }

    /**
     * Converts the SDK impression data and forwards it as a network impression. showListener may
     * still be null here, in which case the impression is dropped.
     */
    fun onAdImpression(impressionData: LevelPlayImpressionData) {
        XMediatorLogger.info(Category.levelPlay) { "~Banner onAdImpression: $impressionData" }
        showListener?.onNetworkImpression(impressionData.toAdapterImpressionInfo())
    }

    private inner class Listener : LevelPlayBannerAdViewListener, AdQualityAdMonitorListener {
        override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
            // An invalid ad is reported as RequestFailed with code 100301 and reason invalid_ad,
            // and is never registered for impressions.
            if (adInfo.isInvalid()) {
                XMediatorLogger.error(Category.levelPlay) { "~Banner onAdLoaded but ad is invalid. LoadInfo ${loadParams} - AdInfo $adInfo" }
                loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(100301, "invalid_ad"))
            } else {
                XMediatorLogger.info(Category.levelPlay) { "~Banner onAdLoaded: $adInfo" }
                // Registering under the auction id lets impression data keyed by that auction find
                // this adapter later.
                LevelPlayBannerHandler.registerForImpression(
                    adInfo.auctionId,
                    this@LevelPlayBannerAdapter
                )
                // No USD eCPM is reported directly; the value from getEcpm is passed only inside
                // the extras map.
                loadListener?.onLoaded(
                    AdapterLoadInfo(
                        ecpmInUsd = null,
                        adNetwork = adInfo.adNetwork,
                        extras = adInfo.getEcpm().toExtrasMap(),
                    )
                )
            }
        }

        override fun onAdLoadFailed(error: LevelPlayAdError) {
            XMediatorLogger.info(Category.levelPlay) { "~Banner onAdLoadFailed: $error" }
            // The SDK error code and message are passed through unchanged as RequestFailed.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(error.errorCode, error.errorMessage))
        }

        override fun onAdClicked(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "~Banner onAdClicked: $adInfo" }
            showListener?.onClicked()
        }

        @Suppress("OVERRIDE_DEPRECATION")
        override fun onAdCollapsed(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "~Banner onAdCollapsed: $adInfo" }
            showListener?.onDismissed()
        }

        /**
         * Display failures go only to showListener; loadListener is not told, so the load result
         * already sent stands.
         */
        override fun onAdDisplayFailed(adInfo: LevelPlayAdInfo, error: LevelPlayAdError) {
            XMediatorLogger.debug(Category.levelPlay) { "~Banner onAdDisplayFailed: error=$error, adInfo=$adInfo" }
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(error.errorCode, error.errorMessage))
        }

        override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "~Banner onAdDisplayed: $adInfo" }
        }

        override fun onAdExpanded(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "~Banner onAdExpanded: $adInfo" }
            showListener?.onShowed()
        }

        override fun onAdLeftApplication(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "~Banner onAdLeftApplication: $adInfo" }
        }

        /**
         * A blocked ad is treated as expired: the block info is converted and sent through the
         * expiration path, not reported as a load or show error.
         */
        override fun onAdBlocked(ad: AdQualityAdInfo, blockedInfo: AdQualityAdBlockedInfo) {
            XMediatorLogger.info(Category.levelPlay) { "~Banner onAdBlocked for adUnitId: ${ad.adUnitId}. Info: $blockedInfo" }
            replayOnceExpirationListener.onExpired(blockedInfo.toAdapterExpirationInfo())
        }
    }
}
