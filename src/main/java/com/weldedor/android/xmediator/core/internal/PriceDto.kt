/*
 * Gson-read price in USD, which stays 0.0 when the field is absent.
 */
package com.weldedor.android.xmediator.core.internal

import com.google.gson.annotations.SerializedName

internal class PriceDto {
    @SerializedName("usd")
    var usd: Double = 0.0
        private set
}
