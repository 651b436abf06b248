/*
 * Remembers the Ogury init params from the last successful start. isInitializedFor returns a
 * ReInitialization error when a different asset key was used before, false when no start has been
 * recorded yet, and true otherwise.
 */
package com.drabenex.xmediator.mediation.ogury

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ogury.utils.ogury

internal class SingleInit {

    var lastInitParams: OguryInitParams? = null
        private set

    fun isInitializedFor(params: OguryInitParams): Either<AdapterLoadError, Boolean> =
        lastInitParams?.takeIf { it.assetKey != params.assetKey }?.let {
            XMediatorLogger.warning(Category.ogury) { "ReInitialization: $it" }
            error(AdapterLoadError.ReInitialization)
        } ?: success(lastInitParams != null)

    fun wasInitializedWith(params: OguryInitParams) {
        lastInitParams = params
    }
}
