/*
 * Loads an ad for one ad space by requesting a waterfall, loading its instances and resolving the
 * outcome through the postbid loader. loadWaterfall requests the waterfall context on the default
 * dispatcher, then runs loadPhase on the io dispatcher. loadPhase loads that phase through
 * loadPhaseResult, and when the context names a next phase it hands over to loadPostbidPhase for a
 * second request and load. customProperties is set by loadWaterfall and read by every later phase,
 * so calling loadPhase directly uses the previous call's value or the empty default. Each phase
 * builds a fresh InstanceLoader whose instance source depends on the caching settings.
 */
package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.isSuccess
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.core.value
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.ViewerEvent

import kotlinx.coroutines.withContext

internal class WaterfallExecutor(
    val adSpaceId: String,
    val waterfallLoader: WaterfallRequest,
    val loadableFactory: PhaseFactory,
    val dispatchers: CoroutineDependencies,
    val fillStore: AdapterRegistry,
    val analytics: AdapterSettings,
    val placementId: String,
    val debugEventReporter: DebugEventReporter,
    val adType: AdType,
    val instanceProvider: InstanceProvider,
    val postbidLoader: PostbidLoader,
) : Waterfall {

    /**
     * Replaced at the start of each loadWaterfall call, then passed to every load request and
     * postbid resolution in that run.
     */
    var customProperties: CustomProperties = CustomProperties()

    init {
        // With a null flag the caching branch is never taken, so this builds a loader on the
        // default instance source during construction and then discards it.
        buildLoader(null)
    }

    override suspend fun loadWaterfall(
        placement: WaterfallPlacement,
        instances: WaterfallInstances,
        customProperties: CustomProperties
    ): Either<LoadError, LoadableResult> {
        this.customProperties = customProperties
        // The session is started before exposures are read, and those exposures go out with the
        // waterfall request.
        analytics.startSession(adSpaceId)
        val exposures = analytics.getExposures(adSpaceId)
        // Used only to tag the failed-request debug event.
        val requestId = placement.id

        val runWaterfall = withContext(dispatchers.default.value) {
            waterfallLoader.request(placement, instances, exposures)
        }
        return when (runWaterfall) {
            is Either.Success -> withContext(dispatchers.io.value) {
                loadPhase(runWaterfall.value)
            }

            is Either.Error -> {
                // Request errors are assumed to be LoadError.Request; any other subtype throws
                // ClassCastException here, before the event is sent.
                val requestError = runWaterfall.error as LoadError.Request
                debugEventReporter.sendEvent(
                    debugEventReporter.eventSource,
                    requestId,
                    ViewerEvent.Type.FailedRequest,
                    debugEventReporter.payloadFactory.build(error = requestError.httpError)
                )
                // Returns the original error unchanged.
                runWaterfall.error.error()
            }
        }
    }

    private fun logResolvingPhase(currentPhase: PhaseResult): String {
        return "Resolve next phase: ${currentPhase.name}"
    }

    private fun logWaterfallStart(context: WaterfallContext): String {
        return "(${adType.value}) (lid:${context.lifecycle.id}) ($placementId) " +
                "Starting waterfall ${context.id} with ${context.instances.size} instances"
    }

    private fun logWaterfallInstances(context: WaterfallContext): String {
        return "(${adType.value}) " +
                "(lid:${context.lifecycle.id}) " +
                "($placementId) " +
                "Waterfall instances [ " +
                context.instances.joinToString(separator = ", ") { it.name } +
                " ]"
    }

    /**
     * Writes the start line at info level and the instance names at debug level, both passed to
     * the logger as lambdas.
     */
    fun logWaterfall(context: WaterfallContext) {
        XMediatorLogger.info(Category.waterfall) { logWaterfallStart(context) }
        XMediatorLogger.debug(Category.waterfall) { logWaterfallInstances(context) }
    }

    suspend fun loadPhase(waterfallContext: WaterfallContext): Either<LoadError, LoadableResult> {
        // The phase's results and its bidding result (null when there is no bidding) go to the
        // postbid loader, which resolves them into a single PostbidResult.
        val phaseLoadResult = loadPhaseResult(waterfallContext)
        val result = postbidLoader.resolve(
            adSpaceId,
            adType,
            waterfallContext,
            customProperties,
            phaseLoadResult.results,
            phaseLoadResult.bidding?.result
        )
        val nextPhase = waterfallContext.nextPhase
        // With no next phase this result is final. A phase that produced no loadable returns
        // LoadError.Postbid carrying the resolved result, even if that result is filled.
        if (nextPhase == null) {
            debugEventReporter.notifyResult(result)
            return phaseLoadResult.loadable()?.let { LoadableResult(it, result).success() }
                ?: LoadError.Postbid(result).error()
        }
        return loadPostbidPhase(result, nextPhase, phaseLoadResult)
    }

    suspend fun loadPostbidPhase(
        mainResult: PostbidResult,
        currentPhase: PhaseResult,
        mainPhase: PhaseLoadResult
    ): Either<LoadError, LoadableResult> {
        XMediatorLogger.info(Category.postbid) { logResolvingPhase(currentPhase) }
        // The postbid request carries no instances of its own, only empty lists.
        val instances = WaterfallInstances(emptyList(), emptyList())
        // Exposures are read again here rather than reused from the main request.
        val exposures = analytics.getExposures(adSpaceId)
        val postbidResponse = withContext(dispatchers.default.value) {
            waterfallLoader.requestPostbid(mainResult, currentPhase, instances, exposures)
        }
        val postbidContext = postbidResponse.value
        // Both an error response and a success without a context count as failure.
        if (!postbidResponse.isSuccess || postbidContext == null) {
            // A failed postbid request falls back to the main phase result
            val message = if (postbidResponse is Either.Error) {
                (postbidResponse.error as LoadError.Request).httpError.message
            } else {
                // A success with a null context produces a null message, so the warning reads
                // "Postbid request failed: null."
                null
            }
            XMediatorLogger.warning(Category.postbid) { "Postbid request failed: $message." }
            XMediatorLogger.info(Category.postbid) { "Returning previous waterfall result" }
            debugEventReporter.notifyResult(mainResult)
            return mainPhase.loadable()?.let { LoadableResult(it, mainResult).success() }
                ?: LoadError.Postbid(mainResult).error()
        }

        // The postbid context is loaded like the main phase, using its own caching flag.
        val postbidPhase = loadPhaseResult(postbidContext)
        val postbidResult = postbidLoader.resolve(
            adSpaceId,
            adType,
            postbidContext,
            customProperties,
            postbidPhase.results,
            postbidPhase.bidding?.result
        )

        // Decision order: a postbid fill wins, then a main-phase fill, otherwise the result is
        // unmatched. For example, if the main phase filled and postbid did not, the main loadable
        // is returned.
        if (postbidResult.isFilled) {
            XMediatorLogger.info(Category.postbid) { "Postbid fill - Notifying matched - postbid phase loaded" }
            XMediatorLogger.debug(Category.postbid) { "Matched with postbidResult: $postbidResult" }
            debugEventReporter.notifyPostbidResult(postbidResult.winner, postbidResult)
            postbidPhase.loadable()?.let { return LoadableResult(it, postbidResult).success() }
            XMediatorLogger.error(Category.postbid) { "Postbid fill with loadable null" }
            // A filled postbid without a loadable does not fall back to the main phase. It fails
            // with an unexpected request error.
            return LoadError.Request(HttpError.Unexpected("Loadable null")).error()
        }

        XMediatorLogger.info(Category.postbid) { "Postbid no-fill" }
        if (mainResult.isFilled) {
            XMediatorLogger.info(Category.postbid) { "Notifying matched - main phase loaded" }
            XMediatorLogger.debug(Category.postbid) { "Matched with postbidResult: $postbidResult" }
            // The main winner is reported together with the postbid result, not the main result.
            debugEventReporter.notifyPostbidResult(mainResult.winner, postbidResult)
            mainPhase.loadable()?.let { return LoadableResult(it, mainResult).success() }
            XMediatorLogger.error(Category.postbid) { "Postbid no-fill - instance result with loadable null" }
            return LoadError.Request(HttpError.Unexpected("Loadable null")).error()
        }

        XMediatorLogger.info(Category.postbid) { "Notifying unmatched" }
        XMediatorLogger.debug(Category.postbid) { "Unmatched with postbidResult: $postbidResult" }
        // No winner is reported, and the error carries the postbid result.
        debugEventReporter.notifyPostbidResult(null, postbidResult)
        return LoadError.Postbid(postbidResult).error()
    }

    suspend fun loadPhaseResult(context: WaterfallContext): PhaseLoadResult {
        // A new loader is built on every call, so the caching decision follows each context's
        // isCachingAllowed.
        val instance = buildLoader(context.isCachingAllowed).load(
            LoadRequest(
                context,
                context.instances,
                adSpaceId,
                adType,
                customProperties,
                context.instanceExposurePerSession,
            )
        )
        // Only a phase with a winner is tracked. The load time is truncated to whole milliseconds,
        // so 1500.7 ms is recorded as 1500.
        instance.winner?.let { winner ->
            analytics.track(
                TrackingEvent(
                    adSpaceId,
                    adType.value,
                    winner.instance.name,
                    winner.ecpm,
                    winner.loadTime.inWholeMilliseconds
                )
            )
        }
        return instance
    }

    /**
     * Uses the cache factory only when the policy enables caching for this ad space,
     * isCachingAllowed is exactly true and the global toggle is on. A null or false flag, such as
     * the null passed from init, always selects the default source.
     */
    fun buildLoader(isCachingAllowed: Boolean?): InstanceLoader {
        // Cached instances are only used when the ad space, the waterfall and the toggle all allow it
        val instanceRequest =
            if (instanceProvider.cachingPolicy.isCachingEnabled(adSpaceId) && isCachingAllowed == true && XMediatorToggles.isInstanceCachingEnabled()) {
                instanceProvider.cacheFactory.create(instanceProvider.cacheSettings)
            } else {
                ServiceLocator.defaultInstanceSource.value
            }

        // Apart from the instance source, every dependency comes from instanceProvider unchanged.
        return InstanceLoader(
            instanceProvider.loader,
            instanceProvider.phaseFactory,
            instanceProvider.instanceFactory,
            instanceRequest,
            instanceProvider.analyticsHelper,
            instanceProvider.commonInternalTools
        )
    }
}
