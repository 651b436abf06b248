/*
 * Builds Google Ads ad objects in two stages for a client-side bidding flow. First, `initialize`
 * or `isInitialized` parses the network params into a shared `settings` object. Next, the three
 * bidder-creation methods use those settings and each `BidderConfiguration` to build a bidder ad
 * per format (rewarded, banner, interstitial). Finally, the matching `create*Adapter` method takes
 * that bidder ad back from the params under "google-ad" and wraps it in the display adapter for
 * the same format. The bidder methods fail with `AdapterLoadError.Initialization` until one of the
 * two setup calls has stored settings.
 */
package com.drabenex.xmediator.mediation.google_ads

import android.app.Activity
import android.app.Application
import android.content.Context

import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork
import com.drabenex.xmediator.core.domain.prebid.entities.BannerBidderConfiguration
import com.drabenex.xmediator.core.domain.prebid.entities.BidderConfiguration
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.mediation.google_ads.internal.BannerAdOption
import com.drabenex.xmediator.mediation.google_ads.internal.GoogleAdsBidderParams
import com.drabenex.xmediator.mediation.google_ads.internal.AdContext
import com.drabenex.xmediator.mediation.google_ads.internal.AdFormat
import com.drabenex.xmediator.mediation.google_ads.internal.AdLogger
import com.drabenex.xmediator.mediation.google_ads.internal.AdRequestOptions
import com.drabenex.xmediator.mediation.google_ads.internal.GoogleAdsInitializer
import com.drabenex.xmediator.mediation.google_ads.internal.GoogleAdsLogTag
import com.drabenex.xmediator.mediation.google_ads.internal.GoogleAdsSdkSetup
import com.drabenex.xmediator.mediation.google_ads.internal.GoogleAdsSettings
import com.drabenex.xmediator.mediation.google_ads.internal.GoogleBannerAdapter
import com.drabenex.xmediator.mediation.google_ads.internal.GoogleBannerBidderAdapter
import com.drabenex.xmediator.mediation.google_ads.internal.GoogleInterstitialAdapter
import com.drabenex.xmediator.mediation.google_ads.internal.GoogleInterstitialBidderAdapter
import com.drabenex.xmediator.mediation.google_ads.internal.GoogleRewardedAdapter
import com.drabenex.xmediator.mediation.google_ads.internal.GoogleRewardedBidderAdapter
import com.drabenex.xmediator.mediation.google_ads.internal.InterstitialAdOption
import com.drabenex.xmediator.mediation.google_ads.internal.RewardedAdOption
import com.drabenex.xmediator.mediation.google_ads.internal.UserConsent

import java.lang.ref.WeakReference

import kotlinx.coroutines.Dispatchers

/**
 * Google Ads client-bidding network for XMediator.
 *
 * `createXBidderAdapter()` creates the bidder ad objects for each format, and
 * `createXAdapter()` wraps the winning ad passed back in the params under "google-ad".
 */
public class XMediatorGoogleAdsClientBiddingNetwork : ClientBidderNetwork, MediationNetwork {

    /**
     * Shared configuration read by every factory method below. It is written only by `initialize`
     * and `isInitialized`. Both assign the non-null result of `GoogleAdsSettings.from`, so once
     * set it is never cleared.
     */
    private var settings: GoogleAdsSettings? = null

    // --- ClientBidderNetwork / MediationNetwork ---

    override suspend fun initialize(
        params: Map<String, Any?>,
        applicationContext: Context,
        activity: WeakReference<Activity>?,
    ): Either<AdapterLoadError, Unit> {
        // Settings are stored before SDK start-up runs, so the bidder factories can work even if
        // initialization later returns an error.
        val s = GoogleAdsSettings.from(applicationContext, params)
        settings = s
        // The child-directed request configuration is applied before the SDK initializes, and it
        // is applied again before each bidder ad is built.
        GoogleAdsSdkSetup.applyRequestConfig(s.initSettings.userConsent.childDirected)
        return GoogleAdsInitializer.initialize(applicationContext, s.initSettings)
    }

