/*
 * Requests a Pangle banner for one bid slot and turns the SDK's callback into a suspend bid
 * result. getBids hands a continuation to loadAd, which starts the load with a size built from the
 * configured BannerSize and a listener that holds that continuation. Each listener callback
 * resumes the continuation. onError maps to RequestFailed with Pangle's code and message.
 * onAdLoaded becomes a success carrying the price, the bid type and the loaded ad itself in
 * extraParams.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.bidder

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize
import com.drabenex.xmediator.core.domain.banner.BannerSize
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

class PangleBannerC2SAdapter(
    private val bannerSize: BannerSize,
    private val bidSlot: BidSlot
) : BidderAdapter {

    private val tag = "Banner"

    /**
     * The result is whatever the load listener passes to continuation.resume: an error from
     * onError, or a success from onAdLoaded.
     */
    override suspend fun getBids(): Either<AdapterLoadError, BidderAdapterResponse> =
        wrapCallback { continuation ->
            loadAd(continuation)
        }

    private fun loadAd(
        continuation: SafeContinuation<Either<AdapterLoadError, BidderAdapterResponse>>
    ) {
        XMediatorLogger.debug(Category.pangleBidding) { "$tag: onLoad" }
        PAGBannerAd.loadAd(
            bidSlot.bidID,
            PAGBannerRequest(getBannerSize()),
            loadListener(continuation)
        )
    }

    /**
     * Width and height are copied unchanged, so a 320x50 BannerSize becomes PAGBannerSize(320,
     * 50).
     */
    private fun getBannerSize() = PAGBannerSize(bannerSize.width, bannerSize.height)

    private fun loadListener(
        continuation: SafeContinuation<Either<AdapterLoadError, BidderAdapterResponse>>
    ) = object : PAGBannerAdLoadListener {
        override fun onError(code: Int, message: String) {
            XMediatorLogger.warning(Category.pangleBidding) { "$tag: load fail Code: $code Message: $message" }
            continuation.resume(error(AdapterLoadError.RequestFailed(code, errorMessage = message)))
        }

        override fun onAdLoaded(ad: PAGBannerAd) {
            XMediatorLogger.info(Category.pangleBidding) { "$tag: onAdLoaded" }
            // The price comes from the ad's mediaExtraInfo entry under "price". A Double of 1.25
            // becomes 1.25f, while a missing entry or any non-Double value gives a null price
            // rather than an exception.
            continuation.resume(
                success(
                    BidderAdapterResponse(
                        price = (ad.mediaExtraInfo["price"] as? Double)?.toFloat(),
                        extraParams = mapOf(
                            BAN_REQUEST_KEY to ad
                        ),
                        bidType = bidSlot.bidType
                    )
                )
            )
        }
    }

    companion object {
        /**
         * This is the key for the loaded PAGBannerAd in extraParams, and any code reading that map
         * must use this same string to get the ad back.
         */
        const val BAN_REQUEST_KEY = "banner_request"
    }
}
