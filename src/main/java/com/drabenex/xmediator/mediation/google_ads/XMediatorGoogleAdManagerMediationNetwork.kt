/*
 * Connects the mediation layer to Google's ad SDK through helper objects that do the actual work.
 * initialize parses init params, registers test devices, and hands off to GoogleAdsInitializer,
 * whose shared flag isInitialized reports. Each of the five adapter factories follows one pattern.
 * It parses BidderParams and returns early on a parse error. It then applies test devices and the
 * app id against the Application, and wraps the params in a format-specific adapter. That adapter
 * gets an AdLogger keyed by ad unit, instance and placement ids.
 */
package com.drabenex.xmediator.mediation.google_ads

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.appopen.AppOpenAdapter
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.native_.NativeAdapter
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.mediation.google_ads.internal.AdLogger
import com.drabenex.xmediator.mediation.google_ads.internal.BidderParams
import com.drabenex.xmediator.mediation.google_ads.internal.GoogleAdsInitializer
import com.drabenex.xmediator.mediation.google_ads.internal.GoogleAdsLogTag
import com.drabenex.xmediator.mediation.google_ads.internal.GoogleAdsSdkSetup
import com.drabenex.xmediator.mediation.google_ads.internal.GoogleAppOpenAdapter
import com.drabenex.xmediator.mediation.google_ads.internal.GoogleBannerAdapter
import com.drabenex.xmediator.mediation.google_ads.internal.GoogleInitParams
import com.drabenex.xmediator.mediation.google_ads.internal.GoogleInterstitialAdapter
import com.drabenex.xmediator.mediation.google_ads.internal.GoogleNativeAdapter
import com.drabenex.xmediator.mediation.google_ads.internal.GoogleRewardedAdapter
import java.lang.ref.WeakReference

class XMediatorGoogleAdManagerMediationNetwork : MediationNetwork {

    override suspend fun initialize(
        params: Map<String, Any>,
        applicationContext: Context,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> {
        // createFrom here yields the params directly rather than an Either, so this path has no
        // parse-error branch.
        val initParams = GoogleInitParams.createFrom(params)
        // Test device ids are registered before the initializer runs.
        GoogleAdsSdkSetup.setup(initParams.settings.testDeviceIds)
        return GoogleAdsInitializer.initialize(applicationContext, initParams)
    }

    override suspend fun isInitialized(
        params: Map<String, Any>,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean> {
        // The params are ignored; the answer is the single flag held by GoogleAdsInitializer, the
        // same for every caller.
        return success(GoogleAdsInitializer.isSdkInitialized)
    }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter> {
        // A parse error returns at once, so neither setup call runs and no adapter is created.
        val initParams = when (val result = BidderParams.createFrom(params)) {
            is Either.Error -> return error(result.error)
            is Either.Success -> result.value.also { bidToken ->
                GoogleAdsSdkSetup.setup(bidToken.settings.testDeviceIds)
                // Both setup overloads run on every adapter creation, not only in initialize. The
                // test device list comes first, then the app id with the Application.
                GoogleAdsSdkSetup.setup(bidToken.appId, application)
            }
        }

        // The AdLogger carries the ad unit, instance and placement ids, which tie this adapter's
        // log lines to one slot.
        return success(
            GoogleInterstitialAdapter(
                initParams,
                application,
                AdLogger(tag = GoogleAdsLogTag.tag, initParams.adUnitId, initParams.instanceId, initParams.placementId),
                activityWeakReference
            )
        )
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> {
        // The same parse-then-setup sequence as interstitial; an error returns before any setup.
        val initParams = when (val result = BidderParams.createFrom(params)) {
            is Either.Error -> return error(result.error)
            is Either.Success -> result.value.also { bidToken ->
                GoogleAdsSdkSetup.setup(bidToken.settings.testDeviceIds)
                GoogleAdsSdkSetup.setup(bidToken.appId, application)
            }
        }

        // The rewarded adapter gets the same arguments as the interstitial one.
        return success(
            GoogleRewardedAdapter(
                initParams,
                application,
                AdLogger(tag = GoogleAdsLogTag.tag, initParams.adUnitId, initParams.instanceId, initParams.placementId),
                activityWeakReference
            )
        )
    }

    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, BannerAdapter> {
        // The same parse-then-setup sequence; bannerSize is not checked here and is passed
        // straight to the adapter.
        val initParams = when (val result = BidderParams.createFrom(params)) {
            is Either.Error -> return error(result.error)
            is Either.Success -> result.value.also { bidToken ->
                GoogleAdsSdkSetup.setup(bidToken.settings.testDeviceIds)
                GoogleAdsSdkSetup.setup(bidToken.appId, application)
            }
        }

        // Banner is the only factory whose adapter also takes the requested size, as its first
        // argument.
        return success(
            GoogleBannerAdapter(
                bannerSize,
                initParams,
                application,
                AdLogger(tag = GoogleAdsLogTag.tag, initParams.adUnitId, initParams.instanceId, initParams.placementId),
                activityWeakReference
            )
        )
    }

    override suspend fun createNativeAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, NativeAdapter> {
        // The same parse-then-setup sequence; a parse error skips setup.
        val initParams = when (val result = BidderParams.createFrom(params)) {
            is Either.Error -> return error(result.error)
            is Either.Success -> result.value.also { bidToken ->
                GoogleAdsSdkSetup.setup(bidToken.settings.testDeviceIds)
                GoogleAdsSdkSetup.setup(bidToken.appId, application)
            }
        }

        return success(
            GoogleNativeAdapter(
                initParams,
                application,
                AdLogger(tag = GoogleAdsLogTag.tag, initParams.adUnitId, initParams.instanceId, initParams.placementId),
                activityWeakReference
            )
        )
    }

    override suspend fun createAppOpenAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, AppOpenAdapter> {
        // App-open follows the same sequence; an error returns before any setup call.
        val initParams = when (val result = BidderParams.createFrom(params)) {
            is Either.Error -> return error(result.error)
            is Either.Success -> result.value.also { bidToken ->
                GoogleAdsSdkSetup.setup(bidToken.settings.testDeviceIds)
                GoogleAdsSdkSetup.setup(bidToken.appId, application)
            }
        }

        // The app-open adapter gets the same arguments as interstitial and rewarded.
        return success(
            GoogleAppOpenAdapter(
                initParams,
                application,
                AdLogger(tag = GoogleAdsLogTag.tag, initParams.adUnitId, initParams.instanceId, initParams.placementId),
                activityWeakReference
            )
        )
    }

}
