/*
 * Parses Ogury ad-unit load parameters from a string map, producing either the ad unit id with its
 * test flag or an invalid-configuration error.
 */
package com.drabenex.xmediator.mediation.ogury

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

internal data class OguryLoadParams(
    val adunitId: String,
    val test: Boolean,
) {
    companion object {
        fun createFrom(params: Map<String, String>):
                Either<AdapterLoadError.InvalidConfiguration, OguryLoadParams> {
            val adUnit = params[AD_UNIT_ID]
            // Only "true" in any letter case gives true; a missing key or any other text gives
            // false.
            val test = params[TEST]?.toBoolean() ?: false

            // A missing or blank ad unit id rejects the whole config, whatever the test flag
            // holds.
            if (adUnit.isNullOrBlank()) return error(AdapterLoadError.InvalidConfiguration)

            return success(
                OguryLoadParams(adunitId = adUnit, test = test)
            )
        }

        private const val AD_UNIT_ID = "adunit_id"
        private const val TEST = "test"
    }
}
