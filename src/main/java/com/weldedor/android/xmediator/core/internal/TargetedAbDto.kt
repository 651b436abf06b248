/*
 * A data class whose two private properties Gson fills from the JSON fields "id" and "group".
 */
package com.weldedor.android.xmediator.core.internal

import com.google.gson.annotations.SerializedName

internal data class TargetedAbDto(
    @SerializedName("id") private val id: String,
    @SerializedName("group") private val group: String,
)
