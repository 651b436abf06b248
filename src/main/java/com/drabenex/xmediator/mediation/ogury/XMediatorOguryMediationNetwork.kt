/*
 * Connects Ogury to the mediation core. It parses raw string maps into OguryInitParams or
 * OguryLoadParams, pushes consent data into the Ogury SDK, starts the SDK, and builds interstitial
 * and rewarded adapters. initialize suspends on Ogury.start and records the params in the shared
 * SingleInit only when the start succeeds, and isInitialized checks later params against that
 * record. Each adapter factory applies consent again before it parses the load params.
 */
package com.drabenex.xmediator.mediation.ogury

import android.app.Activity
import android.app.Application
import android.content.Context

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.wrapCallback
import com.ogury.core.OguryError
import com.ogury.sdk.Ogury
import com.ogury.sdk.OguryOnStartListener

import java.lang.ref.WeakReference
import kotlin.coroutines.coroutineContext

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ogury.utils.ogury

class XMediatorOguryMediationNetwork : MediationNetwork {

    /**
     * This is the network's only shared state. It is written by initialize and read by
     * isInitialized.
     */
    private val initOrchestrator: SingleInit = SingleInit()

    /**
     * A null params map reaches createFrom as null here, while initialize and the adapter
     * factories swap in an empty map instead.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun isInitialized(
        params: Map<String, Any?>?,
        applicationContext: Context,
    ): Either<AdapterLoadError, Boolean> =
        when (val initParamsEither = OguryInitParams.createFrom(params as? Map<String, String>)) {
            is Either.Error -> error(initParamsEither.error)
            is Either.Success -> initOrchestrator.isInitializedFor(initParamsEither.value)
        }

    @Suppress("UNCHECKED_CAST")
    override suspend fun initialize(
        params: Map<String, Any?>?,
        applicationContext: Context,
        activity: WeakReference<Activity>?
    ): Either<AdapterLoadError, Unit> =
        when (
            val initParamsEither = OguryInitParams.createFrom(params as? Map<String, String> ?: emptyMap())
        ) {
            is Either.Error -> error(initParamsEither.error)
            is Either.Success -> {
                val initParams = initParamsEither.value
                // Consent is applied before Ogury.start, so the privacy settings are already in
                // place when the SDK begins.
                updateConsent(applicationContext, Consent.createFrom(params))
                // The coroutine suspends until one of the two listener callbacks resumes the
                // continuation with a success or an Initialization error.
                wrapCallback(coroutineContext) { continuation: SafeContinuation<Either<AdapterLoadError, Unit>> ->
                    Ogury.start(
                        applicationContext.applicationContext,
                        initParams.assetKey,
                        object : OguryOnStartListener {
                            override fun onFailed(error: OguryError) {
                                XMediatorLogger.error(Category.ogury) { "Init failed: $error" }
                                continuation.resume(error(AdapterLoadError.Initialization))
                            }

                            override fun onStarted() {
                                XMediatorLogger.info(Category.ogury) { "Init success" }
                                // Params are recorded only on onStarted, so a failed start leaves
                                // the earlier record as it was, and isInitialized keeps answering
                                // from that state.
                                initOrchestrator.wasInitializedWith(initParams)
                                continuation.resume(success(Unit))
                            }
                        }
                    )
                }
            }
        }

    @Suppress("UNCHECKED_CAST")
    override suspend fun createInterstitialAdapter(
        params: Map<String, Any?>?,
        application: Application,
        activityWeakReference: WeakReference<Activity>?
    ): Either<AdapterLoadError.InvalidConfiguration, InterstitialAdapter> {
        // Consent is updated before the params are parsed, so it is applied even when createFrom
        // returns an InvalidConfiguration error.
        updateConsent(application, Consent.createFrom(params))

        return when (val loadParamsEither = OguryLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
            is Either.Error -> error(loadParamsEither.error)
            is Either.Success -> success(OguryInterstitialAdapter(loadParamsEither.value, application))
        }
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun createRewardedAdapter(
        params: Map<String, Any?>?,
        application: Application,
        activityWeakReference: WeakReference<Activity>?
    ): Either<AdapterLoadError, RewardedAdapter> {
        updateConsent(application, Consent.createFrom(params))

        return when (val loadParamsEither = OguryLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
            is Either.Error -> error(loadParamsEither.error)
            is Either.Success -> success(OguryRewardedAdapter(loadParamsEither.value, application))
        }
    }

    private fun updateConsent(
        context: Context,
        consent: Consent
    ) {
        // Both opt-out keys get the same value, and only when doNotSell is present. A null value
        // leaves whatever was set before.
        if (consent.doNotSell != null) {
            Ogury.setPrivacyData(context, "us_optout", consent.doNotSell)
            Ogury.setPrivacyData(context, "us_optout_partner", consent.doNotSell)
        }

        // The child treatment is applied on every call, and a missing isChildDirected value still
        // sends a code.
        Ogury.applyChildPrivacy(consent.getOguryChildTreatment())
    }

    // Maps the child-directed flag to Ogury's child privacy treatment code.
    private fun Consent.getOguryChildTreatment(): Int =
        when (isChildDirected) {
            true -> 2
            false -> 1
            else -> 0
        }
}
