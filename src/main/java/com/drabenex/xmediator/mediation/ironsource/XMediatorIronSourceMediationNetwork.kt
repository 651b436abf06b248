/*
 * Connects the mediation core to the ironSource SDK, deciding which adapter to build from the
 * request params and pushing consent flags to the SDK before it does so. Initialization goes
 * through one shared IronSourceInitializer. Each ad-adapter factory parses the params with
 * IronSourceLoadParams and builds a bidding adapter when a payload is present, otherwise a
 * non-bidding one. Consent is applied on every initialize and every adapter creation, but the
 * do-not-sell flag is sent only before initialization. The three server-bidder factories all
 * return the same token-fetching adapter, which reads its application context from the
 * initializer's lastInitParams.
 */
package com.drabenex.xmediator.mediation.ironsource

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
import com.drabenex.xmediator.core.domain.prebid.entities.ServerBidderAdapterResponse
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ironsource.bidding.IronSourceBannerBiddingAdapter
import com.drabenex.xmediator.mediation.ironsource.bidding.IronSourceInterstitialBiddingAdapter
import com.drabenex.xmediator.mediation.ironsource.bidding.IronSourceRewardedBiddingAdapter
import com.drabenex.xmediator.mediation.ironsource.init.IronSourceInitializer
import com.drabenex.xmediator.mediation.ironsource.utils.ironSource
import com.ironsource.mediationsdk.IronSource
import com.unity3d.ironsourceads.IronSourceAds
import com.weldedor.android.xmediator.core.api.ConsentUtils
import java.lang.ref.WeakReference

class XMediatorIronSourceMediationNetwork : ServerBidderNetwork, MediationNetwork {
    /**
     * Shared by isInitialized, initialize and the server-bidder adapters, which read its
     * lastInitParams to get the context for the bidding token.
     */
    private val initializer = IronSourceInitializer()