    override suspend fun isInitialized(
        params: Map<String, Any?>,
        applicationContext: Context,
    ): Either<AdapterLoadError, Boolean> {
        // Settings are refreshed from params here as well, so a bidder factory called after only
        // `isInitialized` still finds settings to use.
        settings = GoogleAdsSettings.from(applicationContext, params)
        // This reports the initializer's own state and never fails. The freshly parsed settings do
        // not affect the returned flag.
        return success(GoogleAdsInitializer.isInitialized)
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>?,
    ): Either<AdapterLoadError, RewardedAdapter> {
        // Both entries are required. A missing key, a null value or a value of another type turns
        // into null through the safe casts.
        val adUnitId = params["google-placement-id"] as? String
        // The cast only succeeds for a rewarded bidder ad. For example, a banner bidder ad stored
        // under "google-ad" fails this cast and ends in the request-failed error below.
        val ad = params["google-ad"] as? GoogleRewardedBidderAdapter
        if (adUnitId == null || ad == null) {
            return error(AdapterLoadError.RequestFailed(100001))
        }

        // If settings were never stored, this comparison is false, so the adapter is built without
        // the GAM mediation option.
        val isMediationEnabled = settings?.enableMediationRewarded == true
        val option = if (isMediationEnabled) RewardedAdOption.GAM_MEDIATION else null
        // The adapter reuses the logger of the bidder ad it wraps, so log lines from both stages
        // share one logger. The sub-network name is optional and may be null.
        val adapter = GoogleRewardedAdapter(
            adUnitId = adUnitId,
            winningNetworkName = params["sub-network-name"] as? String,
            bidderAd = ad,
            logger = ad.logger,
            gamMediationOption = option,
        )
        return success(adapter)
    }

    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>?,
    ): Either<AdapterLoadError, BannerAdapter> {
        val adUnitId = params["google-placement-id"] as? String
        // This accepts only a banner bidder ad, the kind built by `createBannerBidderAdapter`. The
        // `bannerSize` argument of this method is not passed on; the wrapped bidder ad was built
        // with the size from its own configuration.
        val ad = params["google-ad"] as? GoogleBannerBidderAdapter
        if (adUnitId == null || ad == null) {
            return error(AdapterLoadError.RequestFailed(100001))
        }

        // As in the rewarded case, missing settings mean no GAM mediation option.
        val isMediationEnabled = settings?.enableMediationBanner == true
        val option = if (isMediationEnabled) BannerAdOption.GAM_MEDIATION else null
        val adapter = GoogleBannerAdapter(
            adUnitId = adUnitId,
            winningNetworkName = params["sub-network-name"] as? String,
            bidderAd = ad,
            gamMediationOption = option,
        )
        return success(adapter)
    }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>?,
    ): Either<AdapterLoadError, InterstitialAdapter> {
        val adUnitId = params["google-placement-id"] as? String
        // This accepts only an interstitial bidder ad, the kind built by
        // `createInterstitialBidderAdapter`.
        val ad = params["google-ad"] as? GoogleInterstitialBidderAdapter
        if (adUnitId == null || ad == null) {
            return error(AdapterLoadError.RequestFailed(100001))
        }

        // The mediation flag is read at wrap time. It can therefore differ from the flag the
        // bidder ad saw if settings were refreshed in between.
        val isMediationEnabled = settings?.enableMediationInterstitial == true
        val option = if (isMediationEnabled) InterstitialAdOption.GAM_MEDIATION else null
        val adapter = GoogleInterstitialAdapter(
            adUnitId = adUnitId,
            bidderAd = ad,
            winningNetworkName = params["sub-network-name"] as? String,
            gamMediationOption = option,
        )
        return success(adapter)
    }

    // --- ClientBidderNetwork (bid-aware methods) ---

    override suspend fun createVideoBidderAdapter(
        config: BidderConfiguration,
    ): Either<AdapterLoadError, BidderAdapter> {
        // This is the precondition for every bidder factory: one of the setup calls must already
        // have stored settings.
        val s = settings ?: return error(AdapterLoadError.Initialization)
        GoogleAdsSdkSetup.applyRequestConfig(s.initSettings.userConsent.childDirected)

        // The bidder params come from both the stored settings and this configuration; see
        // `buildBidParams`.
        val params = buildBidParams(config)
        // The logger is tagged with the ad-provider config id taken from settings. That id is null
        // when settings carry none.
        val log = AdLogger(GoogleAdsLogTag.category, null, params.adProviderConfigId, null)
        // The context holds an empty weak reference, so the bidder ad is built without any
        // activity.
        val context = AdContext(
            format = AdFormat("REW"),
            params = params,
            activity = WeakReference(null),
        )

        // The request options bundle the test mode from params together with attribution and
        // request flags from settings. `Dispatchers.Main` is handed over as the dispatcher for the
        // ad's main-thread work.
        return success(
            GoogleRewardedBidderAdapter(
                applicationContext = s.applicationContext,
                bidSlot = config.bidSlot,
                context = context,
                logger = log,
                adRequestOptions = AdRequestOptions(log, params.testMode, s.facebookAttributionId, s.adRequestFlag, s.isPubReq1a),
                mainDispatcher = Dispatchers.Main,
                gamMediationOption = if (s.enableMediationRewarded) RewardedAdOption.GAM_MEDIATION else null,
            ),
        )
    }

    override suspend fun createBannerBidderAdapter(
        config: BannerBidderConfiguration,
    ): Either<AdapterLoadError, BidderAdapter> {
        // Same initialization precondition as the video bidder.
        val s = settings ?: return error(AdapterLoadError.Initialization)
        GoogleAdsSdkSetup.applyRequestConfig(s.initSettings.userConsent.childDirected)

        val params = buildBidParams(config)
        val log = AdLogger(GoogleAdsLogTag.category, null, params.adProviderConfigId, null)
        val context = AdContext(
            format = AdFormat("BAN"),
            params = params,
            activity = WeakReference(null),
        )

        // The banner bidder ad is the only one that also receives the size from its configuration
        // and the raw params as `options`.
        return success(
            GoogleBannerBidderAdapter(
                applicationContext = s.applicationContext,
                bidSlot = config.bidSlot,
                context = context,
                bannerSize = config.bannerSize,
                options = params,
                logger = log,
                adRequestOptions = AdRequestOptions(log, params.testMode, s.facebookAttributionId, s.adRequestFlag, s.isPubReq1a),
                mainDispatcher = Dispatchers.Main,
                gamMediationOption = if (s.enableMediationBanner) BannerAdOption.GAM_MEDIATION else null,
            ),
        )
    }

    override suspend fun createInterstitialBidderAdapter(
        config: BidderConfiguration,
    ): Either<AdapterLoadError, BidderAdapter> {
        // Same initialization precondition as the other bidder factories.
        val s = settings ?: return error(AdapterLoadError.Initialization)
        GoogleAdsSdkSetup.applyRequestConfig(s.initSettings.userConsent.childDirected)

        val params = buildBidParams(config)
        val log = AdLogger(GoogleAdsLogTag.category, null, params.adProviderConfigId, null)
        val context = AdContext(
            format = AdFormat("ITT"),
            params = params,
            activity = WeakReference(null),
        )

        // The interstitial bidder ad gets the same dependencies as the rewarded one, with the
        // "ITT" format and the interstitial mediation flag.
        return success(
            GoogleInterstitialBidderAdapter(
                applicationContext = s.applicationContext,
                bidSlot = config.bidSlot,
                context = context,
                logger = log,
                adRequestOptions = AdRequestOptions(log, params.testMode, s.facebookAttributionId, s.adRequestFlag, s.isPubReq1a),
                mainDispatcher = Dispatchers.Main,
                gamMediationOption = if (s.enableMediationInterstitial) InterstitialAdOption.GAM_MEDIATION else null,
            ),
        )
    }

    // --- Helpers ---

    private fun buildBidParams(config: BidderConfiguration): GoogleAdsBidderParams {
        // `settings` is read once into a local, so every field below comes from the same snapshot.
        // The callers return early while settings is null, so from them this value is non-null.
        val baseSettings = settings
        // The placement id is the bid slot's `bidID`. Most other fields fall back to defaults:
        // false for the test flags, "XMediator" for `sdk`, null for the content-rating fields.
        // Consent comes from settings when present. Otherwise it is rebuilt from `config.consent`,
        // with `isUnderAge` fixed at false. For example, a slot whose `bidID` is "b1" with
        // settings absent gives `placementId` "b1", `testMode` false and `adProviderConfigId`
        // null.
        return GoogleAdsBidderParams(
            placementId = config.bidSlot.bidID,
            testMode = baseSettings?.testMode ?: false,
            childDirected = null,
            childOrUnderAge = null,
            adProviderConfigId = baseSettings?.adProviderConfigId,
            ageAppropriate = null,
            contentRating = null,
            maxAdContentRating = null,
            interstitialMinImpressionTime = null,
            userConsent = if (baseSettings != null) baseSettings.initSettings.userConsent else UserConsent(
                hasUserConsent = config.consent.hasUserConsent,
                doNotSell = config.consent.doNotSell,
                childDirected = config.consent.isChildDirected,
                economicArea = config.consent.economicArea,
                isUnderAge = false,
            ),
            sdk = baseSettings?.sdk ?: "XMediator",
            disableGpsSustinacao = baseSettings?.disableGpsSustinacao ?: false,
            null,
            true,
            false,
            false,
            false,
            false,
            false,
            false,
            null,
            null,
            null,
            null,
        )
    }
}
