/*
 * Gson-mapped bid partner record whose id, name and params are copied unchanged into the domain
 * BidPartner by toBidPartner.
 */
package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.domain.initialization.entities.BidPartner
import com.google.gson.annotations.SerializedName

internal data class BidPartnerDto(
    @SerializedName("id") private var id: String,
    @SerializedName("name") private var name: String,
    @SerializedName("params") private var params: Map<String, Any>
) {
    fun toBidPartner(): BidPartner = BidPartner(
        id = id,
        name = name,
        params = params
    )
}
