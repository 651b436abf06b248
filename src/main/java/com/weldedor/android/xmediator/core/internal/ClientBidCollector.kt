/*
 * Collects client-side bids for the owner's slot key. Each request with a client bidding or client
 * aggregator type and bid slots under that key is fetched concurrently in the caller's scope under
 * one timeout, and the per-request lists are flattened into one. A fetch loads and initializes the
 * network adapter, times the initialization, then asks the owner for a bid on every slot under the
 * slot key. A timeout, a failed load or a network that is not a client bidder yields one error
 * result built from the request's first slot, and skipped errors can be dropped by a toggle.
 */
package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.api.entities.InstanceError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork
import com.drabenex.xmediator.core.utils.XMediatorToggles
import java.lang.ref.WeakReference
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withTimeoutOrNull

internal class ClientBidCollector(
    private val owner: ClientBidManager,
    private val requests: List<InstanceSpec>,
) {

    /**
     * The filter guarantees that every fetched request has non-null bid slots containing
     * owner.slotKey, which the non-null assertions in timedOut and failed depend on. awaitAll
     * waits for every fetch, and an exception thrown by one of them propagates out of collect.
     */
    suspend fun collect(scope: CoroutineScope): List<ClientBidResult> {
        return requests
            .filter { request ->
                request.biddingType in clientBidTypes && request.bidSlots?.containsKey(owner.slotKey) == true
            }
            .map { request ->
                scope.async { TimedClientBid(owner, request).fetch() }
            }
            .awaitAll()
            .flatten()
            .filterSkippedIfToggled()
    }

    // Drops results that failed with a skipped error when the toggle is enabled.
    private fun List<ClientBidResult>.filterSkippedIfToggled(): List<ClientBidResult> {
        // When the toggle is off, the list is returned unchanged, including any skipped errors.
        if (!XMediatorToggles.filterSkippedClientBids) return this
        return filterNot { result ->
            val outcome = result.result
            outcome is Either.Error && outcome.error is InstanceError.Skipped
        }
    }

    private class TimedClientBid(
        private val owner: ClientBidManager,
        private val request: InstanceSpec,
    ) {

        suspend fun fetch(): List<ClientBidResult> {
            // withTimeoutOrNull returns null once the timeout elapses, so the elvis replaces all
            // of this request's results with one Timeout entry. The timeout is read from the
            // current settings on each fetch.
            return withTimeoutOrNull(ClientBidSettings.current.timeoutMillis) {
                ClientBidRequest(owner, request).fetch()
            } ?: timedOut()
        }

        private fun timedOut(): List<ClientBidResult> {
            // Takes the first slot of the map's first entry, which need not be the owner.slotKey
            // entry.
            val slot = request.bidSlots!!.values.first().first()
            return listOf(
                ClientBidResult(
                    ClientBidInstance(request.id, request.networkType, slot),
                    InstanceError.Timeout.error(),
                    ClientBidSettings.current.timeoutMillis.milliseconds,
                ),
            )
        }

        private class ClientBidRequest(
            private val owner: ClientBidManager,
            private val request: InstanceSpec,
        ) {
            suspend fun fetch(): List<ClientBidResult> {
                // Stays 0 when loading fails, but failed() then returns before the value is used.
                var latencyMs = 0L
                val clientBidder = loadClientBidder()?.let { bidder ->
                    latencyMs = bidder.first
                    bidder.second
                }
                val bidSlots = request.bidSlots
                if (clientBidder == null || bidSlots == null) {
                    return listOf(failed())
                }
                // Only the owner.slotKey entry is used, and one bid is requested per slot, so two
                // slots under that key give two results.
                return bidSlots.filterKeys { it == owner.slotKey }
                    .flatMap { (_, slots) ->
                        val context = ClientBidContext(slots, request, clientBidder, latencyMs)
                        slots.map { slot ->
                            owner.requestBid(
                                context.network,
                                slot,
                                context.instance,
                                context.latencyMillis,
                            )
                        }
                    }
            }

            // Loads and initializes the adapter, returning the initialization latency and the bidder network.
            private suspend fun loadClientBidder(): Pair<Long, ClientBidderNetwork>? {
                val load = owner.adapterLoader.load(request.networkName)
                return when (load) {
                    is Either.Success -> {
                        val clock = owner.clock
                        val start = clock.now()
                        val loader = load.value
                        // Bid slots reach the adapter under "bid_slots" only when present. Adding
                        // them builds a new map, so the request's params are left unchanged.
                        val bidSlotParams = request.bidSlots?.let { mapOf("bid_slots" to it) } ?: emptyMap()
                        loader.initialize(
                            AdapterConfig(
                                request.networkName,
                                request.networkType,
                                request.params.toMutableMap() + bidSlotParams,
                            ),
                            owner.application,
                            WeakReference(owner.activityProvider.provide()),
                        )
                        // Latency covers only initialize, not the adapter load before it.
                        val latency = clock.now() - start
                        (loader.network as? ClientBidderNetwork)
                            ?.let { Pair(latency, it) }
                    }
                    else -> null
                }
            }

            private fun failed(): ClientBidResult {
                val slot = request.bidSlots!!.values.first().first()
                // The result has a zero duration because no bid request was made.
                return ClientBidResult(
                    ClientBidInstance(request.id, request.networkType, slot),
                    InstanceError.InvalidClassname.error(),
                    Duration.ZERO,
                )
            }
        }
    }

    private companion object {
        /**
         * These are the only bidding types that collect fetches.
         */
        val clientBidTypes =
            setOf(BiddingType.CLIENT_BIDDING, BiddingType.CLIENT_AGGREGATOR)
    }
}
