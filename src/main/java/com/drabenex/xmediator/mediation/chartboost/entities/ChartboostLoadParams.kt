/*
 * Builds the per-load Chartboost values from a string map: a required ad location, plus a
 * Mediation descriptor whose name falls back to XMediator and whose two version strings are fixed
 * literals.
 */
package com.drabenex.xmediator.mediation.chartboost.entities

import com.chartboost.sdk.Mediation
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.chartboost.utils.chartboost

internal data class ChartboostLoadParams(
    val adLocation: String,
    val mediation: Mediation
) {

    companion object {

        fun createFrom(params: Map<String, String>): Either<AdapterLoadError, ChartboostLoadParams> {
            val adLocation = params["ad_location"]
            // The fallback applies only when the key is absent; a blank mediation_name is passed
            // on as given.
            val mediationName = params["mediation_name"] ?: "XMediator"

            // A null, empty or whitespace-only ad_location skips construction, and the warning
            // logs the whole map before the InvalidConfiguration error is returned.
            if (!adLocation.isNullOrBlank()) {
                return ChartboostLoadParams(
                    adLocation = adLocation,
                    mediation = Mediation(mediationName, "1.146.0", "9.12.1.0")
                ).success()
            }

            XMediatorLogger.warning(Category.chartboost) { "onFailedToCreateLoadParams: with params -> $params " }

            return AdapterLoadError.InvalidConfiguration.error()
        }
    }
}
