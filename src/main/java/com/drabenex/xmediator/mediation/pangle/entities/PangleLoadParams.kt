/*
 * Builds per-load settings from a raw parameter map, returning PangleLoadParams or a logged
 * InvalidConfiguration error.
 */
package com.drabenex.xmediator.mediation.pangle.entities

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.pangle.utils.pangle

data class PangleLoadParams(
    val placementId: String,
    val consent: Consent
) {
    companion object {
        fun createFrom(params: Map<String, Any?>): Either<AdapterLoadError, PangleLoadParams> {
            // The safe cast turns a non-String value, such as a number, into null, and the check
            // below then rejects it.
            val placementId = params["placement_id"] as? String
            val consent = Consent.createFrom(params)

            // An empty or whitespace-only placement_id fails the same way as a missing one, so
            // only a usable id reaches PAGRewardedAd.loadAd.
            return if (placementId.isNullOrBlank()) {
                XMediatorLogger.error(Category.pangle) { "PangleLoadParams: error on $params" }
                AdapterLoadError.InvalidConfiguration.error()
            } else {
                PangleLoadParams(placementId, consent).success()
            }
        }
    }
}
