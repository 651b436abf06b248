/*
 * Requests a Pangle interstitial for one bid slot and exposes the outcome as a suspend bid result.
 * getBids passes a continuation to loadAd, which starts the load with a default
 * PAGInterstitialRequest and a listener that holds that continuation. onError resumes with
 * RequestFailed carrying Pangle's code and message. onAdLoaded resumes with a success holding the
 * price, the bid type and the loaded ad under ITT_REQUEST_KEY. Unlike the banner bidder, this one
 * needs no size.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.bidder

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.entities.BidderAdapterResponse
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.mediation.pangle.utils.pangleBidding

class PangleInterstitialC2SAdapter(private val bidSlot: BidSlot) : BidderAdapter {
    private val tag = "Interstitial"

    /**
     * The result is whatever a load listener callback passes to continuation.resume.
     */
    override suspend fun getBids(): Either<AdapterLoadError, BidderAdapterResponse> =
        wrapCallback { continuation ->
            loadAd(continuation)
        }

    private fun loadAd(continuation: SafeContinuation<Either<AdapterLoadError, BidderAdapterResponse>>) {
        PAGInterstitialAd.loadAd(
            bidSlot.bidID,
            PAGInterstitialRequest(),
            loadListener(continuation)
        )
    }

    private fun loadListener(
        continuation: SafeContinuation<Either<AdapterLoadError, BidderAdapterResponse>>
    ) = object : PAGInterstitialAdLoadListener {
        // Pangle's code and message go unchanged into RequestFailed, and the warning is written
        // after resuming.
        override fun onError(code: Int, message: String) {
            continuation.resume(error(AdapterLoadError.RequestFailed(code, errorMessage = message)))
            XMediatorLogger.warning(Category.pangleBidding) { "$tag: load fail Code: $code Message: $message" }
        }

        override fun onAdLoaded(ad: PAGInterstitialAd) {
            XMediatorLogger.info(Category.pangleBidding) { "$tag: onAdLoaded" }
            // A missing or non-Double "price" entry gives a null price, while a Double such as 0.8
            // becomes 0.8f.
            continuation.resume(
                success(
                    BidderAdapterResponse(
                        price = (ad.mediaExtraInfo["price"] as? Double)?.toFloat(),
                        extraParams = mapOf(
                            ITT_REQUEST_KEY to ad
                        ),
                        bidType = bidSlot.bidType
                    )
                )
            )
        }
    }

    companion object {
        /**
         * This is the key for the loaded PAGInterstitialAd in extraParams, and any reader of that
         * map must use this same string.
         */
        const val ITT_REQUEST_KEY = "interstitial_request"
    }
}
