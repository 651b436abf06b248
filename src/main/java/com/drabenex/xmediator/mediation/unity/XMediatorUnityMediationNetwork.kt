/*
 * Exposes Unity Ads to the mediator as both a waterfall network and a server-bidding network. Raw
 * parameter maps are parsed into init or load params, and a parse error is returned unchanged as
 * the Either error. Initialization runs InitAction and records the params in a SingleInit only
 * when it succeeds, and isInitialized asks that same SingleInit. Before each initialization check,
 * isInitialized writes the privacy flags into Unity MetaData. Interstitial and rewarded requests
 * both get a UnityFullscreenAdapter; banners get a UnityBannerAdapter with the size and activity
 * reference. Bidder adapters come from a fresh BidderTokenProvider per call.
 */
package com.drabenex.xmediator.mediation.unity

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
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.unity.utils.BidderTokenProvider
import com.drabenex.xmediator.mediation.unity.utils.InitAction
import com.drabenex.xmediator.mediation.unity.utils.unity
import com.unity3d.ads.AdFormat
import com.unity3d.ads.metadata.MetaData
import com.weldedor.android.xmediator.core.api.ConsentUtils
import java.lang.ref.WeakReference

class XMediatorUnityMediationNetwork : MediationNetwork, ServerBidderNetwork {
    /**
     * Per network instance; written only by a successful initialize and read by isInitialized.
     */
    private val initOrchestrator = SingleInit()

    override suspend fun isInitialized(
        params: Map<String, Any?>?,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean> {
        // Runs before the init params are validated, so consent is updated even when the function
        // then returns a parse error.
        setupConsent(applicationContext, Consent.createFrom(params))
        return when (val initParamsResult = UnityInitParams.createFrom(params)) {
            is Either.Error -> error(initParamsResult.error)
            is Either.Success -> initOrchestrator.isInitializedFor(initParamsResult.value)
        }
    }

    override suspend fun initialize(
        params: Map<String, Any?>?,
        applicationContext: Context,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> {
        // Invalid params return early, so InitAction never runs.
        val initParams = when (val initParamsResult = UnityInitParams.createFrom(params)) {
            is Either.Error -> return error(initParamsResult.error)
            is Either.Success -> initParamsResult.value
        }

        val initResult = InitAction().initialize(
            applicationContext = applicationContext,
            initParams = initParams
        )

        return when (initResult) {
            is Either.Error -> return error(initResult.error)
            is Either.Success -> success(initResult.value.also { initOrchestrator.wasInitializedWith(initParams) })
        }
    }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any?>?,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter> =
        when (val loadParamsResult = UnityLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
            is Either.Error -> error(loadParamsResult.error)
            is Either.Success -> success(UnityFullscreenAdapter(loadParamsResult.value))
        }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any?>?,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> =
        when (val loadParamsResult = UnityLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
            is Either.Error -> error(loadParamsResult.error)
            is Either.Success -> success(UnityFullscreenAdapter(loadParamsResult.value))
        }

    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any?>?,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, BannerAdapter> =
        when (val loadParamsResult = UnityLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
            is Either.Error -> error(loadParamsResult.error)
            is Either.Success -> success(UnityBannerAdapter(bannerSize, loadParamsResult.value, activityWeakReference))
        }

    override fun createBannerServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> =
        success(BidderTokenProvider().createServerBidderToken(AdFormat.BANNER))

    override fun createVideoServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> =
        success(BidderTokenProvider().createServerBidderToken(AdFormat.REWARDED))

    override fun createInterstitialServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> =
        success(BidderTokenProvider().createServerBidderToken(AdFormat.INTERSTITIAL))

    private fun setupConsent(context: Context, consent: Consent) {
        // One MetaData is shared by all keys below, and each set is followed by its own commit.
        val gdprMetadata = MetaData(context)

        updateWithConsentResolver(gdprMetadata)

        consent.doNotSell?.let {
            // Inverted: doNotSell true writes privacy.consent false; a null doNotSell writes
            // nothing.
            gdprMetadata.set("privacy.consent", !it)
            gdprMetadata.commit()
        }

        consent.isChildDirected?.let {
            // A null isChildDirected leaves user.nonbehavioral unset.
            gdprMetadata.set("user.nonbehavioral", it)
            gdprMetadata.commit()
        }
    }

    private fun updateWithConsentResolver(metadata: MetaData) {
        val details = StringBuilder("Setting setHasUserConsent of vendorId:")
        // With no vendor id, only the bare prefix is logged and gdpr.consent is left unset.
        Consent.acVendorId?.let { vendorId ->
            details.append(" $vendorId")
            val hasAcConsent = ConsentUtils.hasAcConsent(vendorId)
            details.append(" with value: $hasAcConsent")
            setHasUserConsentLegacy(hasAcConsent, metadata)
        }
        XMediatorLogger.debug(Category.unity) { details.toString() }
    }

    private fun setHasUserConsentLegacy(hasUserConsent: Boolean?, metadata: MetaData) {
        // A null consent value writes and commits nothing.
        hasUserConsent?.let {
            metadata.set("gdpr.consent", it)
            metadata.commit()
        }
    }
}
