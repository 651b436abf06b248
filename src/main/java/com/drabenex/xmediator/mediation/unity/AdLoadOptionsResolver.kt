/*
 * Builds the Unity Ads load options for one request and hands them to a callback as either an
 * error or the options. resolve picks where the ad markup comes from: a URL fetched by the
 * injected AdStringService, then an inline string, and otherwise no markup. Every path sets the
 * request id as the object id on the options. Only the URL path waits on the service and only it
 * can yield an error, and cancel forwards to the service to stop a pending fetch.
 */
package com.drabenex.xmediator.mediation.unity

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.unity.domain.AdStringService
import com.drabenex.xmediator.mediation.unity.utils.unity
import com.unity3d.ads.UnityAdsLoadOptions

class AdLoadOptionsResolver(
    private val adStringService: AdStringService,
    private val loadParams: UnityLoadParams,
    private val unityRequestId: String
) {
    fun cancel() {
        adStringService.cancel()
    }

    fun resolve(onResult: (Either<AdapterLoadError, UnityAdsLoadOptions>) -> Unit) {
        // The URL takes priority: with both adStringUrl and adString set, only the URL is fetched
        // and the inline string is ignored.
        when {
            loadParams.adStringUrl != null -> resolveAdStringUrl(loadParams.adStringUrl, onResult)
            loadParams.adString != null -> resolveAdString(loadParams.adString, onResult)
            else -> onResult(success(createOptions()))
        }
    }

    private fun resolveAdStringUrl(adStringUrl: String, onResult: (Either<AdapterLoadError, UnityAdsLoadOptions>) -> Unit) {
        adStringService.getAdString(adStringUrl) { result ->
            result.onSuccess {
                onResult(success(createOptions().apply {
                    setAdMarkup(it)
                }))
            }.onFailure {
                // A failed fetch becomes a load error with a fixed code and the failure's own
                // message.
                onResult(
                    error(
                        AdapterLoadError.RequestFailed(
                            errorCode = 100101,
                            message = it.message
                        )
                    )
                )
            }
        }
    }

    private fun resolveAdString(adString: String, onResult: (Either<AdapterLoadError, UnityAdsLoadOptions>) -> Unit) {
        onResult(success(createOptions().apply {
            setAdMarkup(adString)
        }))
    }

    private fun createOptions(): UnityAdsLoadOptions {
        val options = UnityAdsLoadOptions().also {
            it.setObjectId(unityRequestId)
        }
        XMediatorLogger.debug(Category.unity) { "createAdLoadOptions: $unityRequestId" }
        return options
    }
}
