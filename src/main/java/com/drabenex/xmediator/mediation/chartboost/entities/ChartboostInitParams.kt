/*
 * Turns a nullable string map into the Chartboost start-up values, wrapped in Either: the params
 * on success, or a logged InvalidConfiguration error when the map or either required identifier is
 * missing.
 */
package com.drabenex.xmediator.mediation.chartboost.entities

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.chartboost.utils.chartboost

internal data class ChartboostInitParams(
    val appId: String,
    val appSignature: String,
    val verbose: Boolean
) {

    companion object {

        fun createFrom(params: Map<String, String>?): Either<AdapterLoadError, ChartboostInitParams> {
            if (params != null) {
                val appId = params["app_id"]
                val appSignature = params["app_signature"]
                // An absent verbose yields false, and toBoolean returns true only for "true" in
                // any letter case, so "yes" or "1" also give false.
                val verbose = params["verbose"]?.toBoolean() ?: false

                // Blank counts as missing, so an app_id of "  " reaches the error the same way a
                // null map does.
                if (!appId.isNullOrBlank() && !appSignature.isNullOrBlank()) {
                    return ChartboostInitParams(appId, appSignature, verbose).success()
                }
            }
            XMediatorLogger.error(Category.chartboost) { "onFailedToCreateInitParams: with params -> $params" }
            return AdapterLoadError.InvalidConfiguration.error()
        }
    }
}
