/*
 * Turns a bid request or a next-bid request into a JSON body, posts it through BidApi, and turns a
 * usable response into a WaterfallContext for the request's placement. find builds a
 * BidRequestBody that also reports how every earlier waterfall and bid instance went. findNext
 * builds a NextBidRequestBody mostly from the postbid configuration. Both run inside
 * handleRequest, which gives the Either result. The repository keeps no state between calls beyond
 * the api it was given.
 */
package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.utils.handleRequest
import java.util.Locale

internal class BidRequestRepository(
    private val api: BidApi,
    adResultFactory: AdResultFactory
) : WaterfallRepository {

    /**
     * Each argument is read from the request's own fields inside run, then posted. Only a
     * successful response with a non-null body reaches AdResultFactory.createResult.
     */
    override suspend fun find(bidRequest: BidRequest): Either<HttpError, WaterfallContext> {
        return handleRequest {
            bidRequest.run {
                BidRequestBody(
                    id = id,
                    sdk = SdkMapper.map(context),
                    platform = PlatformMapper.map(context),
                    bidTokens = bidTokens,
                    instance = instance,
                    format = format.value,
                    lineItemType = lineItemType,
                    modelType = modelType,
                    params = params,
                    banner = banner?.let { SizeDto(it.width, it.height) },
                    instances = instances.waterfallResults.map { result ->
                        val name = result.instance.name
                        // Waterfall entries carry no instance id, bid type or ecpm. A success
                        // keeps the outcome's params and latency in whole milliseconds. An error
                        // sends empty params, null latency and the error's message.
                        when (val outcome = result.outcome) {
                            is Either.Success -> InstanceResultDto(
                                name,
                                null,
                                null,
                                null,
                                outcome.value.params,
                                result.latency.inWholeMilliseconds,
                                null
                            )

                            is Either.Error -> InstanceResultDto(
                                name,
                                null,
                                null,
                                null,
                                emptyMap(),
                                null,
                                outcome.error.toErrorMessage()
                            )
                        }
                    } + instances.bidResults.map { result ->
                        val name = result.bid.name
                        val instanceId = result.bid.slot.instanceId
                        // The bid type is the enum name lowercased with Locale.US, so the text
                        // does not change with the device locale. A slot without a bid type sends
                        // null.
                        val bidType = result.bid.slot.bidType?.name?.lowercase(Locale.US)
                        // Bid entries report latency on both success and error, and only a success
                        // carries an ecpm. Bid entries are appended after all waterfall entries in
                        // the instances list.
                        val latency = result.latency.inWholeMilliseconds
                        when (val outcome = result.outcome) {
                            is Either.Success -> InstanceResultDto(
                                name,
                                instanceId,
                                bidType,
                                outcome.value.ecpm,
                                outcome.value.params,
                                latency,
                                null
                            )

                            is Either.Error -> InstanceResultDto(
                                name,
                                instanceId,
                                bidType,
                                null,
                                emptyMap(),
                                latency,
                                outcome.error.toErrorMessage()
                            )
                        }
                    },
                    appConfig = appConfig.let {
                        // The arguments are positional, so their order must match AppConfig's
                        // constructor.
                        AppConfig(it.appId, it.bundle, it.signature, it.version, it.installer, it.name)
                    },
                    device = DeviceInfo.map(deviceInfo),
                    userProperties = userProperties.let {
                        // A blank user id is sent as null. The install date goes from epoch
                        // milliseconds to whole seconds by integer division, e.g. 1_234_567 ms
                        // becomes 1_234. The purchase fields are null when there is no purchase
                        // summary.
                        UserPropertiesDto(
                            userId = it.userId?.takeIf { userId -> userId.isNotBlank() },
                            installDate = it.installDate?.time?.div(1000L),
                            purchases = it.purchaseSummary?.numberOfPurchases,
                            spend = it.purchaseSummary?.totalAmountSpent,
                            currency = it.purchaseSummary?.currencyCode,
                            customProperties = it.customProperties.getAll(),
                        )
                    },
                    customProperties = customProperties.getAll(),
                    consent = ConsentDto.map(consent),
                    ltsSettings = LifetimeSettingsDto.map(lifetimeSettings.current),
                    session = SessionDto(
                        realElapsedMs = placement.realElapsedMillis(),
                        retries = placement.retries,
                    ),
                    sessionNetworks = SessionNetworksDto.map(sessionNetworks),
                    connection = ConnectionDto.map(connection),
                    events = EventDto.map(events),
                    // EPS entries travel inside the events holder
                    eps = EpsDto.map(events?.eps),
                    debugging = debugging?.let {
                        DebuggingDTO(
                            it.targetedABs.map { ab -> TargetedAbDto(ab.id, ab.group) },
                            it.excludeEps
                        )
                    }
                )
            }.let { body ->
                val response = api.postBid(body, body.path(), body.queries())
                val responseBody = response.body()
                // A non-2xx status or a missing body goes to error(), which throws
                // IllegalStateException with text such as "500 - Server Error" inside
                // handleRequest's block.
                when {
                    response.isSuccessful && responseBody != null -> AdResultFactory.createResult(
                        responseBody,
                        bidRequest.placement
                    )

                    else -> error("${response.code()} - ${response.message()}")
                }
            }
        }
    }

    /**
     * This works like find, but the next instance, postbid tokens, postbid body and preload
     * parameters come from postbidConfig. A missing preload map is sent as empty. It sends no
     * per-instance results list.
     */
    override suspend fun findNext(bidNextRequest: BidNextRequest): Either<HttpError, WaterfallContext> {
        return handleRequest {
            bidNextRequest.run {
                // The time frame and lifetime limits are read from LtsSettings directly, while
                // lifetimeSettings comes from lts.current. The app id comes from eps.
                NextBidRequestBody(
                    id = id,
                    sdk = SdkMapper.map(context),
                    platform = PlatformMapper.map(context),
                    instance = instance,
                    bidTokens = bidTokens,
                    nextInstance = postbidConfig.nextInstance,
                    lineItemType = lineItemType,
                    modelType = modelType,
                    postbidTokens = postbidConfig.postbidTokens.map(),
                    postbidBody = postbidConfig.postbidBody?.map(),
                    customProperties = customProperties.getAll(),
                    userProperties = userProperties.let {
                        // This is the same user-property conversion as in find: a blank id becomes
                        // null and the install date is sent in seconds.
                        UserPropertiesDto(
                            userId = it.userId?.takeIf { userId -> userId.isNotBlank() },
                            installDate = it.installDate?.time?.div(1000L),
                            purchases = it.purchaseSummary?.numberOfPurchases,
                            spend = it.purchaseSummary?.totalAmountSpent,
                            currency = it.purchaseSummary?.currencyCode,
                            customProperties = it.customProperties.getAll(),
                        )
                    },
                    format = format.value,
                    device = DeviceInfo.map(deviceInfo),
                    nextInstanceParams = instances,
                    preloadBodyParams = postbidConfig.preloadBodyParams ?: emptyMap(),
                    timeFrameSettings = LtsSettings.timeFrameSettings,
                    lifetimeMaxImpressions = LtsSettings.lifetimeMaxImpression,
                    lifetimeMaxRetries = LtsSettings.lifetimeMaxRetries,
                    consent = ConsentDto.map(consentService),
                    session = postbidConfig.session.let {
                        // The session timing comes from postbidConfig.session here, whereas find
                        // reads it from the placement.
                        SessionDto(
                            realElapsedMs = it.realElapsedMillis(),
                            retries = it.retries,
                        )
                    },
                    lifetimeSettings = LifetimeSettingsDto.map(lts.current),
                    app = AppDto(eps.appId),
                    extraBids = extraBids?.map { ExtraBidDto(it.first, it.second, it.third) },
                    sessionNetworks = SessionNetworksDto.map(sessionNetworks),
                    connection = ConnectionDto.map(connection),
                    sessionInput = BidSession(sessionInput.sessionId),
                    events = EventDto.map(events),
                    // EPS entries travel inside the events holder
                    eps = EpsDto.map(events?.eps)
                )
            }.let { body ->
                val response = api.postBid(body, body.path(), body.queries())
                val responseBody = response.body()
                // A failed or empty response throws through error(), the same way as in find.
                when {
                    response.isSuccessful && responseBody != null -> AdResultFactory.createResult(
                        responseBody,
                        bidNextRequest.placement
                    )

                    else -> error("${response.code()} - ${response.message()}")
                }
            }
        }
    }
}
