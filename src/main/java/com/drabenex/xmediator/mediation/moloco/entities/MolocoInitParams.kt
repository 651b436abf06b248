/*
 * Builds Moloco initialization settings from an untyped parameter map, returning either the
 * assembled params or an initialization error when a required string value is absent.
 */
package com.drabenex.xmediator.mediation.moloco.entities

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

internal data class MolocoInitParams(
    val appKey: String,
    val name: String,
    val version: String,
    val consent: Consent,
    val test: Boolean,
    val verbose: Boolean,
) {
    companion object {
        fun create(params: Map<String, Any>): Either<AdapterLoadError, MolocoInitParams> {
            val appKey = params["app_key"] as? String
            val name = params["bid_mediation_name"] as? String
            val version = params["bid_mediation_version"] as? String
            // Only text equal to "true" in any letter case counts as true, so both a Boolean true
            // and the string "TRUE" pass, while a missing key becomes the text "null" and yields
            // false.
            val test = params["test"].toString().toBoolean()
            val verbose = params["verbose"].toString().toBoolean()

            val consent = Consent.createFrom(params)

            // A value of a non-String type also fails here, because the safe casts above turn it
            // into null; the flags and consent already read are dropped on this path.
            if (appKey == null || name == null || version == null) {
                return error(AdapterLoadError.Initialization)
            }

            return success(
                MolocoInitParams(
                    appKey = appKey,
                    name = name,
                    version = version,
                    consent = consent,
                    test = test,
                    verbose = verbose,
                )
            )
        }
    }
}
