/*
 * Validates the Ogury asset key taken from an optional string map, yielding either the wrapped key
 * or an invalid-configuration error.
 */
package com.drabenex.xmediator.mediation.ogury

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

internal data class OguryInitParams(
    val assetKey: String
) {
    /**
     * Renders only the key in braces, e.g. {assetKey: abc}.
     */
    override fun toString(): String {
        return "{assetKey: $assetKey}"
    }

    companion object {
        fun createFrom(params: Map<String, String>?):
                Either<AdapterLoadError.InvalidConfiguration, OguryInitParams> {
            val assetKey = params?.get(ASSET_KEY)

            // A null map, a missing key or a blank value such as "  " all fail, and past this
            // check assetKey is smart-cast to a non-null String.
            if (assetKey.isNullOrBlank()) return error(AdapterLoadError.InvalidConfiguration)

            return success(
                OguryInitParams(assetKey = assetKey)
            )
        }

        private const val ASSET_KEY = "asset_key"
    }
}
