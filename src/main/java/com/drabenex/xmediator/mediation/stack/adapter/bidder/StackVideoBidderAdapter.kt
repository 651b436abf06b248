/*
 * Runs one bid request for a rewarded ad through the BidMachine SDK and returns its callback
 * result from a suspending call. getBids passes the consent configuration to Stack and builds a
 * RewardedRequest for the slot's placement. It then suspends in wrapCallback while loadAd attaches
 * the listener and sends the request. The callback that fires resumes the continuation with a
 * priced response or a RequestFailed error.
 */
package com.drabenex.xmediator.mediation.stack.adapter.bidder

import android.content.Context

import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError.RequestFailed
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.entities.BidderAdapterResponse
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.mediation.stack.utils.Stack
import com.drabenex.xmediator.mediation.stack.utils.stack

import io.bidmachine.models.AuctionResult
import io.bidmachine.rewarded.RewardedRequest
import io.bidmachine.utils.BMError

internal class StackVideoBidderAdapter(
    internal val bidSlot: BidSlot,
    private val context: Context,
    private val consentConfiguration: ConsentConfiguration
) : BidderAdapter {

    override suspend fun getBids(): Either<AdapterLoadError, BidderAdapterResponse> {
        Stack.updateConsent(consentConfiguration)
        // The slot's bidID becomes the placement id. No ad content type is set on this builder.
        val builder = RewardedRequest.Builder().setPlacementId(bidSlot.bidID)

        return wrapCallback { cont ->
            loadAd(builder, cont)
        }
    }

    private fun loadAd(
        requestBuilder: RewardedRequest.Builder,
        cont: SafeContinuation<Either<AdapterLoadError, BidderAdapterResponse>>
    ) {
        // The listener is set before build().request(context), because its callbacks are the only
        // place cont is resumed.
        requestBuilder.setListener(object : RewardedRequest.AdRequestListener {
            override fun onRequestSuccess(
                rewardedRequest: RewardedRequest,
                auctionResult: AuctionResult
            ) {
                // The auction price is narrowed to Float. The RewardedRequest is stored under
                // REW_REQUEST_KEY, and the slot's bid type is passed through.
                cont.resume(
                    success(
                        BidderAdapterResponse(
                            price = auctionResult.price.toFloat(),
                            mapOf(REW_REQUEST_KEY to rewardedRequest),
                            bidType = bidSlot.bidType
                        )
                    )
                )
            }

            override fun onRequestFailed(rewardedRequest: RewardedRequest, error: BMError) {
                XMediatorLogger.warning(Category.stack) { "onRequestFailed: ${error.code}-${error.message}" }

                // The SDK's code and message are copied into RequestFailed unchanged.
                cont.resume(
                    error(
                        RequestFailed(code = error.code, message = error.message)
                    )
                )
            }

            override fun onRequestExpired(rewardedRequest: RewardedRequest) {
                XMediatorLogger.warning(Category.stack) { "onRequestExpired: ${bidSlot.bidID}-${bidSlot.bidType}" }

                // Expiry has no SDK error, so the code is null and the message is the fixed text
                // "expired".
                cont.resume(
                    error(
                        RequestFailed(null, "expired")
                    )
                )
            }
        })

        requestBuilder.build().request(context)
    }

    companion object {
        /**
         * The key under which the response map holds the RewardedRequest.
         */
        const val REW_REQUEST_KEY = "rewarded_request"
    }
}
