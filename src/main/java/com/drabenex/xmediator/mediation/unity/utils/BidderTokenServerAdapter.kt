/*
 * Suspends until Unity Ads hands back a bidder token for the configured ad format and extras,
 * turning the SDK's callback into an Either through wrapCallback. A null or blank token becomes a
 * RequestFailed error with reason TOKEN_GENERATION_FAILED. Any other token is returned as a single
 * server parameter.
 */
package com.drabenex.xmediator.mediation.unity.utils

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderAdapter
import com.drabenex.xmediator.core.domain.prebid.entities.ServerBidderAdapterResponse
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.wrapCallback
import com.unity3d.ads.AdFormat
import com.unity3d.ads.TokenConfiguration
import com.unity3d.ads.UnityAds

internal class BidderTokenServerAdapter(
    private val adFormat: AdFormat,
    private val extras: Map<String, String>
) : ServerBidderAdapter {
    override suspend fun getServerParams(): Either<AdapterLoadError, ServerBidderAdapterResponse> {
        // The coroutine resumes with whichever value the getToken callback passes to
        // safeContinuation.resume, so exactly one of the two branches below decides the result.
        return wrapCallback { safeContinuation ->
            UnityAds.getToken(TokenConfiguration(adFormat, extras)) { bidData ->
                if (bidData.isNullOrBlank()) {
                    XMediatorLogger.error(Category.unity) {
                        "Bidder Token generation failed: null or blank token received"
                    }
                    // An empty string and a whitespace-only token both land here, since
                    // isNullOrBlank treats them like null.
                    safeContinuation.resume(error(AdapterLoadError.RequestFailed(reason = "TOKEN_GENERATION_FAILED")))
                } else {
                    XMediatorLogger.debug(Category.unity) {
                        "Bidder Token received: $bidData"
                    }
                    // The token goes out under the single key buyer_uid; for example a token "abc"
                    // yields params {buyer_uid=abc}.
                    safeContinuation.resume(success(ServerBidderAdapterResponse(params = mapOf("buyer_uid" to bidData))))
                }
            }
        }
    }
}
