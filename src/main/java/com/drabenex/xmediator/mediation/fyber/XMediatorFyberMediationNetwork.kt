/*
 * Connects the mediation layer to the Fyber (InneractiveAdManager) SDK. Each entry point first
 * parses the raw params map into FyberInitParams or FyberLoadParams, and a parse error is returned
 * unchanged. initialize turns the SDK's callback-based startup into a suspending call. On success
 * it optionally clears stored consent, pushes the current consent, and records the params in
 * initOrchestrator, which isInitialized later queries. Each adapter factory pushes consent again
 * before it builds its adapter.
 */
package com.drabenex.xmediator.mediation.fyber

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
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.fyber.utils.fyber
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener
import com.weldedor.android.xmediator.core.api.ConsentUtils
import java.lang.ref.WeakReference
import kotlin.coroutines.coroutineContext

class XMediatorFyberMediationNetwork : MediationNetwork {

    /**
     * Records the params of a successful initialization; isInitialized asks it whether a given
     * parameter set has been initialized.
     */
    private val initOrchestrator = SingleInit()

    override suspend fun isInitialized(params: Map<String, Any>, applicationContext: Context): Either<AdapterLoadError,Boolean> {
        // A parse error returns before the orchestrator is consulted, so malformed params never
        // reach the SDK.
        return when (val initParams = FyberInitParams.createFrom(params)) {
            is Either.Error -> error(initParams.error)
            is Either.Success -> initOrchestrator.isInitializedFor(initParams.value)
        }
    }

    override suspend fun initialize(params: Map<String, Any>, applicationContext: Context, activity: WeakReference<Activity>): Either<AdapterLoadError, Unit> {
        return when (val initParams = FyberInitParams.createFrom(params)) {
            is Either.Error -> error(initParams.error)
            is Either.Success -> initializeFyber(applicationContext, initParams.value)
        }
    }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
    ): Either<AdapterLoadError, InterstitialAdapter> {
        return when (val adapterParams = FyberLoadParams.createFrom(params)) {
            is Either.Error -> error(adapterParams.error)
            is Either.Success -> {
                val loadParams = adapterParams.value
                // Consent is pushed again each time an adapter is created, so any change made
                // after initialize reaches the SDK before this adapter loads.
                updateConsentInformation(loadParams.consent)
                success(FyberFullscreenAdapter(loadParams))
            }
        }
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> {
        return when (val adapterParams = FyberLoadParams.createFrom(params)) {
            is Either.Error -> error(adapterParams.error)
            is Either.Success -> {
                val loadParams = adapterParams.value
                updateConsentInformation(loadParams.consent)
                // Rewarded reuses the same fullscreen adapter class as interstitial, built from
                // the same load params.
                success(FyberFullscreenAdapter(loadParams))
            }
        }
    }

    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
    ): Either<AdapterLoadError, BannerAdapter> {
        return when (val adapterParams = FyberLoadParams.createFrom(params)) {
            is Either.Error -> error(adapterParams.error)
            is Either.Success -> {
                val loadParams = adapterParams.value
                updateConsentInformation(loadParams.consent)
                // Only the banner adapter also receives the Application.
                success(FyberBannerAdapter(loadParams, application))
            }
        }
    }

    private suspend fun initializeFyber(
        applicationContext: Context,
        fyberInitParams: FyberInitParams
    ): Either<AdapterLoadError, Unit> {
        // wrapCallback suspends until the SDK listener resumes the continuation. Each branch of
        // the status check resumes it exactly once, either with success or with
        // AdapterLoadError.Initialization.
        return wrapCallback(coroutineContext) { continuation ->
            InneractiveAdManager.initialize(
                applicationContext,
                fyberInitParams.appId
            ) { initStatus ->
                if (initStatus == OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY) {
                    XMediatorLogger.debug(Category.fyber) { "Initialization: ${initStatus.name}" }
                    // Clearing runs before the update, so when resetConsent is set the cleared
                    // GDPR and US privacy data are replaced by the current values.
                    resetConsent(fyberInitParams)
                    updateConsentInformation(fyberInitParams.consent)
                    // Only the success branch records the params, so after a failed status
                    // isInitializedFor has no record of them.
                    initOrchestrator.wasInitializedWith(fyberInitParams)
                    continuation.resume(success(Unit))
                } else {
                    XMediatorLogger.error(Category.fyber) { "Initialization: error ${initStatus.name}" }
                    continuation.resume(error(AdapterLoadError.Initialization))
                }
            }
        }
    }

    /**
     * Both clear calls are deprecated in the SDK, and the annotation silences the warnings.
     */
    @Suppress("DEPRECATION")
    private fun resetConsent(fyberInitParams: FyberInitParams) {
        // Stored consent is cleared only when the init params ask for it.
        if (!fyberInitParams.resetConsent) return
        InneractiveAdManager.clearGdprConsentData()
        InneractiveAdManager.clearUSPrivacyString()
    }

    private fun updateConsentInformation(consent: Consent) {
        // The TC string is set only when ConsentUtils returns one; a null leaves whatever string
        // the SDK already holds.
        updateThroughConsentResolver()
        updateCCPAStatus(consent = consent.doNotSell)
        updateCOPPAStatus(isChildDirected = consent.isChildDirected)
    }

    // IAB US Privacy string: version, notice given, opt-out of sale, LSPA covered
    private fun updateCCPAStatus(consent: Boolean?) {
        // A null doNotSell leaves all three flags unknown, true marks opt-out of sale, and false
        // marks no opt-out.
        when (consent) {
            null -> InneractiveAdManager.setUSPrivacyString("1---")
            true -> InneractiveAdManager.setUSPrivacyString("1YY-")
            false -> InneractiveAdManager.setUSPrivacyString("1YN-")
        }
    }

    private fun updateCOPPAStatus(isChildDirected: Boolean?) {
        // Only true makes a call. False or null make none, so nothing here withdraws an earlier
        // COPPA marking.
        if (isChildDirected == true) {
            InneractiveAdManager.currentAudienceAppliesToCoppa()
        }
    }

    private fun updateThroughConsentResolver() {
        logConsent()
        ConsentUtils.getTcString()?.let { tcString ->
            InneractiveAdManager.setGdprConsentString(tcString)
        }
    }

    /**
     * Builds a log line only. For vendor id 42 with consent granted, it reads "Consent status of
     * vendorId: 42 with value: true".
     */
    private fun logConsent() {
        StringBuilder().apply {
            append("Consent status of vendorId:")
            // With no vendor id, only the prefix is logged. With an id but a null consent lookup,
            // the value suffix is left off.
            Consent.tcfVendorId?.let { vendorId ->
                append(" $vendorId")
                ConsentUtils.hasTcConsent(vendorId)?.let { hasTcConsent ->
                    append(" with value: $hasTcConsent")
                }
            }
            XMediatorLogger.debug(Category.fyber) { toString() }
        }
    }

}
