/*
 * Connects the mediation core to the Facebook Audience Network SDK: it starts the SDK through a
 * callback that is turned into a suspend result, and builds interstitial, rewarded, banner and
 * server-bidding adapters. The initialize method and the three load-adapter creators first turn
 * away child-directed requests with a RequestFailed error, before any parsing or SDK call.
 * Initialization also launches a background job that prepares the shared bidder token cache, and
 * each server bidder adapter is handed this network instance. Adapter creation parses the string
 * parameters, sets the SDK's global test-mode flag, then wraps the parameters in the matching
 * adapter.
 */
package com.drabenex.xmediator.mediation.facebook

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderNetwork
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.facebook.utils.BidderTokenProviderCache
import com.drabenex.xmediator.mediation.facebook.utils.facebook
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import java.lang.ref.WeakReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class XMediatorFacebookMediationNetwork : ServerBidderNetwork, MediationNetwork {

    /**
     * The SupervisorJob keeps a failed prefetch from cancelling the scope, so later launches still
     * run, and the IO dispatcher keeps the token work off the caller's thread.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Filled by the job that initialize launches; it is public, so objects holding this network
     * can read it.
     */
    val bidderTokenProviderCache = BidderTokenProviderCache()

    override suspend fun isInitialized(params: Map<String, Any>, applicationContext: Context): Either<AdapterLoadError, Boolean> {
        // Reads the SDK's own state and always answers through the success branch.
        return AudienceNetworkAds.isInitialized(applicationContext).success()
    }

    override suspend fun initialize(params: Map<String, Any?>, applicationContext: Context, activity: WeakReference<Activity>): Either<AdapterLoadError, Unit> {
        // The check comes first, so a child-directed request neither parses parameters nor starts
        // the token prefetch.
        if (params.isChildDirected()) return requestFailed()

        // The cast checks only that the value is a Map; its entries are not checked to be strings
        // at this point.
        @Suppress("UNCHECKED_CAST")
        val initParams = FacebookInitParams.createFrom(params as? Map<String, String>)

        // The job is not awaited and starts before parameters are checked, so it runs even if
        // parsing fails below; the cache is initialized with the context before a token is
        // fetched.
        coroutineScope.launch {
            // Prefetch a bidder token in the background
            bidderTokenProviderCache.initialize(applicationContext)
            bidderTokenProviderCache.fetchBidderToken()
        }

        // An invalid parameter set short-circuits here with the parse error, and the SDK is then
        // never started.
        return initParams
            .flatMap { initializeFacebook(it, applicationContext) }
    }

    override fun createVideoServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> {
        // Each server bidder factory builds a new adapter around this network and never returns an
        // error.
        return createServerBidderAdapter().success()
    }

    override fun createInterstitialServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> {
        return createServerBidderAdapter().success()
    }

    override fun createBannerServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> {
        return createServerBidderAdapter().success()
    }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter> {
        // Same child-directed rule as initialize, applied before any parameters are read.
        if (params.isChildDirected()) return requestFailed()

        // Test mode is set through the SDK's static settings, so the value from the most recently
        // created adapter applies to every format.
        @Suppress("UNCHECKED_CAST")
        return FacebookLoadParams.createFrom((params as? Map<String, String> ?: emptyMap()))
            .doOnSuccess { setTestMode(it) }
            .map { FacebookInterstitialAdapter(application, it) }
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> {
        if (params.isChildDirected()) return requestFailed()

        @Suppress("UNCHECKED_CAST")
        return FacebookLoadParams.createFrom((params as? Map<String, String> ?: emptyMap()))
            .doOnSuccess { setTestMode(it) }
            .map { FacebookRewardedAdapter(application, it) }
    }

    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, BannerAdapter> {
        if (params.isChildDirected()) return requestFailed()

        @Suppress("UNCHECKED_CAST")
        return FacebookLoadParams.createFrom((params as? Map<String, String> ?: emptyMap()))
            .doOnSuccess { setTestMode(it) }
            .map { FacebookBannerAdapter(application, it) }
    }

    /**
     * Suspends until the SDK's init listener resumes the continuation with either a success or an
     * Initialization error.
     */
    private suspend fun initializeFacebook(initParams: FacebookInitParams, applicationContext: Context): Either<AdapterLoadError.Initialization, Unit> =
        wrapCallback(coroutineContext) { safeContinuation ->
            initializeFacebookSdk(applicationContext, initParams, safeContinuation) }

    private fun initializeFacebookSdk(
        context: Context,
        params: FacebookInitParams,
        safeContinuation: SafeContinuation
    ) {
        // The placement ids and the mediation name from the init parameters go to the SDK before
        // initialize starts it.
        AudienceNetworkAds.buildInitSettings(context)
            .withPlacementIds(params.placementIds.toList())
            .withMediationService(params.mediationName)
            .withInitListener { result ->
                safeContinuation.resume(
                    if (result.isSuccess) {
                        XMediatorLogger.debug(Category.facebook) { "Initialization success" }
                        Unit.success()
                    } else {
                        // The SDK's message is logged here, while the caller only gets the bare
                        // Initialization error.
                        XMediatorLogger.error(Category.facebook) { "Initialization: error ${result.message} $result." }
                        AdapterLoadError.Initialization.error()
                    }
                )
            }
            .initialize()
    }

    private fun createServerBidderAdapter(): ServerBidderAdapter = FacebookServerBidderAdapter(this)

    private fun setTestMode(loadParams: FacebookLoadParams) {
        AdSettings.setTestMode(loadParams.isTest)
    }

    /**
     * Code 100200 with reason coppa_not_supported is the single error returned for every
     * child-directed rejection.
     */
    private fun requestFailed() =
        AdapterLoadError.RequestFailed(100200, "coppa_not_supported", "Is child directed set to true but not supported by the network").error()

    private fun Map<String, Any?>.isChildDirected(): Boolean {
        // Only a Boolean true counts; a missing key, false, or a string such as "true" all read as
        // not child-directed.
        return this["com_weldedor_xmediator_is_child_directed"] == true
    }
}
