/*
 * Builds SDK init settings from a raw parameter map, returning either PangleInitParams or an
 * InvalidConfiguration error that is also logged.
 */
package com.drabenex.xmediator.mediation.pangle.entities

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.pangle.utils.pangle

data class PangleInitParams(
    val appId: String,
    val debug: Boolean,
    val consent: Consent,
) {
    companion object {
        fun createFrom(params: Map<String, Any?>): Either<AdapterLoadError, PangleInitParams> {
            val appId = params["app_id"] as? String
            // The value is turned into text first, so a Boolean true or the text "true" in any
            // letter case gives true, while a missing key gives "null" and therefore false.
            val debug = params["test"].toString().toBoolean()
            val consent = Consent.createFrom(params)

            // A missing, non-String, empty or whitespace-only app_id is rejected; consent is
            // parsed either way but is used only on success.
            return if (appId.isNullOrBlank()) {
                XMediatorLogger.error(Category.pangle) { "PangleInitParams: error on $params" }
                AdapterLoadError.InvalidConfiguration.error()
            } else {
                PangleInitParams(appId, debug, consent).success()
            }
        }
    }
}
