/*
 * Runs one SDK startup pass as a suspending sequence: it waits on a startup gate, hands the data
 * store, consent and user properties to collaborators held by the Initializer, then builds and
 * sends an initialization request. The Either result picks one of two paths. On failure it logs,
 * starts error tracking, reports the error through the init callback and returns, so the mediation
 * callback is never reached. On success it applies logging, settings, tracking, ad quality,
 * purchase and feature setup, reports success, then waits for adapters and reports per-network
 * results. Both callbacks run on the main dispatcher, and the init callback always comes first.
 */
package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.api.entities.MediationResult
import com.drabenex.xmediator.core.api.entities.NetworkInitResult
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityServiceConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.debug.DeveloperSettingsHelper
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Holds one initialization attempt; on a given run the init callback fires exactly once, and the
 * mediation callback fires once only if init succeeds.
 */
internal class InitializationCoroutine(
    private val initializer: Initializer,
    private val settings: InitSettings,
    private val initCallback: (InitResult) -> Unit,
    private val mediationCallback: (MediationResult) -> Unit,
) {
    suspend fun run() {
        // Suspends until the startup gate opens; no step below, including the data store wiring,
        // runs before that.
        initializer.startupGate.await()

        initializer.lifecycle.subscribeToLifecycleEvents()
        initializer.debuggerState.setDataStore(initializer.dataStore)
        DeveloperSettingsHelper.setDataStore(initializer.dataStore)
        initializer.consentSaver.attachDataStore(initializer.dataStore)
        // A null consent or null user properties simply skips that step.
        settings.consentInformation?.let { consent -> initializer.consentSaver.save(consent) }

        settings.userProperties?.let { props ->
            initializer.userPropertiesHolder.update(props)
        }

        initializer.bootstrap.ensureLoaded()

        initializer.analyticsSession.start()

        // The request is built only after bootstrap and the analytics session have started, and it
        // is recorded in the debugger state before it is sent.
        val request = initializer.requestFactory.create()
        initializer.debuggerState.setInitializationRequest(request)

        val result = initializer.initialize(request)
        // The saved child-directed flag is cleared after the request returns, whether or not
        // initialization succeeded.
        if (XMediatorToggles.isCleanSavedIsChildDirectedEnabled) {
            initializer.consentSaver.clearSavedIsChildDirected()
        }
        if (XMediatorToggles.isDebuggerSuiteEnabled) {
            initializer.debuggerState.setAppDetails(initializer.appDetails)
        }
        // The when yields the success payload as event; the Error branch returns from run, so
        // everything after it sees only a successful result.
        val event = when (result) {
            // Failed init: report the error to the caller and stop here.
            is Either.Error -> {
                if (!initializer.loggingPolicy.isDisabled()) {
                    XMediatorLogger.startWithInitFailed()
                }
                initializer.networkInitTracker.onInitFailure()
                if (XMediatorToggles.trackingErrorEnabled) {
                    initializer.trackingRegistry.start()
                    initializer.trackingReporter.start()
                    initializer.trackingDispatcher.start()
                }
                val initError = result.error
                if (XMediatorToggles.isDebuggerSuiteEnabled) {
                    initializer.debuggerState.setInitializationResult(initError.error())
                }
                XMediatorLogger.error(InitializationLog.TAG) { describeInitFailure(initError) }
                withContext(initializer.dispatchers.main) { initCallback(initError) }
                return
            }
            is Either.Success -> {
                // The device counts as a test device when the response says so or when
                // forceTestDevice is set; for example, isTestDevice=false with the toggle on gives
                // true.
                initializer.testDeviceConfig.update(
                    TestDeviceConfig(isAppTestDevice = result.value.isTestDevice || XMediatorToggles.forceTestDevice),
                )
                result.value
            }
        }
        if (!initializer.loggingPolicy.isDisabled()) {
            XMediatorLogger.startWith(
                settings.loggerStartParams().first,
                settings.loggerStartParams().second,
                event.loggingConfig,
            )
        }
        initializer.runPostInitTasks()
        initializer.applySettings(settings, event)
        if (XMediatorToggles.trackingErrorEnabled) {
            initializer.trackingRegistry.start()
            initializer.trackingReporter.start()
            initializer.trackingDispatcher.start()
        }
        XMediatorLogger.info(InitializationLog.TAG) { successMessage() }

        initializer.networkInitTracker.onInitSuccess(event.networkSettings)
        initializer.placements.save(event.placements)
        val analyticsConfig = event.analyticsConfig
        // Analytics is configured only when the response carries a config and logging is not
        // disabled.
        if (analyticsConfig != null && !initializer.loggingPolicy.isDisabled()) {
            initializer.analyticsSession.configure(analyticsConfig)
        }
        initializer.applyConfiguration(event)
        val adQualityConfig = event.adQualityConfig
        if (adQualityConfig != null) {
            // Ad quality starts only when a config is present; a timeout of 1500 milliseconds, for
            // example, becomes a 1.5 second Duration.
            initializer.adQualityService.start(
                context = initializer.application,
                configuration =
                    AdQualityServiceConfiguration(
                        adQualityConfig.key,
                        adQualityConfig.name,
                        adQualityConfig.params,
                        event.adQualityTimeoutMillis.milliseconds,
                    ),
                userPropertiesHolder = initializer.userPropertiesHolder,
            )
        }
        initializer.applyPurchaseSettings(event.purchaseSettings)
        // Every network name is registered with the adapter notifier before any wait for adapters.
        event.networkConfigs.forEach { network ->
            initializer.adapterNotifier.register(network.name)
        }
        val mediationResult: MediationResult? =
            if (XMediatorToggles.initCallbackWaitsForAdapters) {
                coroutineScope { initializer.waitForAdapters(event) }
            } else {
                null
            }
        // The global config holder is overwritten only when the response carries a global config.
        event.globalConfig?.let { GlobalConfigHolder.config = it }
        initializer.purchaseTracker.start()
        event.featureConfig?.let { initializer.featureConfigurator.configure(it) }
        if (XMediatorToggles.isPurchasesNotifyUnconvertedEnabled) {
            coroutineScope { initializer.notifyUnconverted() }
        }

        // Success reaches the caller only after purchase tracking, feature configuration and the
        // optional unconverted notification have run.
        withContext(initializer.dispatchers.main) { initCallback(InitResult.Success(event.initInfo)) }

        // Adapters are awaited here when the init callback did not already wait for them.
        val finalMediationResult =
            mediationResult ?: coroutineScope { initializer.waitForAdapters(event) }

        XMediatorLogger.info(InitializationLog.TAG) { describeMediationResults(finalMediationResult, initializer) }
        withContext(initializer.dispatchers.main) { mediationCallback(finalMediationResult) }
    }

    private fun describeInitFailure(error: InitResult.Error): String =
        "Initialization failure: Code=${error.errorCode}, Message=${error.message}"

    private fun successMessage(): String = "Init finished with success"

    /**
     * Builds the bracketed list form of a Kotlin List, such as "[A success, B failed with error
     * timeout]", with one entry per network result.
     */
    private fun describeMediationResults(
        result: MediationResult,
        initializer: Initializer,
    ): String =
        "Mediation initialization results: ${result.networks.map { networkResult ->
            when (networkResult) {
                is NetworkInitResult.Success -> "${networkResult.name} success"
                is NetworkInitResult.Failure -> "${networkResult.name} failed with error ${networkResult.error.message}"
            }
        }}"
}
