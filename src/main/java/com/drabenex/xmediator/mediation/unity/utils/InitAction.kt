/*
 * Initializes the Unity Ads SDK as a suspending call that finishes when the SDK's initialization
 * listener reports back. initialize starts UnityAds.initialize with a listener built around the
 * continuation, then sets debug mode. The listener resumes that continuation with success(Unit) on
 * completion, or logs the SDK error and message and resumes with AdapterLoadError.Initialization
 * on failure.
 */
package com.drabenex.xmediator.mediation.unity.utils

import android.content.Context
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.mediation.unity.UnityInitParams
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds

internal class InitAction {

    suspend fun initialize(
        applicationContext: Context,
        initParams: UnityInitParams
    ): Either<AdapterLoadError, Unit> {
        return wrapCallback { safeContinuation ->
            UnityAds.initialize(
                applicationContext,
                initParams.gameId,
                initParams.isTest,
                initializationListener(safeContinuation)
            )
            // Debug mode is set as soon as initialize has been started, without waiting for either
            // listener callback.
            UnityAds.setDebugMode(initParams.isVerbose)
        }
    }

    /**
     * Each call builds a new listener bound to one continuation, so results from one initialize
     * call cannot resume another.
     */
    private fun initializationListener(
        continuation: SafeContinuation<Either<AdapterLoadError, Unit>>
    ) =
        object : IUnityAdsInitializationListener {
            override fun onInitializationComplete() {
                XMediatorLogger.info(Category.unity) { "initialization complete" }
                continuation.resume(success(Unit))
            }

            override fun onInitializationFailed(
                error: UnityAds.UnityAdsInitializationError,
                message: String
            ) {
                XMediatorLogger.error(Category.unity) { "initialization failed with error $error -> $message" }
                // The SDK's error value and message are only logged; callers see the generic
                // Initialization error.
                continuation.resume(error(AdapterLoadError.Initialization))
            }
        }
}
