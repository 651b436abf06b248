/*
 * Requests a Pangle rewarded ad for one bid slot and turns the SDK's load callback into a
 * suspending bid result. getBids hands a SafeContinuation from wrapCallback to loadAd, which
 * starts the SDK load with a listener that resumes it exactly once per callback. A failure becomes
 * a RequestFailed error. A success becomes a response carrying the ad's price, the loaded ad
 * itself stored under REW_REQUEST_KEY so a later stage can look it up, and the slot's bid type.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.bidder

import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.entities.BidderAdapterResponse
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.pangle.utils.pangleBidding

internal class PangleRewardedC2SAdapter(private val bidSlot: BidSlot): BidderAdapter {

    private val tag: String = "Rewarded"

    companion object {
        /**
         * Key under which the loaded PAGRewardedAd is placed in extraParams.
         */
        const val REW_REQUEST_KEY = "rewarded_request"
    }


    /**
     * Suspends until one of the listener's two callbacks resumes the continuation that
     * wrapCallback supplies.
     */
    override suspend fun getBids(): Either<AdapterLoadError, BidderAdapterResponse> = wrapCallback { continuation ->
        loadAd(continuation)
    }

    private fun loadAd(continuation: SafeContinuation<Either<AdapterLoadError, BidderAdapterResponse>>) {
        // The slot's bidID is the placement passed to the SDK, and every call builds a fresh
        // default request.
        PAGRewardedAd.loadAd(bidSlot.bidID, PAGRewardedRequest(), loadListener(continuation))
    }

    private fun loadListener(continuation: SafeContinuation<Either<AdapterLoadError, BidderAdapterResponse>>): PAGRewardedAdLoadListener {
        return object : PAGRewardedAdLoadListener {
            override fun onError(code: Int, message: String?) {
                // The SDK's code and message pass through unchanged, and the message may be null.
                val error = AdapterLoadError.RequestFailed(errorCode = code, message = message)
                // Resuming happens before logging; the log text is built lazily only if warnings
                // are emitted.
                continuation.resume(com.drabenex.xmediator.core.domain.core.error(error))
                XMediatorLogger.warning(Category.pangleBidding) {
                    "$tag: load fail Code: $code Message: $message"
                }
            }

            /**
             * For example, a Double price of 1.25 becomes 1.25f, while an Integer 1 or a missing
             * key gives a null price.
             */
            override fun onAdLoaded(ad: PAGRewardedAd) {
                XMediatorLogger.info(Category.pangleBidding) { "$tag: onAdLoaded" }
                // price is null when "price" is missing or not a Double, because as? yields null
                // instead of throwing.
                continuation.resume(com.drabenex.xmediator.core.domain.core.success(BidderAdapterResponse(
                    price = (ad.mediaExtraInfo["price"] as? Double)?.toFloat(),
                    extraParams = mapOf(REW_REQUEST_KEY to ad),
                    bidType = bidSlot.bidType
                )))
            }
        }
    }

}
