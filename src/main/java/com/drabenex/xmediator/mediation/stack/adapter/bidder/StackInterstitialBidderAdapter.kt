/*
 * Runs one bid request for an interstitial ad through the BidMachine SDK and returns its callback
 * result from a suspending call. getBids hands the consent configuration to Stack and builds a
 * request whose content type follows the slot's bid type. It then suspends in wrapCallback while
 * loadAd attaches a listener and sends the request. The listener callback that fires resumes the
 * continuation with either a priced response or a RequestFailed error.
 */
package com.drabenex.xmediator.mediation.stack.adapter.bidder

import android.content.Context

import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.initialization.entities.BidType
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

import io.bidmachine.AdContentType
import io.bidmachine.interstitial.InterstitialRequest
import io.bidmachine.models.AuctionResult
import io.bidmachine.utils.BMError

internal class StackInterstitialBidderAdapter(
    internal val bidSlot: BidSlot,
    private val context: Context,
    private val consentConfiguration: ConsentConfiguration
) : BidderAdapter {
    /**
     * Consent is handed to Stack before the builder is created, so the current configuration is
     * passed over before the request goes out in loadAd.
     */
    override suspend fun getBids(): Either<AdapterLoadError, BidderAdapterResponse> {
        Stack.updateConsent(consentConfiguration)
        val builder = InterstitialRequest
            .Builder()
            .setAdContentType(adContentType)

        return wrapCallback { cont ->
            loadAd(builder, cont)
        }
    }

    private fun loadAd(
        requestBuilder: InterstitialRequest.Builder,
        cont: SafeContinuation<Either<AdapterLoadError, BidderAdapterResponse>>
    ) {
        // The listener is attached before build().request(context) below, because its callbacks
        // are the only place cont is resumed.
        requestBuilder.setListener(object : InterstitialRequest.AdRequestListener {
            override fun onRequestSuccess(
                interstitialRequest: InterstitialRequest,
                auctionResult: AuctionResult
            ) {
                // The auction price is narrowed to Float and becomes the bid price. The live
                // InterstitialRequest is kept in the response map under ITT_REQUEST_KEY, and the
                // slot's bid type is passed through unchanged.
                cont.resume(
                    success(
                        BidderAdapterResponse(
                            auctionResult.price.toFloat(),
                            mapOf(ITT_REQUEST_KEY to interstitialRequest),
                            bidType = bidSlot.bidType
                        )
                    )

                )
            }

            override fun onRequestFailed(interstitialRequest: InterstitialRequest, error: BMError) {
                XMediatorLogger.warning(Category.stack) { "onRequestFailed: ${error.code}-${error.message}" }

                // The SDK's error code and message are copied into RequestFailed as they are.
                cont.resume(
                    error(
                        RequestFailed(code = error.code, message = error.message)
                    )
                )
            }

            override fun onRequestExpired(interstitialRequest: InterstitialRequest) {
                XMediatorLogger.warning(Category.stack) { "onRequestExpired: ${bidSlot.bidID}-${bidSlot.bidType}" }

                // Expiry carries no SDK error, so the code is null and the message is the fixed
                // text "expired".
                cont.resume(
                    error(
                        RequestFailed(null, "expired")
                    )
                )
            }
        })

        requestBuilder.build().request(context)
    }

    /**
     * MRAID asks for Static content, VAST for Video, and a slot with no bid type (null) accepts
     * All. Because null is a listed branch, the when stays exhaustive.
     */
    private val adContentType: AdContentType
        get() = when (bidSlot.bidType) {
            BidType.MRAID -> AdContentType.Static
            BidType.VAST -> AdContentType.Video
            null -> AdContentType.All
        }

    companion object {
        /**
         * The key under which the response map holds the InterstitialRequest.
         */
        const val ITT_REQUEST_KEY = "interstitial_request"
    }
}
