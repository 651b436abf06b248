/*
 * Fetches an ad string for a URL through an AdStringRepository and logs the request and its
 * outcome. The repository's result reaches the caller's callback with the same value or exception.
 * cancel forwards straight to the repository, so what it stops depends on that repository.
 */
package com.drabenex.xmediator.mediation.unity.infrastructure

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.unity.domain.AdStringRepository
import com.drabenex.xmediator.mediation.unity.domain.AdStringService
import com.drabenex.xmediator.mediation.unity.utils.unity

internal class AdStringServiceDefault(
    private val adStringRepository: AdStringRepository = AdStringRepositoryDefault()
) : AdStringService {

    override fun cancel() {
        adStringRepository.cancel()
    }

    override fun getAdString(url: String, callback: (Result<String>) -> Unit) {
        XMediatorLogger.info(Category.unity) { "get adString with url $url" }

        adStringRepository.getAdString(url) { result ->
            val exception = result.exceptionOrNull()
            // Checking exceptionOrNull first means getOrThrow below cannot throw; a failure is
            // passed on as a new Result carrying the same exception.
            if (exception == null) {
                val adString = result.getOrThrow()

                // Only the first 100 characters are logged, so a long ad string does not flood the
                // debug log.
                XMediatorLogger.debug(Category.unity) { "success retrieving adString ${adString.take(100)}" }
                callback(Result.success(adString))
            } else {
                XMediatorLogger.warning(Category.unity) { "get adString with url $url fail with error ${exception.message}" }
                callback(Result.failure(exception))
            }
        }
    }
}