    override suspend fun isInitialized(
        params: Map<String, Any?>,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean> =
        initializer.isInitialized(params, applicationContext)

    override suspend fun initialize(
        params: Map<String, Any?>,
        applicationContext: Context,
        activity: WeakReference<Activity>?
    ): Either<AdapterLoadError, Unit> {
        // Consent metadata is set before the SDK initialize call so the SDK starts with these
        // flags; this is the only place doNotSell is sent.
        setupConsentBeforeInit(Consent.createFrom(params))
        return initializer.initialize(params, applicationContext)
    }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter> {
        // Consent is refreshed on every adapter creation, but doNotSell is not sent again after
        // initialization.
        setupConsentAfterInit(Consent.createFrom(params))
        // A non-null payload marks a bidding response: the bidding adapter gets only instanceId
        // and payload, while the non-bidding adapter receives the whole parsed params. A parse
        // failure passes through mapSuccess unchanged, so no adapter is built.
        return IronSourceLoadParams.createFrom((params as? Map<String, String>) ?: emptyMap()).mapSuccess {
            if (it.payload != null) {
                IronSourceInterstitialBiddingAdapter(activityWeakReference, it.instanceId, it.payload)
            } else {
                IronSourceInterstitialAdapter(activityWeakReference, it)
            }
        }
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> {
        setupConsentAfterInit(Consent.createFrom(params))
        // Same selection as for interstitials: a payload picks the rewarded bidding adapter, and
        // its absence picks the non-bidding rewarded adapter.
        return IronSourceLoadParams.createFrom((params as? Map<String, String>) ?: emptyMap()).mapSuccess {
            if (it.payload != null) {
                IronSourceRewardedBiddingAdapter(activityWeakReference, it.instanceId, it.payload)
            } else {
                IronSourceRewardedAdapter(activityWeakReference, it)
            }
        }
    }

    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, BannerAdapter> {
        setupConsentAfterInit(Consent.createFrom(params))
        // Same payload-based selection as above, and the requested bannerSize is passed to both
        // banner variants.
        return IronSourceLoadParams.createFrom((params as? Map<String, String>) ?: emptyMap()).mapSuccess {
            if (it.payload != null) {
                IronSourceBannerBiddingAdapter(activityWeakReference, it.instanceId, it.payload, bannerSize)
            } else {
                IronSourceBannerAdapter(activityWeakReference, it, bannerSize)
            }
        }
    }

    /**
     * Each call builds a new anonymous adapter, and video, interstitial and banner all share the
     * same token logic.
     */
    override fun createVideoServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> =
        success(createServerBidderAdapter())

    override fun createInterstitialServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> =
        success(createServerBidderAdapter())

    override fun createBannerServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> =
        success(createServerBidderAdapter())

    private fun createServerBidderAdapter(): ServerBidderAdapter = object : ServerBidderAdapter {
        override suspend fun getServerParams(): Either<AdapterLoadError, ServerBidderAdapterResponse> {
            // The context comes from the last initialize call. Before any initialize,
            // lastInitParams is null and the SDK is called with a null context.
            val token = IronSource.getISDemandOnlyBiddingData(initializer.lastInitParams?.applicationContext)
            // A null or blank token, such as "" or "  ", is reported as
            // AdapterLoadError.Initialization instead of sending an empty buyer_uid keyword.
            return if (token.isNullOrBlank()) {
                error(AdapterLoadError.Initialization)
            } else {
                success(
                    ServerBidderAdapterResponse(
                        keywords = mapOf(
                            "buyer_uid" to token
                        )
                    )
                )
            }
        }
    }

    /**
     * Runs before initialize. It sets device consent first, then the doNotSell and child-directed
     * flags, and each step is skipped when its value is null.
     */
    private fun setupConsentBeforeInit(consent: Consent) {
        setHasUserConsentFromDeviceSettings()

        setDoNotSell(consent.doNotSell)

        setIsChildDirected(consent.isChildDirected)
    }

    /**
     * Runs after initialize. It repeats device consent and the child-directed flags but leaves
     * doNotSell as it was set during initialization.
     */
    private fun setupConsentAfterInit(consent: Consent) {
        setHasUserConsentFromDeviceSettings()

        setIsChildDirected(consent.isChildDirected)
    }

    /**
     * A null value leaves the SDK's current consent state untouched.
     */
    private fun setHasUserConsent(hasUserConsent: Boolean?) {
        if (hasUserConsent != null) {
            IronSourceAds.setConsent(hasUserConsent)
        }
    }

    private fun setDoNotSell(doNotSell: Boolean?) {
        if (doNotSell != null)
            // The SDK metadata takes string values, so the Boolean is sent as "true" or "false".
            IronSourceAds.setMetaData("do_not_sell", if (doNotSell) "true" else "false")
    }

    private fun setIsChildDirected(isChildDirected: Boolean?) {
        if (isChildDirected != null) {
            // One child-directed value drives two metadata keys, so true sets both
            // is_child_directed and is_deviceid_optout to "true".
            IronSourceAds.setMetaData("is_child_directed", if (isChildDirected) "true" else "false")
            IronSourceAds.setMetaData("is_deviceid_optout", if (isChildDirected) "true" else "false")
        }
    }

    /**
     * Reads consent for Consent.acVendorId through ConsentUtils and forwards it to the SDK. When
     * acVendorId is null, no consent is set and the log line holds only the prefix.
     */
    private fun setHasUserConsentFromDeviceSettings() {
        val logBuilder = StringBuilder("Setting setHasUserConsent of vendorId:")

        Consent.acVendorId?.let { vendorId ->
            logBuilder.append(" ${vendorId}")
            val hasUserConsent = ConsentUtils.hasAcConsent(vendorId)
            logBuilder.append(" with value: $hasUserConsent")
            setHasUserConsent(hasUserConsent)
        }

        // The debug line is logged in both cases; with a vendor id it ends with the id and the
        // consent value that was sent.
        XMediatorLogger { ironSource debug logBuilder.toString() }
    }
}
